/*
 * Wraps a business context value object as a VALIDATE operation. When run against a business
 * context component, it returns whatever that component's validating method gives for the held
 * object.
 */
package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * A business context is checked before it is saved.
 */
public class ValidateBusinessContextOperation extends BusinessContextOperation {
    private static final long serialVersionUID = 1L;

    public ValidateBusinessContextOperation(BusinessContextVO bcvo) {
        super(Operation.VALIDATE, bcvo);
    }

    protected BusinessContextVO execute(BusinessContextComponent component) throws Exception {
        return component.validating(bcvo);
    }
}
