package com.ralnoro.ci.services.common.bctx;

import java.io.Serializable;
import java.util.List;

/**
 * Value object VO representing a notification type.
 * 
 */
public class CINotificationVO implements Serializable
{
	private static final long serialVersionUID = 1L;
	
    /** the notification label */
    public String label;

    /** the notification type */
    public String type;

    /**
     * Events belonging to this notification type.
     */
    public List<CINotificationEventVO> children;
}
