package com.ralnoro.svcs.config.client;

/**
 * Stand-in for the vendor platform: the URL generator.
 */
public interface UrlGeneratorInterface {
}
