package com.ralnoro.services.deployment;

import com.ralnoro.services.discovery.DiscoveryServiceInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the vendor platform: the services deployed in this process. Each in-process service stand-in
 * deploys itself when it is made; discovery finds them as local services (there are no remote
 * ones) until terminateServices().
 */
public class PlatformServices {
    private static final List<Object> DEPLOYED = new ArrayList<Object>();

    private static final DiscoveryServiceInterface DISCOVERY = new DiscoveryServiceInterface() {
        public Iterator getLocalServices() {
            synchronized (DEPLOYED) {
                return new ArrayList<Object>(DEPLOYED).iterator();
            }
        }

        public Iterator getRemoteServices() {
            return Collections.emptyIterator();
        }

        public String toString() {
            return "DiscoveryService{local=" + DEPLOYED + "}";
        }
    };

    public static void deploy(Object service) {
        synchronized (DEPLOYED) {
            DEPLOYED.add(service);
        }
    }

    public static DiscoveryServiceInterface getDiscoveryService() {
        return DISCOVERY;
    }

    public static void terminateServices() {
        synchronized (DEPLOYED) {
            DEPLOYED.clear();
        }
    }
}
