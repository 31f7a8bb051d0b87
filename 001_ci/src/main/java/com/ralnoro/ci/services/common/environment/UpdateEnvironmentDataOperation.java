/*
 * A SAVE operation for EnvironmentDataComponent instances. It hands each one the same environment
 * record through updateEnvironmentData; nothing is returned or accumulated.
 */
package com.ralnoro.ci.services.common.environment;

import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;
import com.ralnoro.ci.services.common.plugins.Component;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * Tells each plug-in's environment component that the environment record was saved.
 */
public class UpdateEnvironmentDataOperation implements Operation {
    private static final long serialVersionUID = 1L;

    private final EnvironmentRecord eRecord;

    public UpdateEnvironmentDataOperation(EnvironmentRecord eRecord) {
        this.eRecord = eRecord;
    }

    public String getOperationType() {
        return SAVE;
    }

    public String getTargetType() {
        return EnvironmentDataComponent.class.getName();
    }

    public Boolean hasTarget(Component component) {
        // Only EnvironmentDataComponent instances are targets, matching the cast in execute.
        return component instanceof EnvironmentDataComponent;
    }

    public void execute(Component component) throws Exception {
        ((EnvironmentDataComponent) component).updateEnvironmentData(eRecord);
    }
}
