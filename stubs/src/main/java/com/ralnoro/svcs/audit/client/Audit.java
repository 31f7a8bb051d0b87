package com.ralnoro.svcs.audit.client;

import java.util.Date;

/**
 * Stand-in for the vendor platform: one record of the audit service.
 */
public class Audit {
    private Date _timestamp;
    private boolean _actionSucceeded;
    private String _objectType;
    private String _objectId;
    private String _actionType;
    private String _userId;
    private String _sessionId;

    public void setTimestamp(Date timestamp) {
        _timestamp = timestamp;
    }

    public void setActionSucceeded(boolean actionSucceeded) {
        _actionSucceeded = actionSucceeded;
    }

    public void setObjectType(String objectType) {
        _objectType = objectType;
    }

    public void setObjectId(String objectId) {
        _objectId = objectId;
    }

    public void setActionType(String actionType) {
        _actionType = actionType;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }

    public String toString() {
        return _timestamp + " " + _actionType + " " + _objectType + " " + _objectId + " by " + _userId + " in session "
                + _sessionId + (_actionSucceeded ? " succeeded" : " failed");
    }
}
