package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Transformation;

/**
 * Stand-in for the vendor platform: a Transformation object held in this process.
 */
public class TransformationImpl implements Transformation {
    private final String _id;
    private String _name;
    private String _publicType;
    private double _usageVersion;

    public TransformationImpl(String id, String name) {
        _id = id;
        _name = name;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getPublicType() {
        return _publicType;
    }

    public void setPublicType(String publicType) {
        _publicType = publicType;
    }

    public void setUsageVersion(double usageVersion) {
        _usageVersion = usageVersion;
    }
}
