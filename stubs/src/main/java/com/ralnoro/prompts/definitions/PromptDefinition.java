package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.uiconfig.UIConfigurationInterface;
import com.ralnoro.util.UserInfo;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;

import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: the base of prompts. A value must be one the prompt
 * validates; a default value is kept as given.
 */
public class PromptDefinition extends AbstractPersistence implements PromptDefinitionInterface {
    private static final long serialVersionUID = 1L;
    private String _name;
    private String _label;
    private Object _defaultValue;
    private UIConfigurationInterface _uiConfiguration;
    private UserInfo _userInfo = new UserInfo();
    private boolean _valueCleared;

    public PromptDefinition() {
    }

    public PromptDefinition(String name) {
        _name = name;
    }

    public String getPromptName() {
        return _name;
    }

    public void setPromptName(String name) {
        _name = name;
    }

    public String getPromptLabel(Locale locale) {
        return _label == null ? _name : _label;
    }

    public void setPromptLabel(String label, Locale locale) {
        _label = label;
    }

    public Object getDefaultValue() {
        return _defaultValue;
    }

    public void setDefaultValue(Object value) {
        _defaultValue = value;
    }

    public void validate(Object value) throws InvalidPromptValueException {
    }

    public void setUIConfiguration(UIConfigurationInterface configuration) {
        _uiConfiguration = configuration;
    }

    public UserInfo getUserInfo() {
        return _userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        _userInfo = userInfo;
    }

    public void setValueClearedForNonSelectedModalChoiceGroup(boolean cleared) {
        _valueCleared = cleared;
    }

    /** @return the name the prompt's value goes to the stored process under */
    public String getMacroVariableBaseName() {
        return _name;
    }

    public String toString() {
        return getClass().getSimpleName() + "{" + _name + "}";
    }
}
