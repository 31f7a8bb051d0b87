package com.ralnoro.ci.services.common.plugins;

import java.io.Serializable;
import java.util.List;

/**
 * Operations sent to the plug-ins for one user session, and the errors they report.
 */
public interface Command extends Serializable {
    /**
     * Commands are Serializable, so to serialize a command, every field of an implementation must
     * serialize too, including operations and errors.
     */
    public String getSessionId();

    public List<Operation> getOperations();

    public void addError(Error error);

    public List<Error> getErrors();

    /** @return true when a plug-in reported an error */
    public boolean failed();

    /** @return the failure the errors tell of */
    public Throwable failure();

    /** Records that a plug-in has processed the command. */
    public void processedBy(String processor);
}
