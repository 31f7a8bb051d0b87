package com.ralnoro.services.storedprocess.metadata;

/**
 * Stand-in for the vendor platform: how a stored process is to run.
 */
public class StoredProcessOptions {
}
