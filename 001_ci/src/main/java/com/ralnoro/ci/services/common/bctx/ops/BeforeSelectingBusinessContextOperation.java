/*
 * An operation of type BEFORESELECTION that carries no business context and only calls
 * beforeChoosing on the component it runs on.
 */
package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * Runs before a user chooses a business context.
 */
public class BeforeSelectingBusinessContextOperation extends BusinessContextOperation {
    private static final long serialVersionUID = 1L;

    public BeforeSelectingBusinessContextOperation() {
        super(Operation.BEFORESELECTION, null);
    }

    protected BusinessContextVO execute(BusinessContextComponent component) throws Exception {
        component.beforeChoosing();
        // Returning null leaves bcvo unchanged, so it stays null for the whole run.
        return null;
    }
}
