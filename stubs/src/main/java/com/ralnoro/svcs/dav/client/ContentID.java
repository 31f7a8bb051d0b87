package com.ralnoro.svcs.dav.client;

import java.io.Serializable;

/**
 * Stand-in for the vendor platform: the id of a content item of the content server.
 */
public class ContentID implements Serializable {
    private static final long serialVersionUID = 1L;
    private String _untypedId;

    public String getUntypedId() {
        return _untypedId;
    }

    public void setUntypedId(String id) {
        _untypedId = id;
    }
}
