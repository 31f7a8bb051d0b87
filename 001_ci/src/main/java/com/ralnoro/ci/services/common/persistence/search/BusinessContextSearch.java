package com.ralnoro.ci.services.common.persistence.search;

import com.ralnoro.ci.services.common.bctx.BusinessContextConstants;

/**
 * Finds business contexts: the metadata groups of their public type.
 */
public class BusinessContextSearch extends OmrSearch {

    /**
     * Searches only the BCTX metadata type, narrowed to the business context public type.
     */
    public BusinessContextSearch() {
        super(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE);
    }
}
