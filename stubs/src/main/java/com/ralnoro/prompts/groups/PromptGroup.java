package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.uiconfig.UIConfigurationInterface;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: a group of prompts and subgroups, with a label and a
 * layout.
 */
public class PromptGroup extends AbstractPersistence implements PromptGroupInterface {
    private static final long serialVersionUID = 1L;
    private String _label;
    private final List<PromptDefinitionInterface> _definitions = new ArrayList<PromptDefinitionInterface>();
    private final List<PromptGroupInterface> _subgroups = new ArrayList<PromptGroupInterface>();
    private PromptGroupGridLayout _layout;
    private UIConfigurationInterface _uiConfiguration;

    public String getPromptGroupLabel(Locale locale) {
        return _label;
    }

    public void setPromptGroupLabel(String label, Locale locale) {
        _label = label;
    }

    public void addPromptDefinition(PromptDefinitionInterface definition) {
        _definitions.add(definition);
    }

    public void addPromptSubgroup(PromptGroupInterface group) {
        _subgroups.add(group);
    }

    /**
     * @param deep true to include the prompts of the subgroups
     */
    public List<PromptDefinitionInterface> getPromptDefinitions(boolean deep) {
        List<PromptDefinitionInterface> all = new ArrayList<PromptDefinitionInterface>(_definitions);
        if (deep) {
            for (PromptGroupInterface group : _subgroups) {
                all.addAll(((PromptGroup) group).getPromptDefinitions(true));
            }
        }
        return all;
    }

    public PromptGroupGridLayout getPromptGroupLayout() {
        return _layout;
    }

    public void setPromptGroupLayout(PromptGroupGridLayout layout) {
        _layout = layout;
    }

    public void setUIConfiguration(UIConfigurationInterface configuration) {
        _uiConfiguration = configuration;
    }
}
