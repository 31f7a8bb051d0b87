package com.ralnoro.prompts.definitions;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.AttributeDependencyInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor prompt framework: a prompt for a column of the data sources another
 * prompt gives.
 */
public class DataSourceColumnDefinition extends PromptDefinition {
    private static final long serialVersionUID = 1L;
    private long _allowedDataSourceTypes;
    private long _allowedColumnTypes;
    private List<AttributeDependencyInterface> _dependencies = new ArrayList<AttributeDependencyInterface>();
    private final List<DataSourceInterface> _dataSources = new ArrayList<DataSourceInterface>();

    public void setAllowedDataSourceTypes(long types) {
        _allowedDataSourceTypes = types;
    }

    public void setAllowedColumnTypes(long types) {
        _allowedColumnTypes = types;
    }

    public void setDependentPromptsForAttributes(List<AttributeDependencyInterface> dependencies) {
        _dependencies = dependencies;
    }

    public List<AttributeDependencyInterface> getDependentPromptsForAttributes() {
        return _dependencies;
    }

    /** @return the data sources the column may come from */
    public List<DataSourceInterface> getDataSources() {
        return _dataSources;
    }
}
