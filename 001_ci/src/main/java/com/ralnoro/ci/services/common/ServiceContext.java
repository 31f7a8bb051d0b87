package com.ralnoro.ci.services.common;

import com.ralnoro.ci.services.common.error.Errors;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.session.SessionCache;
import com.ralnoro.ci.services.common.session.SessionCacheAdmin;
import com.ralnoro.ci.services.common.util.CollectionUtil;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryDef;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.OMRServerComponent;
import com.ralnoro.services.information.metadata.OMRTCPIPConnection;
import com.ralnoro.services.information.metadata.PropertyInterface;
import com.ralnoro.services.security.AuthenticationServiceInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.storedprocess.StoredProcessServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This is the root object that holds all context info for a single user. NB:
 * This class is NOT thread safe. Do not pass it between threads.
 */
public class ServiceContext implements ServiceLocator {

	/**
	 * Per-thread user context; get() reuses the thread's instance only while its shared key still
	 * matches the current security credentials.
	 */
	private static final Logger logger = Logger.getLogger(ServiceContext.class);

	/**
	 * Starts empty on each thread; get() or set() fills it and terminate() clears it.
	 */
	private static ThreadLocal<ServiceContext> localServiceContext = new ThreadLocal<ServiceContext>() {
		@Override
		protected synchronized ServiceContext initialValue() {
			// Delay until caller signs in.
			// Cleanup will happen by caller, not by local thread.
			return null;
		}
	};

	private ServiceLocator sl;
	private UserContextInterface userContext;
	private SessionContextInterface sessionContext;
	private String sharedKey;
	private String sessionId;
	private final String userId;
	private String userDisplayName;
	private boolean terminated;
	private final Set<String> modifiedAttributes = new HashSet<String>();

	private static String DAV_PROTOCOL = "dav";
	private static final String DAV_REPOS_NAME = "WebDAV";


	private static final String NO_SEC_CTX = "No UserContextInterface is available on this thread."
			+ " This is probably because the Spring security context has not been properly propagated. ";

	/**
	 * Constructor
	 *
	 * @throws Exception
     *             if UserContextInterface is null
	 */
    public ServiceContext(UserContextInterface uc) throws Exception {
		// Order matters: the shared key is read from the current security context before the
		// locator and session context are built.
		if (uc != null) {
			this.userContext = uc;
			this.sessionContext = uc.getSessionContext();
			this.userDisplayName = uc.getPerson().getDisplayName();
			if (StringUtil.isEmpty(userDisplayName)) {
				this.userDisplayName = uc.getName();
			}
			try {
                SecurityContext sc = SecurityContextHolder.getContext();
                if (sc.getAuthentication() != null) {
    				// The credentials string becomes the shared key that later lookups compare
    				// against, and SessionCache.terminate receives it.
    				sharedKey = sc.getAuthentication().getCredentials().toString();
                }

			} catch (Exception e) {
				logger.error(e.getMessage());
				throw ServicesException.logAndTranslate(Errors.noSecurityContext(userDisplayName));
			}
			// Needs the signed-in user's servers; if no discovery service exists, sl stays null
			// and every service getter throws.
			initLocator(uc);
			if (sessionContext == null) {
				sessionContext = sl.getSessionService().newSessionContext(uc);
			}
			// Falls back to the user key as session id when no session context could be obtained.
			sessionId = (sessionContext == null) ? uc.getKey() : sessionContext.getEntityKey();
			// a single unique ID for the user
			userId = uc.getKey();
		} else {
			throw new Exception("UserContext cannot be null");
		}
	}

	public String getSharedKey() {
		return sharedKey;
	}

