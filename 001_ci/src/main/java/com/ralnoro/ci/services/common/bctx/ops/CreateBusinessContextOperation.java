/*
 * An operation of type CREATE. It hands the current bcvo, which starts as the created context, to
 * the creating hook of the component.
 */
package com.ralnoro.ci.services.common.bctx.ops;

import com.ralnoro.ci.services.common.bctx.BusinessContextComponent;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.plugins.Operation;

/**
 * A new business context is made.
 */
public class CreateBusinessContextOperation extends BusinessContextOperation {
    private static final long serialVersionUID = 1L;

    public CreateBusinessContextOperation(BusinessContextVO created) {
        super(Operation.CREATE, created);
    }

    protected BusinessContextVO execute(BusinessContextComponent component) throws Exception {
        // A null return keeps bcvo as it is. Any other return replaces it for the component that
        // runs next.
        return component.creating(bcvo);
    }
}
