package com.ralnoro.prompts;

import com.ralnoro.models.datasources.DataSourceInterface;
import com.ralnoro.prompts.definitions.DataSourceColumnDefinition;
import com.ralnoro.prompts.definitions.DataSourceDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;

/**
 * Stand-in for the vendor prompt framework: passes a data source prompt's value to the column
 * prompts that depend on it.
 */
public class PromptUtil {

    public static void updatePromptAttributesForDependencies(DataSourceDefinition definition, PromptValues values) {
        Object value = values.getPromptValues().get(definition);
        if (value == null) {
            value = definition.getDefaultValue();
        }
        if (!(value instanceof DataSourceInterface) || values.getPromptGroup() == null) {
            return;
        }
        for (PromptDefinitionInterface d : ((PromptGroup) values.getPromptGroup()).getPromptDefinitions(true)) {
            if (d instanceof DataSourceColumnDefinition) {
                DataSourceColumnDefinition column = (DataSourceColumnDefinition) d;
                for (AttributeDependencyInterface dependency : column.getDependentPromptsForAttributes()) {
                    if (dependency.getPromptDefinition() == definition && !column.getDataSources().contains(value)) {
                        column.getDataSources().add((DataSourceInterface) value);
                    }
                }
            }
        }
    }
}
