package com.ralnoro.prompts.definitions;

/**
 * Stand-in for the vendor prompt framework: the prompt that chooses which choice group of a modal
 * group is shown.
 */
public class ModalGroupDefinition extends TextDefinition {
    private static final long serialVersionUID = 1L;
}
