package com.ralnoro.prompts.definitions;

import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.util.ValueItem;

/**
 * Stand-in for the vendor prompt framework: a text prompt, typed in or picked from choices; with
 * choices and no user values allowed, a value must be one of the choices.
 */
public class TextDefinition extends PromptDefinition implements MutableSelectableDefinitionInterface {
    private static final long serialVersionUID = 1L;
    private boolean _allowUserValues = true;
    private boolean _fixed;
    private boolean _masked;
    private int _minimumValueCount;
    private StaticValueProvider _valueProvider;

    public TextDefinition() {
    }

    public void setAllowUserValues(boolean allow) {
        _allowUserValues = allow;
    }

    public void setFixed(boolean fixed) {
        _fixed = fixed;
    }

    public void setMasked(boolean masked) {
        _masked = masked;
    }

    public boolean isMasked() {
        return _masked;
    }

    public void setMinimumValueCount(int count) {
        _minimumValueCount = count;
    }

    public void setValueProvider(StaticValueProvider provider) {
        _valueProvider = provider;
    }

    @Override
    public void validate(Object value) throws InvalidPromptValueException {
        if (_valueProvider != null && !_allowUserValues) {
            for (ValueItem item : _valueProvider.getValues()) {
                if (String.valueOf(item.getValue()).equals(String.valueOf(value))) {
                    return;
                }
            }
            throw new InvalidPromptValueException(value + " is not one of the choices of " + getPromptName());
        }
    }
}
