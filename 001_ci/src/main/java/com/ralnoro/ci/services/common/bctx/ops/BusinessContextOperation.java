package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.plugins.Component;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * An operation on a business context, run by the business context components of the plug-ins;
 * each component may hand back a changed business context for the next.
 */
public abstract class BusinessContextOperation implements Operation {
    private static final long serialVersionUID = 1L;

    private final String operationType;
    protected BusinessContextVO bcvo;

    protected BusinessContextOperation(String operationType, BusinessContextVO bcvo) {
        this.operationType = operationType;
        this.bcvo = bcvo;
    }

    public BusinessContextVO getBcvo() {
        return bcvo;
    }

    public String getOperationType() {
        return operationType;
    }

    /**
     * The component interface's class name, the same type hasTarget tests for.
     */
    public String getTargetType() {
        return BusinessContextComponent.class.getName();
    }

    public Boolean hasTarget(Component component) {
        return component instanceof BusinessContextComponent;
    }

    public void execute(Component component) throws Exception {
        // The cast fails for a component that hasTarget rejects.
        BusinessContextVO changed = execute((BusinessContextComponent) component);
        // A null result keeps the current business context; otherwise the next component sees the
        // changed one.
        if (changed != null) {
            bcvo = changed;
        }
    }

    /** @return the business context as the component leaves it */
    protected abstract BusinessContextVO execute(BusinessContextComponent component) throws Exception;
}
