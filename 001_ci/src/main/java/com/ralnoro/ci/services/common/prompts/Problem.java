package com.ralnoro.ci.services.common.prompts;

/**
 * A prompt value that could not be taken: the prompt's label and name, and why.
 */
public interface Problem {

	String getLabel();

	String getName();

	/**
	 * The failure that kept the value from being taken.
	 */
	Throwable getThrowable();
}
