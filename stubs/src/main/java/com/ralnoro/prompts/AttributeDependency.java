package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;

/**
 * Stand-in for the vendor prompt framework: the attribute of a prompt that another prompt's value
 * sets, for example the "dataSources" of a column prompt.
 */
public class AttributeDependency implements AttributeDependencyInterface {
    private static final long serialVersionUID = 1L;
    private final PromptDefinitionInterface _definition;
    private final String _attribute;

    public AttributeDependency(PromptDefinitionInterface definition, String attribute) {
        _definition = definition;
        _attribute = attribute;
    }

    public PromptDefinitionInterface getPromptDefinition() {
        return _definition;
    }

    public String getAttribute() {
        return _attribute;
    }
}
