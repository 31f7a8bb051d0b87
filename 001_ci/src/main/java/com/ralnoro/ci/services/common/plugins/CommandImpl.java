/*
 * Carries a session id and its operations to the plug-ins, which add errors and record their names
 * as they process it. failed and failure read the collected errors, and the processor names appear
 * only in toString.
 */
package com.ralnoro.ci.services.common.plugins;

import com.ralnoro.ci.services.common.error.CIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A command of operations for a user session.
 */
public class CommandImpl implements Command {
    private static final long serialVersionUID = 1L;

    private final String sessionId;
    private final List<Operation> operations;
    private final List<Error> errors = new ArrayList<Error>();
    private final List<String> processors = new ArrayList<String>();

    public CommandImpl(String sessionId, Operation... operations) {
        this.sessionId = sessionId;
        // The operations are copied into an ArrayList because Arrays.asList is fixed-size.
        // getOperations returns this live list, so operations can still be added or removed.
        this.operations = new ArrayList<Operation>(Arrays.asList(operations));
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public void addError(Error error) {
        errors.add(error);
    }

    public List<Error> getErrors() {
        return errors;
    }

    public boolean failed() {
        return !errors.isEmpty();
    }

    /**
     * @return a CIException with the first error's message and the others as its problems
     */
    public Throwable failure() {
        // Errors A, B and C give a CIException with message A and problems [B, C]. A single error
        // gives no problems, since subList(1, 1) is empty.
        if (errors.isEmpty()) {
            return null;
        }
        List<String> problems = new ArrayList<String>();
        for (Error error : errors.subList(1, errors.size())) {
            problems.add(error.errorMessage);
        }
        return new CIException(errors.get(0).errorMessage, problems);
    }

    public void processedBy(String processor) {
        processors.add(processor);
    }

    public String toString() {
        return "Command{session " + sessionId + ", " + operations.size() + " operations, processed by " + processors + "}";
    }
}
