package com.ralnoro.ci.services.common.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a search, all of which must hold.
 */
public abstract class AbstractSearch implements Search {
    /**
     * Conditions are kept in the order they are added; equals returns this so calls can be
     * chained.
     */
    private final List<Operation> operations = new ArrayList<Operation>();

    public List<Operation> getOperations() {
        return operations;
    }

    public Search equals(String field, Object value) {
        operations.add(new Operation(Operation.Type.EQ, field, value));
        return this;
    }
}
