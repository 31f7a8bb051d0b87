/*
 * An operation of type LOAD. It passes both the record and the current business context to the
 * loading hook of the component.
 */
package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * A business context is loaded from its record.
 */
public class LoadBusinessContextOperation extends BusinessContextOperation {
    private static final long serialVersionUID = 1L;

    /**
     * The record stays fixed for the whole run while bcvo can be replaced after each component.
     * Later components therefore see the same record but the latest context.
     */
    private final BusinessContextRecord bcr;

    public LoadBusinessContextOperation(BusinessContextRecord bcr, BusinessContextVO bcvo) {
        super(Operation.LOAD, bcvo);
        this.bcr = bcr;
    }

    protected BusinessContextVO execute(BusinessContextComponent component) throws Exception {
        return component.loading(bcr, bcvo);
    }
}
