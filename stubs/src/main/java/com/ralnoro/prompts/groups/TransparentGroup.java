package com.ralnoro.prompts.groups;

/**
 * Stand-in for the vendor prompt framework: a group that only arranges its prompts, shown without a frame.
 */
public class TransparentGroup extends PromptGroup {
    private static final long serialVersionUID = 1L;
}
