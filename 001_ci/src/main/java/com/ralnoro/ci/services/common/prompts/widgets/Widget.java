package com.ralnoro.ci.services.common.prompts.widgets;

import com.ralnoro.prompts.definitions.PromptDefinition;

/**
 * A prompt inside a WidgetContainer: a subclass builds its prompt definition, then calls
 * initComplete to put it into the container.
 */
public abstract class Widget {
	protected final String name;
	protected final WidgetContainer container;
	protected PromptDefinition promptDef;

	protected Widget(String name, WidgetContainer container) {
		this.name = name;
		this.container = container;
	}

	/**
	 * Call this only after promptDef is set: the container adds the promptDef as it is at that
	 * moment.
	 */
	protected void initComplete() {
		container.add(this);
	}
}
