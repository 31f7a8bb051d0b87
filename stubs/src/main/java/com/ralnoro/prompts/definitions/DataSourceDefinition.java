package com.ralnoro.prompts.definitions;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.InvalidPromptValueException;

/**
 * Stand-in for the vendor prompt framework: a prompt for a data source of the allowed types.
 */
public class DataSourceDefinition extends PromptDefinition {
    private static final long serialVersionUID = 1L;
    private long _allowedTypes;

    public DataSourceDefinition(String name) {
        super(name);
    }

    public void setAllowedDataSourceTypes(long types) {
        _allowedTypes = types;
    }

    public DataSourceInterface getDefaultValue() {
        return (DataSourceInterface) super.getDefaultValue();
    }

    public void setDefaultValue(DataSourceInterface value) throws InvalidPromptValueException {
        super.setDefaultValue(value);
    }
}
