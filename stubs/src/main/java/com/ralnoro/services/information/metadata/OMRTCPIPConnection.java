package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: a TCP/IP connection of a server component.
 */
public interface OMRTCPIPConnection {
    public String getHost();

    public int getPort();
}
