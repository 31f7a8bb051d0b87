package com.ralnoro.ci.services.common.prompts;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.prompts.PromptValuesInterface;

/**
 * Remote contract for caching prompt values per session, keyed by prompt ids that PromptLoader
 * produces.
 */
public interface PromptLoaderInterface {
	/**
	 * Load the prompt values into the PromptLoaderMap. The sessionId should be
	 * unique per session.
	 * 
	 */
	public String loadPrompts(String sessionId, PromptValuesInterface values);

	/**
	 * Returns the prompt values for a sessionID and prompt ID Mapping
	 */
	public PromptValuesInterface getPrompts(String sessionId, String promptId);

	/**
	 * destroy the prompt values for a sessionID and prompt ID Mapping.
	 * Invoked when toggling the visibility of a prompt widget
	 */
	public void destroyPrompt(String sessionId, String promptId);

	/**
	 * destroy all prompt values for a session identified by the sessionId
	 */
	public void sessionDestroyed(String sessionId);
	
	/**
	 * @param promptLoaderId the promptLoaderId of a PromptValues
	 * @return the prompt values object
	 */
	public PromptValuesInterface getPromptValues(String promptLoaderId) throws CIException;

}
