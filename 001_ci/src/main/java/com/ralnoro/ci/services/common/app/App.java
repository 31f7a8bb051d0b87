/*
 * Single-method entry point that runs work from given configuration properties.
 */
package com.ralnoro.ci.services.common.app;

import java.util.Properties;

public interface App {
	
	public void execute(Properties props) throws Exception;

}
