package com.ralnoro.services.information;

/**
 * Stand-in for the vendor platform: a server a user reaches.
 */
public interface ServerInterface {
}
