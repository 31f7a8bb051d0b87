/*
 * An interface that hands out the platform's service interfaces and two repositories, one getter
 * for each. It only declares the getters, so how instances are found, cached or shared depends on
 * the class that implements it.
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

/**
 * The platform services a user's work reaches, and the user's repositories.
 */
public interface ServiceLocator {
    /**
     * The explicit public modifier changes nothing, because interface methods are public anyway.
     */
    public InformationServiceInterface getInformationService();

    public StoredProcessServiceInterface getStoredProcessService();

    public AuthenticationServiceInterface getAuthenticationService();

    public UserServiceInterface getUserService();

    public DiscoveryServiceInterface getDiscoveryService();

    public MetadataServerInterface getMetadataServer();

    public SessionServiceInterface getSessionService();

    public ConfigurationServiceInterface getConfigurationService();

    /**
     * getServiceRegistry, getConfigurationService and getUrlGenerator return types from the svcs
     * packages. The other getters return types from the services packages.
     */
    public ServiceRegistryInterface getServiceRegistry();

    public UrlGeneratorInterface getUrlGenerator();

    /** @return the WebDAV content repository */
    public RepositoryInterface getDavRepository();

    /** @return the foundation repository of the metadata server */
    public OMIRepositoryInterface getFoundationRepository();
}
