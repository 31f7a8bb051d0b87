package com.ralnoro.prompts.groups;

import java.io.Serializable;
import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: a group of prompts and of further groups.
 */
public interface PromptGroupInterface extends Serializable {
    public String getPromptGroupLabel(Locale locale);
}
