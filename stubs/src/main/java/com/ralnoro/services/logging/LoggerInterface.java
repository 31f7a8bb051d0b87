package com.ralnoro.services.logging;

/**
 * Stand-in for the vendor platform: a logger of the platform's logging service.
 */
public interface LoggerInterface {
    public void debug(String message);

    public void info(String message);

    public void warn(String message);

    public void error(String message);
}
