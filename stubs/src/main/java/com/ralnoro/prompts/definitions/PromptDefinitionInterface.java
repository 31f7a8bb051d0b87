package com.ralnoro.prompts.definitions;

import com.ralnoro.util.UserInfo;

import java.io.Serializable;
import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: a prompt: a named value with a label and a default.
 */
public interface PromptDefinitionInterface extends Serializable {
    public String getPromptName();

    public String getPromptLabel(Locale locale);

    public Object getDefaultValue();

    public UserInfo getUserInfo();

    public String getMacroVariableBaseName();

    /** @throws com.ralnoro.prompts.InvalidPromptValueException when the prompt does not accept the value */
    public void validate(Object value) throws com.ralnoro.prompts.InvalidPromptValueException;
}
