package com.ralnoro.prompts.definitions;

/**
 * Stand-in for the vendor prompt framework: a prompt whose values are picked from choices.
 */
public interface MutableSelectableDefinitionInterface extends PromptDefinitionInterface {
    public void setMinimumValueCount(int count);
}
