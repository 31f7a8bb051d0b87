/*
 * An operation of type SELECT. It passes the record and the current business context to the
 * selecting hook of the component.
 */
package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * A business context becomes the user's current one.
 */
public class SelectBusinessContextOperation extends BusinessContextOperation {
    private static final long serialVersionUID = 1L;

    /**
     * The record is final, so every component gets the same record, while bcvo can be replaced
     * whenever a component returns a non-null context.
     */
    private final BusinessContextRecord bcr;

    public SelectBusinessContextOperation(BusinessContextRecord bcr, BusinessContextVO bcvo) {
        super(Operation.SELECT, bcvo);
        this.bcr = bcr;
    }

    protected BusinessContextVO execute(BusinessContextComponent component) throws Exception {
        return component.selecting(bcr, bcvo);
    }
}
