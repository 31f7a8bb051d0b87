package com.ralnoro.svcs.config.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor platform: the configuration service, knowing the applications its
 * Spring bean names, each with its product id, deployed at one URL.
 */
public class ConfigurationService implements ConfigurationServiceInterface {
    private final List<Application> _applications = new ArrayList<Application>();

    /**
     * @param applications the applications' names and their product ids
     * @param url the address of the web application that deploys them
     */
    public ConfigurationService(Map<String, String> applications, final String url) {
        final Application.Registration registration = new Application.Registration() {
            public String getUrl() {
                return url;
            }
        };
        for (final Map.Entry<String, String> app : applications.entrySet()) {
            final Application.Configuration configuration = new Application.Configuration() {
                public String getProductId() {
                    return app.getValue();
                }

                public String getProductName() {
                    return app.getKey();
                }

                public String getSoftwareVersion() {
                    return app.getKey().replaceAll("^.*? (?=[0-9.]+$)", "");
                }
            };
            _applications.add(new Application() {
                public String getName() {
                    return app.getKey();
                }

                public Configuration getConfiguration() {
                    return configuration;
                }

                public Registration getRegistration() {
                    return registration;
                }
            });
        }
    }

    public List<Application> getApplications() {
        return _applications;
    }

    public Application getApplication(String name) {
        for (Application app : _applications) {
            if (app.getName().equals(name)) {
                return app;
            }
        }
        return null;
    }
}
