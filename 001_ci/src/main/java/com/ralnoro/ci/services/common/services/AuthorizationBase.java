package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.List;

/**
 * Finds the metadata objects authorizations are about.
 */
public class AuthorizationBase {

    /** @return the first object of the types with that name, or null */
    protected MetadataInterface getMetadataByName(String mdType, String pubType, String name) {
        // The name is matched under both types. Only the first match is used, and no match gives
        // null rather than an exception.
        List<MetadataInterface> found = new OmrSearch(mdType, pubType).equals("Name", name).execute();
        return found.isEmpty() ? null : found.get(0);
    }
}
