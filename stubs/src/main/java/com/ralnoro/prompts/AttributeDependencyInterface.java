package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: an attribute of a prompt that another prompt's value sets.
 */
public interface AttributeDependencyInterface extends Serializable {
    public PromptDefinitionInterface getPromptDefinition();

    public String getAttribute();
}
