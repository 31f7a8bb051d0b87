/*
 * Holds one reference for each of twelve service kinds, all null until addService sorts an
 * incoming object into a slot by testing it against the service interfaces in a fixed order. Each
 * getter hands back whatever was stored last for its kind, or null, so callers must populate the
 * locator before reading from it. toString lists the stored services by implementation class name
 * for logging. No synchronization is used, so the slot fields are plain shared state between
 * whoever adds services and whoever reads them.
 */
package com.ralnoro.ci.services.common;

import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.security.AuthenticationServiceInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.storedprocess.StoredProcessServiceInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import org.apache.log4j.Logger;

/**
 * Lookup point for commonly used services in SAS Solutions software with appropriate convenience methods.
 * 
 */
public class ServiceLocatorImpl implements ServiceLocator {

    /**
     * Used only by addService, to report objects that match none of the known service interfaces.
     */
    private static Logger logger = Logger.getLogger(ServiceLocatorImpl.class);

    /**
     * Each slot is written only by addService and read only by its getter and toString; a slot
     * stays null until a matching service is added.
     */
    private InformationServiceInterface informationService;
    private StoredProcessServiceInterface storedProcessService;
    private AuthenticationServiceInterface authenticationService;
    private UserServiceInterface userService;
    private DiscoveryServiceInterface discoveryService;
    private SessionServiceInterface sessionService;
    private MetadataServerInterface metadataServer;
    private ConfigurationServiceInterface configurationService;
    private ServiceRegistryInterface serviceRegistry;
    private UrlGeneratorInterface urlGenerator;
    private RepositoryInterface davRepository;
    private OMIRepositoryInterface foundationRepository;

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getServiceRegistry()
     */
    public ServiceRegistryInterface getServiceRegistry() {
        // Returns null until addService has received an object implementing
        // ServiceRegistryInterface; every other getter follows the same rule for its own kind.
        return serviceRegistry;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getInformationService()
     */
    public InformationServiceInterface getInformationService() {
        return informationService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getStoredProcessService()
     */
    public StoredProcessServiceInterface getStoredProcessService() {
        return storedProcessService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getAuthenticationService()
     */
    public AuthenticationServiceInterface getAuthenticationService() {
        return authenticationService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getUserService()
     */
    public UserServiceInterface getUserService() {
        return userService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getDiscoveryService()
     */
    public DiscoveryServiceInterface getDiscoveryService() {
        return discoveryService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getMetadataServer()
     */
    public MetadataServerInterface getMetadataServer() {
        return metadataServer;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getSessionService()
     */
    public SessionServiceInterface getSessionService() {
        return sessionService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getConfigurationService()
     */
    public ConfigurationServiceInterface getConfigurationService() {
        return configurationService;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getUrlGenerator()
     */
    public UrlGeneratorInterface getUrlGenerator() {
        return urlGenerator;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getFoundationRepository()
     */
    public OMIRepositoryInterface getFoundationRepository() {
        return foundationRepository;
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.ci.services.common.ServiceLocator#getDavRepository()
     */
    public RepositoryInterface getDavRepository() {
        return davRepository;
    }

    /**
     * Adds the specified service.
     * 
     * @param service the service to add
     */
    public void addService(Object service) {
        // The first matching instanceof wins, so an object implementing several of these
        // interfaces lands in one slot only. For example, an object that is both a
        // MetadataServerInterface and an InformationServiceInterface is stored as the metadata
        // server, and the information service slot is left untouched. Adding a second object of
        // the same kind replaces the first.
        if (service instanceof MetadataServerInterface) {
            metadataServer = (MetadataServerInterface) service;
        } else if (service instanceof InformationServiceInterface) {
            informationService = (InformationServiceInterface) service;
        } else if (service instanceof StoredProcessServiceInterface) {
            storedProcessService = (StoredProcessServiceInterface) service;
        } else if (service instanceof AuthenticationServiceInterface) {
            authenticationService = (AuthenticationServiceInterface) service;
        } else if (service instanceof UserServiceInterface) {
            userService = (UserServiceInterface) service;
        } else if (service instanceof DiscoveryServiceInterface) {
            discoveryService = (DiscoveryServiceInterface) service;
        } else if (service instanceof SessionServiceInterface) {
            sessionService = (SessionServiceInterface) service;
        } else if (service instanceof ServiceRegistryInterface) {
            serviceRegistry = (ServiceRegistryInterface) service;
        } else if (service instanceof UrlGeneratorInterface) {
            urlGenerator = (UrlGeneratorInterface) service;        
        } else if (service instanceof ConfigurationServiceInterface) {
            configurationService = (ConfigurationServiceInterface) service;
        } else if (service instanceof OMIRepositoryInterface) {
            // Checked ahead of RepositoryInterface, so an object implementing both becomes the
            // foundation repository and never the DAV repository.
            foundationRepository = (OMIRepositoryInterface) service;
        } else if (service instanceof RepositoryInterface) {
            davRepository = (RepositoryInterface) service;
        } else {
            // A null argument also ends here, because instanceof is false for null; it is logged
            // as the text null and no slot changes.
            logger.info("ServiceLocator does not care about Service '" + service + "'");
        }
    }

    public String toString() {
        // The output has one labelled line per service between braces, for example
        // metadataServer=<implementation class name>, or metadataServer=null when the slot is
        // empty.
        StringBuilder sb = new StringBuilder(this.getClass().getName()).append('{').append( '\n');
        sb.append("metadataServer=").append(asString(getMetadataServer())).append('\n');
        sb.append("authenticationService=").append(asString(getAuthenticationService())).append('\n');
        sb.append("configurationService=").append(asString(getConfigurationService())).append( '\n');
        sb.append("informationService=").append(asString(getInformationService())).append( '\n');
        sb.append("sessionService=").append(asString(getSessionService())).append( '\n');
        sb.append("storedProcessService=").append(asString(getStoredProcessService())).append( '\n');
        sb.append("userService=").append(asString(getUserService())).append( '\n');
        sb.append("serviceRegistry=").append(asString(getServiceRegistry())).append( '\n');
        sb.append("foundationRepository=").append(asString(getFoundationRepository())).append( '\n');
        sb.append("davRepository=").append(asString(getDavRepository())).append( '\n');
        // The discovery service is printed through its own toString rather than asString, and
        // without a label, so its line shows whatever that implementation renders.
        if (getDiscoveryService() != null){
            sb.append(getDiscoveryService()).append( '\n');      
        } else{
            sb.append("discoveryService= null").append( '\n');
        }
        sb.append('}').append( '\n');      
        return sb.toString();
    }
    
    
    /**
     * Renders an objects name for String representation or "null".
     * 
     * @param ob the object
     * 
     * @return the objects name for String representation or "null".
     */
    private String asString(Object ob) {
        // Gives the implementation class name instead of calling the object's toString, so these
        // lines never depend on what a service prints about itself.
        if (ob == null) {
            return "null";
        }
        return ob.getClass().getName();
    }
}
