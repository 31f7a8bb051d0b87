package com.ralnoro.portal.metadata;

import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;

/**
 * Stand-in for the vendor portal: a portlet registered in metadata.
 */
public interface PortletInterface extends MetadataInterface {
    public String getPortletType() throws RemoteException;
}
