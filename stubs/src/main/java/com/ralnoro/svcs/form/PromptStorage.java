package com.ralnoro.svcs.form;

import com.ralnoro.prompts.PromptValuesInterface;

/**
 * Stand-in for the vendor prompt framework: the prompt values a loaded group holds.
 */
public class PromptStorage {
    public PromptValuesInterface promptValues;
}
