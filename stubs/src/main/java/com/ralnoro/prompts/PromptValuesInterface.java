package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupInterface;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the vendor prompt framework: a prompt group and the values of its prompts.
 */
public interface PromptValuesInterface extends Serializable {
    public PromptGroupInterface getPromptGroup();

    /**
     * @param clearValues true to forget the values of the previous group
     */
    public void setPromptGroup(PromptGroup group, boolean clearValues);

    public Map<PromptDefinitionInterface, Object> getPromptValues();

    public void setPromptValue(PromptDefinitionInterface definition, Object value) throws InvalidPromptValueException;
}
