package com.ralnoro.prompts.groups;

import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: one choice of a modal group, shown when its value is
 * chosen.
 */
public class ModalChoiceGroup extends PromptGroup {
    private static final long serialVersionUID = 1L;
    private final String _value;

    public ModalChoiceGroup(String label, Locale locale, String value) {
        setPromptGroupLabel(label, locale);
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
