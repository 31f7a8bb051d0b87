package com.ralnoro.ci.services.common.prompts;

import com.ralnoro.ci.services.common.config.ConfigurationService;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * A delegate wrapper for access to the prompt loading Bean...
 */
public class PromptLoaderDelegate {
	
	/**
	 * Overridden for when developing the Web Application
	 */
	private static final boolean developmentMode = Boolean.getBoolean("sas.development.mode");
	
	/**
	 * The location of the CI App
	 */
	public static String promptLoaderServiceUrl = null;
	
	/**
	 * @param configurationService
	 * 
	 */
	public PromptLoaderDelegate(ConfigurationServiceInterface configurationService) {
		// The URL is static and set once; later constructor calls ignore their argument and keep
		// the first value.
		if (promptLoaderServiceUrl == null) {
			String url = null;
			// In development mode a system property may point at a different shell.
			if (developmentMode) {
				url = System.getProperty("sas.crm.ciShellURL");
			}
			if (url == null) {
				Application app = new ConfigurationService().getCIApp();
				if (app != null) {
					url = app.getRegistration().getUrl();
				}
			}
			// If neither source gave a URL this throws NullPointerException, and the field stays
			// null so the next construction tries again; it is set only with its suffix.
			promptLoaderServiceUrl = url.concat("/remote/CIPromptLoader");
		}
	}
	
	/**
	 * @return a remote proxy to the prompt loader service
	 */
	public PromptLoaderInterface getPromptLoader() {
		// A new proxy is built on each call; callers should keep the result rather than call this
		// repeatedly.
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceInterface(PromptLoaderInterface.class);
		factory.setServiceUrl(promptLoaderServiceUrl);
		factory.afterPropertiesSet();
		return (PromptLoaderInterface) factory.getObject();
	}

}
