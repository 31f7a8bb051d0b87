package com.ralnoro.portal.portlet;

/**
 * Stand-in for the vendor portal: the context a portal sends with each request to a remote
 * portlet, its portlet's id and metadata key and the portlet's mode (view or edit).
 */
public class RemotePortletContext {
    private final String _id;
    private final String _portletEntityKey;
    private String _mode;

    public RemotePortletContext(String id, String portletEntityKey, String mode) {
        _id = id;
        _portletEntityKey = portletEntityKey;
        _mode = mode;
    }

    public String getId() {
        return _id;
    }

    public String getPortletEntityKey() {
        return _portletEntityKey;
    }

    public String getMode() {
        return _mode;
    }

    /** Sets the portlet back to its view mode. */
    public void resetMode() {
        _mode = "view";
    }
}
