package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.prompts.groups.PromptGroupInterface;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the vendor prompt framework: a prompt group and the values of its prompts; a value
 * must be one its prompt accepts.
 */
public class PromptValues implements PromptValuesInterface {
    private static final long serialVersionUID = 1L;
    private PromptGroup _group = new PromptGroup();
    private final Map<PromptDefinitionInterface, Object> _values = new LinkedHashMap<PromptDefinitionInterface, Object>();

    public PromptGroupInterface getPromptGroup() {
        return _group;
    }

    public void setPromptGroup(PromptGroup group, boolean clearValues) {
        _group = group;
        if (clearValues) {
            _values.clear();
        }
    }

    public Map<PromptDefinitionInterface, Object> getPromptValues() {
        return _values;
    }

    public void setPromptValue(PromptDefinitionInterface definition, Object value) throws InvalidPromptValueException {
        if (value != null) {
            definition.validate(value);
        }
        _values.put(definition, value);
    }

    public void setPromptValues(Map<PromptDefinitionInterface, Object> values, Locale locale) throws InvalidPromptValueException {
        for (Map.Entry<PromptDefinitionInterface, Object> value : values.entrySet()) {
            setPromptValue(value.getKey(), value.getValue());
        }
    }
}
