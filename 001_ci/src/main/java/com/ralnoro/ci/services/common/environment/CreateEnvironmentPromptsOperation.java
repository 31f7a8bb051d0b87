/*
 * A CREATE operation aimed at EnvironmentDataComponent instances. Each execute passes the current
 * prompt values and the environment record to one component and keeps what it returns, so the
 * prompts build up across the components run in turn. After the run, callers read the accumulated
 * result through getPromptValuesInterface.
 */
package com.ralnoro.ci.services.common.environment;

import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;
import com.ralnoro.ci.services.common.plugins.Component;
import com.ralnoro.ci.services.common.plugins.Operation;
import com.ralnoro.prompts.PromptValuesInterface;

/**
 * Has each plug-in's environment component add its prompts to the environment prompts, with the
 * stored record's values as their defaults.
 */
public class CreateEnvironmentPromptsOperation implements Operation {
    private static final long serialVersionUID = 1L;

    /**
     * Not final, because execute replaces it with each component's result.
     */
    private PromptValuesInterface pvi;
    private final EnvironmentRecord eRecord;

    public CreateEnvironmentPromptsOperation(PromptValuesInterface pvi, EnvironmentRecord eRecord) {
        this.pvi = pvi;
        this.eRecord = eRecord;
    }

    public PromptValuesInterface getPromptValuesInterface() {
        return pvi;
    }

    public String getOperationType() {
        return CREATE;
    }

    public String getTargetType() {
        return EnvironmentDataComponent.class.getName();
    }

    public Boolean hasTarget(Component component) {
        // Only EnvironmentDataComponent instances pass, which keeps the cast in execute from
        // failing for targets chosen by this check.
        return component instanceof EnvironmentDataComponent;
    }

    public void execute(Component component) throws Exception {
        pvi = ((EnvironmentDataComponent) component).getEnvironmentPrompts(pvi, eRecord);
    }
}
