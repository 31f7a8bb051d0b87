package com.ralnoro.metadata.remote.impl;

import com.ralnoro.services.information.Repository;
import com.ralnoro.services.information.RepositoryObject;

/**
 * Stand-in for the vendor platform: a Transformation object held in the repository stand-in.
 */
public class TransformationImpl extends RepositoryObject {

    public TransformationImpl(Repository.Store store, String id, String name) {
        super(store, id, "Transformation", name);
    }
}
