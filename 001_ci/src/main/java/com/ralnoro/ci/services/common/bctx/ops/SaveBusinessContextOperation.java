/*
 * An operation of type SAVE. It hands the current business context to the saving hook of the
 * component.
 */
package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * A business context is saved.
 */
public class SaveBusinessContextOperation extends BusinessContextOperation {
    private static final long serialVersionUID = 1L;

    public SaveBusinessContextOperation(BusinessContextVO bcvo) {
        super(Operation.SAVE, bcvo);
    }

    /**
     * A non-null return becomes the context that the next component receives.
     */
    protected BusinessContextVO execute(BusinessContextComponent component) throws Exception {
        return component.saving(bcvo);
    }
}
