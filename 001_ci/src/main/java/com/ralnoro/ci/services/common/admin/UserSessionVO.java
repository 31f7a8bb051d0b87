package com.ralnoro.ci.services.common.admin;

import java.io.Serializable;
import java.util.Date;

/**
 * Value object that contains information about each user session.
 */
public class UserSessionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id of session
     */
    public String sessionId;

    /**
     * userName of session
     */
    public String userName;

    /**
     * business context name of session
     */
    public String businessContextName;

    /**
     * Type label of client
     */
    public String clientTypeLabel;

    /**
     * date/time of last data service invocation
     */
    public Date lastActivityDate;

    /**
     * Number of pending processes running in the session
     */
    public int pendingProcessCount;

    /**
     * Set to true if this is for the current session
     */
    public boolean currentSession;

}
