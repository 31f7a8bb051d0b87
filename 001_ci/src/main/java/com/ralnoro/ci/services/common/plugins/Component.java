package com.ralnoro.ci.services.common.plugins;

/**
 * A part of a plug-in that operations run on.
 */
public interface Component {
    /**
     * Error records this name for the component an error arose in.
     */
    public String getName();
}
