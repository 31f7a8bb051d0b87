/*
 * Caches prompt values per session in two static maps shared by every instance. addSession
 * registers a user context, loadPrompts uses it to load values through PromptLoader and records
 * them under the returned internal id, and getPrompts and destroyPrompt work on that record.
 * sessionDestroyed drops both maps' entries and destroys each loaded id in PromptLoader.
 * getPromptValues bypasses the cache and reads PromptLoader storage directly.
 */
package com.ralnoro.ci.services.common.prompts;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.form.PromptLoader;
import com.ralnoro.svcs.form.PromptStorage;
import com.ralnoro.svcs.form.dto.GroupDTO;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A bean implementation that will load and cache prompt values.
 */
public class PromptLoaderBean implements PromptLoaderInterface {

	/**
	 * Outer key is the session id; inner key is the GroupDTO internalId returned by loadPrompts.
	 */
	private static ConcurrentMap<String, Map<String, PromptValuesInterface>> cache = new ConcurrentHashMap<String, Map<String,PromptValuesInterface>>();
	/**
	 * Filled by addSession under the session context's entity key, so loadPrompts finds a context
	 * only when its sessionId equals that key.
	 */
	private static ConcurrentMap<String, UserContextInterface> userCache = new ConcurrentHashMap<String, UserContextInterface>();

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.prompts.PromptLoaderInterface#loadPrompts(java.lang.String, com.ralnoro.prompts.PromptValuesInterface)
	 */
	@Override
	public String loadPrompts(String sessionId, PromptValuesInterface values) {
		// Null when addSession was never called for this id; the null is passed on to
		// PromptLoader.load.
		UserContextInterface uci = userCache.get(sessionId);
		GroupDTO group = (GroupDTO) PromptLoader.load(values, null, uci, LocaleHolder.get().toString() );
		Map<String, PromptValuesInterface> newMap = new ConcurrentHashMap<String,PromptValuesInterface>();
		// putIfAbsent makes creating the inner map atomic: if two threads load for a new session
		// at once, both write into the map that won and the other newMap is discarded.
		Map<String, PromptValuesInterface> sessionPromptMap = cache.putIfAbsent(sessionId,newMap);
		if (sessionPromptMap == null) {
			sessionPromptMap = newMap;
		}
		// A repeated internalId replaces the values stored earlier.
		sessionPromptMap.put(group.internalId, values);
		return group.internalId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.prompts.PromptLoaderInterface#getPrompts(java.lang.String, java.lang.String)
	 */
	@Override
	public PromptValuesInterface getPrompts(String sessionId, String promptId) {
		Map<String,PromptValuesInterface> sessionPromptMap = cache.get(sessionId);
		if (sessionPromptMap!=null) {
			return sessionPromptMap.get(promptId);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.prompts.PromptLoaderInterface#destroyPrompt(java.lang.String, java.lang.String)
	 */
	@Override
	public void destroyPrompt(String sessionId, String promptId) {
		Map<String,PromptValuesInterface> sessionPromptMap = cache.get(sessionId);
		if (sessionPromptMap!=null) {
			// PromptLoader.destroy runs only for ids this session actually held.
			if (sessionPromptMap.remove(promptId) != null)
				PromptLoader.destroy(promptId);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.prompts.PromptLoaderInterface#sessionDestroyed(java.lang.String)
	 */
	@Override
	public void sessionDestroyed(String sessionId) {
		// Removed before destroying, so concurrent getPrompts calls stop seeing the session.
		Map<String,PromptValuesInterface> entry = cache.remove(sessionId);
		if (entry != null  && entry.keySet().size() > 0) {
			for (String key : entry.keySet()) {
				PromptLoader.destroy(key);
			}
		}
		userCache.remove(sessionId);
	}
	
	/**
	 * Registers the user context under its session's entity key.
	 */
	public static void addSession(UserContextInterface uci) {
	
		try {
			userCache.put(uci.getSessionContext().getEntityKey(),uci);
		} catch (RemoteException e) {
			// CIException is thrown without a throws clause, so it is unchecked here; it wraps the
			// RemoteException that getEntityKey declares.
			throw new CIException("failed to add map entry",e);
		}
	}

	@Override
	public PromptValuesInterface getPromptValues(String promptLoaderId) throws CIException {
		// Works for ids from any session; a missing id throws instead of returning null.
		PromptStorage promptStorage = PromptLoader.getPromptStorage(promptLoaderId);
		if (promptStorage != null) {
			return promptStorage.promptValues;
		}
		StringBuilder stb = new StringBuilder(80);
		stb.append("unable to find promptValues for PromptLoaderId ").append(promptLoaderId);
		throw new CIException(stb.toString());
	}

}
