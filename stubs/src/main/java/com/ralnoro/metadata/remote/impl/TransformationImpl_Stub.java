package com.ralnoro.metadata.remote.impl;

import com.ralnoro.services.information.Repository;

/**
 * Stand-in for the vendor platform: the client side of a remote Transformation; in this process it is the
 * object itself.
 */
public class TransformationImpl_Stub extends TransformationImpl {
    public TransformationImpl_Stub(Repository.Store store, String id, String name) {
        super(store, id, name);
    }
}
