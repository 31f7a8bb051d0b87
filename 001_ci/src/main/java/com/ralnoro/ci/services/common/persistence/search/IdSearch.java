/*
 * Builds an XPath-like select for the metadata object that carries an extension named by the uid.
 * The select is narrowed by public type when one is given. It runs through OmrUtil as an xmlselect
 * filter, over one repository or all of them. A null uid finds nothing without searching.
 */
package com.ralnoro.ci.services.common.persistence.search;

import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.repository.OmrUtil;

import java.util.Collections;
import java.util.List;

/**
 * Finds the metadata object of a persistent record by its uid: the object of the metadata type
 * (and public type) that holds an extension named by the uid.
 */
public class IdSearch extends OmrSearch {
    private final String uid;

    public IdSearch(String metadataType, String publicType, String uid) {
        super(metadataType, publicType);
        this.uid = uid;
    }

    public IdSearch(String metadataType, String uid) {
        this(metadataType, null, uid);
    }

    @Override
    public <T> List<T> execute(boolean allRepositories) {
        if (uid == null) {
            return Collections.emptyList();
        }
        StringBuilder select = new StringBuilder(mdType);
        if (publicType != null) {
            select.append("[@PublicType='").append(publicType).append("']");
        }
        // Single quotes are dropped from the uid before it goes between the quotes of the Name
        // test, so a'b is searched as ab.
        select.append("[Extensions/Extension[@Name='").append(uid.replace("'", "")).append("']]");
        try {
            @SuppressWarnings("unchecked")
            List<T> results = (List<T>) (allRepositories ? OmrUtil.searchAll(createFilter("<xmlselect search=\"" + select + "\"/>"))
                    : OmrUtil.search(createFilter("<xmlselect search=\"" + select + "\"/>")));
            return results;
        } catch (Exception e) {
            PersistenceException.rethrow(Errors.generalError());
        }
        return Collections.emptyList();
    }
}
