package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.information.RepositoryObject;

/**
 * Stand-in for the vendor platform: a Transformation object held in the repository stand-in.
 */
public class TransformationImpl extends RepositoryObject implements Transformation {

    public TransformationImpl(String id, String name) {
        super(id, "Transformation", name);
    }

    public void setUsageVersion(double usageVersion) {
        getFields().put("UsageVersion", Double.toString(usageVersion));
    }
}
