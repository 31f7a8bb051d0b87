package com.ralnoro.svcs.config.client;

/**
 * Stand-in for the vendor platform: the configuration service.
 */
public interface ConfigurationServiceInterface {
}
