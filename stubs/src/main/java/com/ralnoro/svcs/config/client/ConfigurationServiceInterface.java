package com.ralnoro.svcs.config.client;

import java.util.List;

/**
 * Stand-in for the vendor platform: the configuration service.
 */
public interface ConfigurationServiceInterface {
    public List<Application> getApplications() throws Exception;

    public Application getApplication(String name) throws Exception;
}
