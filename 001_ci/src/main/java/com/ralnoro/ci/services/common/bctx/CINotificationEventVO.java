package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.permissions.BaseAccessControlSubjectVO;

import java.io.Serializable;
import java.util.List;

/**
 * Value object VO representing a notification event.
 * 
 */
public class CINotificationEventVO implements Serializable
{
	private static final long serialVersionUID = 1L;
	
    /** the concise message type */
    public String type;

    /** the event label */
    public String label;

    /** the maintenance notification container template note */
    public String noteType;

    /** the maintenance notification container template label */
    public String noteLabel;

    /** the maintenance notification type */
    public String userType;

    /** is the event enabled */
    public boolean enabled;

    /**
     * Recipient subjects for the event's To and Cc lines.
     */
    public List<BaseAccessControlSubjectVO> toList;
    public List<BaseAccessControlSubjectVO> ccList;
}
