package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.permissions.AccessControlVO;
import com.ralnoro.ci.services.common.permissions.BaseAccessControlSubjectVO;

import java.io.Serializable;
import java.util.List;

/**
 * Value object representing a business context with all data.
 * 
 */
public class BusinessContextVO extends BusinessContextConciseVO implements Serializable
{

    /**
     * Public fields are read and written directly by the transfer and serialization layers.
     */
    public boolean readOnly;
    /** The current list of access controls */
    public List<AccessControlVO> accessControls;
    /** The current list of subjects */
    public List<BaseAccessControlSubjectVO> subjects;
    /**
     * Notification types, each holding its events as children.
     */
    public List<CINotificationVO> notifications;
    public boolean notificationSystemEnabled;
    
}
