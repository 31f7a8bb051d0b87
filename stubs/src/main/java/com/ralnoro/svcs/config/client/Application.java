package com.ralnoro.svcs.config.client;

/**
 * Stand-in for the vendor platform: an application the configuration service knows.
 */
public interface Application {
    public String getName();

    public Configuration getConfiguration();

    public Registration getRegistration();

    /** Where it is deployed. */
    public interface Registration {
        public String getUrl();
    }

    /** Its product. */
    public interface Configuration {
        public String getProductId();

        public String getProductName();

        public String getSoftwareVersion();
    }
}
