package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.permissions.AccessControlVO;

import java.util.List;

/**
 * The access controls of objects, M found by metadata type, public type and name.
 */
public interface AuthorizationService<M, U> {
    public List<AccessControlVO> getAccessControls(String mdType, String pubType, String name);

    /**
     * The object is found by the same three keys as in getAccessControls.
     */
    public void setAccessControls(String mdType, String pubType, String name, List<AccessControlVO> acs);
}
