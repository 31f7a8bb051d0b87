package com.ralnoro.ci.services.common;

/**
 * This class holds constants that are used by more than one class.<br>
 * NB: If you only use the constant in ONE class, just make it private to that
 * class.
 */
public class Constants {

	/**
	 * Shared attribute-name keys and product names used across the services.
	 */
	public static final String CISHELL_INITIALIZED = "ci_shell_initialized";

	/**
	 * Set to mark a session that was closed by an admin.
	 */
	public static final String SESSION_CLOSED_ADMIN = "ci_shell_closed_admin";

	/**
	 * Name of Decision Services application as present in the metadata
	 * registry.
	 */
	public static final String DECISION_SERVICES_APPLICATION_NAME = "Decision Services";

	/**
	 * Name of Decision Services product.
	 */
	public static final String DECISION_SERVICES_PRODUCT_NAME = "SAS Decision Services";
}
