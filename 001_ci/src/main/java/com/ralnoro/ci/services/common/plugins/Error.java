package com.ralnoro.ci.services.common.plugins;

import java.io.Serializable;

/**
 * An error a plug-in reported while processing a command: its message, where it arose, and
 * whether it was an exception and has been shown to the user.
 */
public class Error implements Serializable {
    private static final long serialVersionUID = 1L;

    public String plugin;
    public String errorMessage;
    public String component;
    public String operation;
    public boolean isException;
    public boolean displayed;

    /**
     * An error made this way has not yet been shown to the user.
     */
    public Error(String plugin, String errorMessage, Component component, Operation operation) {
        this(plugin, errorMessage, component, operation, false);
    }

    public Error(String plugin, String errorMessage, Component component, Operation operation, boolean displayed) {
        this.plugin = plugin;
        this.errorMessage = errorMessage;
        // Only the names are kept, not the component or operation, so the error stays
        // serializable.
        this.component = component == null ? null : component.getName();
        this.operation = operation == null ? null : operation.getOperationType();
        // Both constructors mark the error as an exception.
        this.isException = true;
        this.displayed = displayed;
    }

    public String toString() {
        return plugin + ": " + errorMessage;
    }
}
