package com.ralnoro.ci.services.common.plugins;

/**
 * Processes commands: a plug-in.
 */
public interface CommandProcessor {
    public String getName();

    /**
     * Processes the operations of the command and returns the command.
     */
    public Command processCommand(Command cmd);
}
