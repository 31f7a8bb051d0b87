package com.ralnoro.svcs.config.client;

/**
 * Stand-in for the vendor platform: an application the configuration service knows.
 */
public interface Application {
    public String getName();

    public Configuration getConfiguration();

    /** Its product. */
    public interface Configuration {
        public String getProductId();

        public String getProductName();

        public String getSoftwareVersion();
    }
}
