package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.InvalidPromptValueException;

/**
 * Stand-in for the vendor prompt framework: a true or false prompt.
 */
public class BooleanDefinition extends PromptDefinition {
    private static final long serialVersionUID = 1L;

    public void setDefaultValue(boolean value) throws InvalidPromptValueException {
        super.setDefaultValue(Boolean.valueOf(value));
    }

    @Override
    public void validate(Object value) throws InvalidPromptValueException {
        if (!(value instanceof Boolean)) {
            throw new InvalidPromptValueException(value + " is not true or false");
        }
    }
}