	public synchronized void setAttribute(final String name, final Object val) {
		try {
			if (sessionContext != null) {
				// Names are recorded so terminate() can remove exactly the attributes this context
				// added.
				sessionContext.setAttribute(name, val);
				// Avoid leaks
				modifiedAttributes.add(name);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	public Object getAttribute(final String name) {
		try {
			if (sessionContext == null) {
				return null;
			}
			return sessionContext.getAttribute(name);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Any lookup failure counts as unavailable rather than propagating.
	 */
	public static boolean isAvailable() {
		try {
			final ServiceContext sc = get();
			return sc == null ? false : !sc.terminated;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Sets the current thread-local ServiceContext. Called by bootstrap only.
	 * Clients should NOT call.
	 *
	 * @param sc
	 *            thread-local ServiceContext to set
	 */
	public static void set(ServiceContext sc) {
		localServiceContext.set(sc);
	}

	/**
	 * Gets the current thread-local ServiceContext
	 *
	 * @return current thread-local ServiceContext
	 */
	public static ServiceContext get() throws Exception {
		// Cache checks run first, then the thread-local is used only if its shared key matches the
		// current credentials.
		SessionCacheAdmin.checkLocalSessionData();
		// Only cache lookup at this level
		ServiceContext tlCtx = getValidServiceContextFromCache();
		if (tlCtx == null) {
			try {
				UserContextInterface uci = UserFactory.getUser();

				if (uci == null) {
					throw new Exception(NO_SEC_CTX);
				}

				// Builds a new context for the current user and caches it on this thread.
				tlCtx = new ServiceContext(UserFactory.getUser());

				// Place in cache
				localServiceContext.set(tlCtx);

			} catch (Exception e) {
				throw e;
			}
		}
		// A terminated context is reported as null rather than reused.
		return tlCtx == null ? null : tlCtx.terminated ? null : tlCtx;
	}

	/**
	 * Returns the user's display name.<br>
	 * If the user's display name is null, then the user name is returned
	 *
	 * @return user's display name
	 */
    public String getUserDisplayName() {
		return userDisplayName;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Returns the service user context passed to this session.
	 *
	 * @return service user context
	 */
	public UserContextInterface getUserContext() {
		return userContext;
	}

	/**
	 * Returns the service session context tied to this user.<br>
	 * NB: if the user context already had a SessionContext, then that
	 * SessionContext is returned. Otherwise, a new SessionContext created by
	 * the session service is returned.
	 *
	 * @return session context for this session
	 */
    public SessionContextInterface getSessionContext() {
		return sessionContext;
	}

	@Override
    public InformationServiceInterface getInformationService() {
		return sl.getInformationService();
	}

	@Override
    public StoredProcessServiceInterface getStoredProcessService() {
		return sl.getStoredProcessService();
	}

	@Override
    public AuthenticationServiceInterface getAuthenticationService() {
		return sl.getAuthenticationService();
	}

	@Override
    public UserServiceInterface getUserService() {
		return sl.getUserService();
	}

	@Override
    public DiscoveryServiceInterface getDiscoveryService() {
		return sl.getDiscoveryService();
	}

	@Override
    public MetadataServerInterface getMetadataServer() {
		return sl.getMetadataServer();
	}

	@Override
    public SessionServiceInterface getSessionService() {
		return sl.getSessionService();
	}

	@Override
    public ConfigurationServiceInterface getConfigurationService() {
		return sl.getConfigurationService();
	}

	@Override
    public ServiceRegistryInterface getServiceRegistry() {
		return sl.getServiceRegistry();
	}

	@Override
    public UrlGeneratorInterface getUrlGenerator() {
		return sl.getUrlGenerator();
	}

	@Override
    public RepositoryInterface getDavRepository() {
		return sl.getDavRepository();
	}

	@Override
    public OMIRepositoryInterface getFoundationRepository() {
		return sl.getFoundationRepository();
	}

	/**
	 * NB: This is NOT thread safe.
	 */
	public void terminate() {
		try {
			// Marked first so isAvailable and get() reject it even if cleanup below fails.
			terminated = true;
			localServiceContext.remove();
			if (CollectionUtil.hasEntries(modifiedAttributes)) {
				for (String modifiedAttr : modifiedAttributes) {
					// Removes only attributes set through this context; others on the shared
					// session context stay.
					sessionContext.removeAttribute(modifiedAttr);
				}
			}
			userContext = null;
			sessionContext = null;
			sessionId = null;
			userDisplayName = null;
			sl = null;
			// Called last, since the shared key must still be set; later fields are left as null.
			SessionCache.terminate(sharedKey);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return "User=" + userId + ", sessionId=" + sessionId + '\n' + sl;
	}

	private static ServiceContext getValidServiceContextFromCache() {
		final ServiceContext sc = localServiceContext.get();
		String tkt = null;
		final SecurityContext securityContext = SecurityContextHolder.getContext();
		if (securityContext != null) {
			final Authentication authentication = securityContext.getAuthentication();
			if (authentication != null) {
				final Object credentials = authentication.getCredentials();
				if (credentials != null) {
					tkt = credentials.toString();

				} else {
					logger.debug("Credentials is null in ServiceContext.performValidityCheck");
				}
			} else {
				logger.debug("Authentication is null in ServiceContext.performValidityCheck");
			}
		} else {
			logger.debug("SecurityContext is null in ServiceContext.performValidityCheck");
		}
		// With no credentials available the cached context is returned unchecked; with
		// credentials, it is returned only if they equal its shared key.
		return tkt == null || sc == null ? sc : (tkt.equals(sc.sharedKey) ? sc : null);
	}

	/**
	 * Initialize the core Service Delegates.
	 *
	 * @param uci
     *            user context that is already signed in
	 * @throws Exception
     *             if a service lookup or repository connection fails
	 */
	private void initLocator(UserContextInterface uci) throws Exception {

		// With no discovery service nothing is built and sl remains null.
		DiscoveryServiceInterface dsv = PlatformServices.getDiscoveryService();
		if (dsv != null) {

			ServiceLocatorImpl slWork = new ServiceLocatorImpl();

			// Later registrations of a service kind take the place of earlier ones only as
			// ServiceLocatorImpl decides; the order here is discovery, local services, servers,
			// then fallbacks.
			slWork.addService(dsv);

			for (Iterator<?> it = dsv.getLocalServices(); it.hasNext();) {
				slWork.addService(it.next());
			}
			List<ServerInterface> servers = uci.getServers();
			for (ServerInterface server : servers) {
				slWork.addService(server);
				if (server instanceof MetadataServerInterface) {
					// Each metadata server also supplies its foundation repository.
					slWork.addService(((MetadataServerInterface) server).getFoundationRepository());
				}
			}

			// Do NOT enforce these services. Some projects do not use these
			// services.
			if (slWork.getConfigurationService() == null) {
				// Some metadata installs do not require configuration service
				slWork.addService(ContextHolder.getBeanForInterface(ConfigurationServiceInterface.class));
			}

			if (slWork.getServiceRegistry() == null) {
				// Some metadata installs do not require service registry
				slWork.addService(ContextHolder.getBeanForInterface(ServiceRegistryInterface.class));
			}

			boolean populatedDavRepository = false;

			// try to connect to the WebDAV Repository.
			if (slWork.getInformationService() != null) {

				InformationServiceInterface infoSvc = slWork.getInformationService();
				List<RepositoryDef> defs = infoSvc.getReposDefs();

				if (CollectionUtil.hasEntries(defs)) {
					for (RepositoryDef def : defs) {
						String n = def.getName();
						if (DAV_REPOS_NAME.equalsIgnoreCase(n)) {
							// Connects every definition named WebDAV, matched case-insensitively.
							slWork.addService(infoSvc.connect(userContext, def));
							populatedDavRepository = true;
						}
					}
				}
			}

			// Fallback: builds a WebDAV definition from content server host and port plus the
			// stored path property.
			if (!populatedDavRepository) {

				// try to create a connection for the DAV repository on the fly,
				// based on Foundation Repository metadata.

				OMIRepositoryInterface repos = slWork.getFoundationRepository();

				String host = null;
				String port = null;

				// Look up the content server component and take host and port
				// from its TCP/IP source connection.
				Filter scsFilter = new Filter();
				scsFilter.setName("SAS Content Server");
				scsFilter.setType("ServerComponent");
				// Assumes a foundation repository was registered above; none would fail here.
				List<OMRServerComponent> scsList = repos.search(scsFilter);

				if (scsList.size() > 0) {
					OMRServerComponent scs = scsList.get(0);
					@SuppressWarnings("rawtypes")
					List connections = scs.getSourceConnections();
					// If several TCP/IP connections exist, the last one wins.
					for (int j = 0; j < connections.size(); j++) {
						if (connections.get(j) instanceof OMRTCPIPConnection) {
							OMRTCPIPConnection conn = (OMRTCPIPConnection) connections.get(j);
							host = conn.getHost();
							port = Integer.toString(conn.getPort());
						}
					}
					if (host != null) {

						PropertyInterface savedPath = getMADavRepositoryPath(slWork.getFoundationRepository());

						if (savedPath != null) {
							String path = savedPath.getValue();
							// The stored path is "domain;base"; for "DefaultAuth;/sasdav" the
							// domain is DefaultAuth and the base /sasdav. Without a semicolon the
							// whole string becomes the base and substring(0, -1) throws.
							RepositoryDef rdef = new RepositoryDef(host, // host
									port, // port
									path.substring(path.indexOf(';') + 1), // defaultPath
																			// for
																			// DAV
									path.substring(0, path.indexOf(';')), // domain
									DAV_PROTOCOL, // protocol
									DAV_REPOS_NAME); // repository name

							// replace the DAV repository domain with the user
							// domain
							String reposDomain = rdef.getDomain();
                            List<UserIdentityInterface> identities = userContext.getIdentities();
                            String userDomain = null;
                            for (UserIdentityInterface identity : identities) {
                                if (identity.isPrimary()) {
                                    userDomain = identity.getDomain();
                                    break;
                                }
                            }

							// only replace domain, if it isn't already set as
							// desired.
							if ((reposDomain != null) && (userDomain != null) && (!reposDomain.equals(userDomain))
									&& (userDomain.equals("InternalAuth"))) {
								// create a repository definition with the user's
								// domain
								rdef = new RepositoryDef(rdef.getHost(), rdef.getPort(), rdef.getBase(), userDomain,
										DAV_PROTOCOL, DAV_REPOS_NAME);
							}

							slWork.addService(slWork.getInformationService().connect(userContext, rdef));
						}
					}
				}
			}
			// Assigned only once all services are gathered, so a failure above leaves sl unset.
			sl = slWork;
		}
	}

	/**
	 * Returns the content server path stored in the metadata.
	 *
	 * @param foundationRepository
     *            the metadata server connection and repository
	 * @return content server path stored in the metadata, or null if none is
	 *         found
	 * @throws ServiceException
     *             if the metadata search fails
	 * @throws RemoteException
     *             if having problems with metadata access
	 */
	private PropertyInterface getMADavRepositoryPath(OMIRepositoryInterface foundationRepository)
			throws ServiceException, RemoteException {
		// query the metadata directly for the stored repository path.
		Filter pathFilter = new Filter();
		pathFilter.setName("MADavRepositoryPath");
		pathFilter.setType("Property");
		List<PropertyInterface> props = foundationRepository.search(pathFilter);

		if (props.size() > 0) {
			return props.get(0);
		}

		return null;
	}
}
