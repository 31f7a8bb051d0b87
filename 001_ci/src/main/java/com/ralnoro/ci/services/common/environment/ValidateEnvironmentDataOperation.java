/*
 * A VALIDATE operation for EnvironmentDataComponent instances. Each execute passes the prompt map
 * and the current record to one component and keeps the record it returns, so later components see
 * the changes of earlier ones. getEnvironmentRecord gives the final record once all targets have
 * run.
 */
package com.ralnoro.ci.services.common.environment;

import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;
import com.ralnoro.ci.services.common.plugins.Component;
import com.ralnoro.ci.services.common.plugins.Operation;

import java.util.Map;

/**
 * Has each plug-in's environment component check the prompt values and put its own into the
 * environment record.
 */
public class ValidateEnvironmentDataOperation implements Operation {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> promptMap;
    /**
     * Not final, because execute replaces it. If a component returns null, the next component
     * receives null.
     */
    private EnvironmentRecord eRecord;

    public ValidateEnvironmentDataOperation(Map<String, Object> promptMap, EnvironmentRecord eRecord) {
        this.promptMap = promptMap;
        this.eRecord = eRecord;
    }

    public EnvironmentRecord getEnvironmentRecord() {
        return eRecord;
    }

    public String getOperationType() {
        return VALIDATE;
    }

    public String getTargetType() {
        return EnvironmentDataComponent.class.getName();
    }

    public Boolean hasTarget(Component component) {
        return component instanceof EnvironmentDataComponent;
    }

    public void execute(Component component) throws Exception {
        eRecord = ((EnvironmentDataComponent) component).validateEnvironmentData(promptMap, eRecord);
    }
}
