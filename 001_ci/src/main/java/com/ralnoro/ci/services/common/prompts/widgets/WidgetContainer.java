package com.ralnoro.ci.services.common.prompts.widgets;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.prompts.groups.PromptGroup;

/**
 * A labelled group of widgets, added to its parent prompt group when it is made.
 */
public class WidgetContainer {
	private final PromptGroup group = new PromptGroup();

	public WidgetContainer(String label, String name, PromptGroup parent) {
		// The label is set for the locale LocaleHolder holds at construction.
		group.setPromptGroupLabel(label, LocaleHolder.get());
		// The group joins its parent right away, and widgets added later still appear because the
		// parent holds this same group.
		parent.addPromptSubgroup(group);
	}

	void add(Widget widget) {
		group.addPromptDefinition(widget.promptDef);
	}

	public PromptGroup asPromptGroup() {
		return group;
	}
}
