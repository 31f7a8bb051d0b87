package com.ralnoro.services.storedprocess;

/**
 * Stand-in for the vendor platform: the stored process service.
 */
public interface StoredProcessServiceInterface {
}
