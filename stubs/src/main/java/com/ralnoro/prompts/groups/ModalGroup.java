package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.ModalGroupDefinition;

/**
 * Stand-in for the vendor prompt framework: a group of which one choice group is shown, chosen by
 * its choice prompt.
 */
public class ModalGroup extends PromptGroup {
    private static final long serialVersionUID = 1L;
    private final ModalGroupDefinition _choice = new ModalGroupDefinition();

    public ModalGroupDefinition getChoiceDefinition() {
        return _choice;
    }
}
