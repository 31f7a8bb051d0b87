package com.ralnoro.ci.services.common.plugins;

/**
 * A component named by its class.
 */
public class ComponentImpl implements Component {

    public String getName() {
        // This is the fully qualified name of the runtime class, so each subclass has its own
        // name.
        return getClass().getName();
    }
}
