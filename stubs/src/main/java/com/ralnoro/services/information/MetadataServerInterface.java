package com.ralnoro.services.information;

/**
 * Stand-in for the vendor platform: a metadata server, with its foundation repository.
 */
public interface MetadataServerInterface extends ServerInterface {
    public OMIRepositoryInterface getFoundationRepository();
}
