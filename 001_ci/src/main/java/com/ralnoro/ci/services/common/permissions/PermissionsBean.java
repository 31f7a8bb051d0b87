/*
 * Works out the capability strings a signed-in user holds by collecting those offered by every
 * CIPlugin bean and the granted application actions of named software components in metadata. The
 * public methods check the user and context, then delegate to a private chain. That chain looks up
 * the component by name, consults a licence check whose result is cached per component name, and
 * asks the user's metadata server which actions are granted. A non-empty list injected through
 * setCapabilities short-circuits that chain for every application. The system validation service
 * must be injected before a component with a product identifier is checked for the first time.
 */
package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.config.ConfigurationService;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.error.Errors;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.prompts.PromptLoaderBean;
import com.ralnoro.ci.services.common.services.AuthorizationServiceImpl;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.validation.client.SASProduct;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContextHolder;

public class PermissionsBean implements PermissionsInterface {

	private static Logger logger = Logger.getLogger(PermissionsBean.class);

	/**
	 * When non-empty, this list is returned as it stands by the component-level lookup instead of
	 * any metadata query, so every application reports the same list.
	 */
	private List<String> _caps = new ArrayList<String>();

	private SystemValidationServiceInterface systemValidation;

	private List<String> _suiteComponents = new ArrayList<String>();

	/**
	 * Licence verdicts keyed by component name, filled on the first check and never cleared here,
	 * so a later licence change goes unseen by this bean instance.
	 */
	private Map<String, Boolean> _validatedComponents = new HashMap<String, Boolean>();
	
	
	private void registerWithPromptLoader(UserContextInterface uci) { 
	    PromptLoaderBean.addSession(uci);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.permissions.PermissionsInterface#getCapabilities()
	 */
	public List<String> getCapabilities() throws CIException {
		
		UserContextInterface uci = null;
		// Starts false, so any failure while building the identity map or reading the user name
		// ends in the unauthorized error below rather than in the original exception.
		boolean ciUser  = false;

		String userName = "";

		try {
			PermissionUtil permUtil = new PermissionUtil();

			uci = ServiceContext.get().getUserContext();

			userName = uci.getName();

			// Only identities present in the freshly loaded identity map count as CI users.
			ciUser = permUtil.getIdentityMap().getIdentityNames().contains(userName); 

		}
		catch (Exception e) {

			logger.error(e.getMessage(), e);
		}

		if (!ciUser) {

			throw ServicesException.logAndTranslate(Errors.unauthorizedCiUser(userName));
		}
		
		// Reached only after the membership check has passed.
		registerWithPromptLoader(uci);
		
		List<String> retList = new ArrayList<String>();

		List<CIPlugin> plugins =  ContextHolder.getBeansForInterface("com.ralnoro.ci.services.common.plugins.CIPlugin") ;
		
		for (CIPlugin plugin : plugins){
			List<String> caps = plugin.getCapabilities();
			logger.debug("Capabilities for " + plugin + ":\n" + caps);
			// A plugin may return null, which is skipped rather than added.
			if (caps!=null){
				retList.addAll(caps);
			}
		}

		// Include the capabilities of the base CI metadata application
		ConfigurationService cs = new ConfigurationService();

		// The CI application's capabilities are appended after all plugin ones with no
		// de-duplication; plugin ["a"] plus application ["a","b"] gives ["a","a","b"].
		retList.addAll(getCapabilities(cs.getCIApp().getName()));


		return retList;
	}



	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.permissions.PermissionsInterface#getCapabilitiesByAppName(java.lang.String)
	 */
	public List<String> getCapabilitiesByAppName(String appName) throws CIException{

		return getCapabilities(appName);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.ci.services.common.permissions.PermissionsInterface#getCapabilitiesForList(java.util.List)
	 */
	public List<String> getCapabilitiesForList(List<String> applications) throws CIException{
		List<String> retList = new ArrayList<String>();
		// A null list yields an empty result; per-application lists are concatenated in order, and
		// the first failing application aborts the whole call.
		if (applications != null) {
			for (String appName : applications){
				retList.addAll(getCapabilities(appName));
			}
		}
		return retList;
	}


	public List getAccessControlSubjects() throws CIException {
		try {
			AuthorizationServiceImpl authService = new AuthorizationServiceImpl();
			return authService.getCISubjects();
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			if (t instanceof CIException) {
				throw (CIException) t;
			} else {
				throw new CIException("Failed to load CI access control information.");
			}
		}
	}



	private List<String> getCapabilities(String appName) throws CIException {

		try {
			UserContextInterface uci = ServiceContext.get().getUserContext();

			// A component that isn't registered comes back as null and is passed on, not treated
			// as an error here.
			SoftwareComponentInterface app = getSoftwareComponent(uci, appName);

			return getCapabilities(app);

		} catch (Exception e) {

			// The underlying cause is not attached, so only the application name reaches the
			// caller.
			throw new CIException("Unable to retrieve capabilities for " + appName);

		}
	}

	private List<String> getCapabilities(SoftwareComponentInterface app) throws CIException {

		String appName = null;

		// Checked before anything else, so an injected list wins even when the component is null.
		if (_caps != null && _caps.size() > 0) return _caps;

		List<String> caps = new ArrayList<String>();

		try {

			appName = (app!=null?app.getName():"") ;

			// The security and session checks run before the null-component check, so a missing
			// session fails even for an unregistered application.
			if(null == SecurityContextHolder.getContext()) {
				logger.debug("Unable to acquire SecurityContext");
				throw new CIException("Unable to retrieve capabilities for " + appName);
			}

			SessionContextInterface sci = ServiceContext.get().getSessionContext();
			if(sci == null) {
				logger.debug("Unable to acquire SessionContextInterface");
				throw new CIException("Unable to retrieve capabilities for " + appName);
			}

			if (app == null) {
				logger.debug("Product doesn't appear to be registed - " + appName);
				// An unregistered component yields an empty list, not an exception.
				return caps;
			}

			boolean valid = true;

			//try cache
			if (_validatedComponents.containsKey(appName)) {
				valid = _validatedComponents.get(appName).booleanValue();
			} // query if not cached
			else {
				String prodNum = app.getProductIdentifier();
				// A component without a product identifier is treated as licensed and the
				// validation service is not called.
				if(prodNum != null && prodNum.length() > 0) {
					// check license status
					SASProduct prodObj = systemValidation.getProductInformation(prodNum);
					valid = prodObj.isLicensed();
					// Expiry is only logged; the capabilities are still withheld because valid is
					// false.
					if( ! valid) {
						// not licensed but is it expired
						Date expireDate = prodObj.getExpireDate();
						if (expireDate.before(Calendar.getInstance().getTime()) ) {
							logger.warn("The product associated with " + appName + " expired on " + expireDate);
						}
					}
				}
				// Both licensed and unlicensed outcomes are cached, so the validation service is
				// asked at most once per component name.
				_validatedComponents.put(appName, valid);
			}

			if( valid )
			{
				// If so then add all granted capabilities
				try{
					caps.addAll(getApplicationActions(sci.getUserContext(), app));
					logger.info("Capabilities retrieved");
					logger.debug("List of capabilities for " + appName + ":" + System.getProperty("line.separator") + caps);
				}
				catch(RemoteException e){
					throw new CIException(e.getLocalizedMessage());
				}
			}
		} catch (Exception e) {
			// CIExceptions thrown inside this try, including those above, are wrapped again here
			// with this message.
			throw new CIException("Exception attempting to retrieve capabilities for " + appName , e );
		}
		return caps;
	}

	/**
	 * Retrieves a software component definition from metadata if available
	 * @param user
	 * @param appName
	 * @return the software component, or null if none was found
	 * @throws CIException
	 */
	private SoftwareComponentInterface getSoftwareComponent(UserContextInterface user, String appName) throws CIException {
		try {
			/* Look up the software component with the given name */
			MetadataServerInterface mdServer =  getMetadataServer(user);

			Filter filter = new Filter();
			filter.setName(appName);
			filter.setType("SoftwareComponent");

			List apps = mdServer.search(filter);
			// Only the first search hit is used; an empty result or a hit of another type gives
			// null.
			if (apps.size() > 0 && apps.get(0) instanceof SoftwareComponentInterface) {
				return (SoftwareComponentInterface) apps.get(0);
			}

		} catch (Exception e) {

			throw new CIException(e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Call the metadata server to retrieve the application actions that can be
	 * evaluated for the given user.
	 * 
	 * @return List of the application's actions granted to the user.
	 * @throws CIException
	 */
	private List<String> getApplicationActions(UserContextInterface user,
			SoftwareComponentInterface sc) throws CIException {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			/* We construct the Set of app implied capabilities for the specified user
			 * via a director call for a bulk retrieval.
			 * The director call returns a set of ApplicationAuthorizations.
			 */
			MetadataServerInterface mdServer =  getMetadataServer(user);			

			List appActions =  mdServer.getApplicationActionsAuthorizations(sc);
			for( Iterator ii = appActions.iterator() ; ii.hasNext() ; )
			{
				ApplicationAuthorization action = (ApplicationAuthorization)ii.next();
				// Only granted actions are kept, and their identifiers are added in the order the
				// server returns them.
				if( action.isGranted() ) {					
					ret.add(action.getActionIdentifier());
				}
			}

		} catch (ServiceException e) {
			// A ServiceException is swallowed, so the caller gets whatever was collected so far,
			// possibly an empty list that looks the same as having no grants.
			logger.debug("Services Failure", e);
		} catch (Exception e) {
			throw new CIException(e.getLocalizedMessage() , e);
		}
		return ret;
	}

	private MetadataServerInterface getMetadataServer(UserContextInterface user) throws  CIException {
		MetadataServerInterface mdServer = null;
		try{

			List servers = user.getServers();
			for(Iterator i = servers.iterator(); i.hasNext();)
			{
				ServerInterface server = (ServerInterface)i.next();
				// The first metadata server in the user's server list is used; later ones are
				// ignored.
				if(server instanceof MetadataServerInterface)
				{
					mdServer = (MetadataServerInterface)server;
					break;
				}
			}
			if (mdServer != null){
				return mdServer;
			}
			else{
				throw new CIException("No Metadata Server Found");
			}
		}
		catch (Exception e) {
			// This also catches the "No Metadata Server Found" exception above and rethrows it
			// with only its message.
			throw new CIException(e.getLocalizedMessage());
		}
	}

	public void setCapabilities(List<String> caps) throws CIException {
		// The list is kept by reference, so later changes to it by the caller also change what the
		// lookup returns.
		this._caps = caps;
	}

	/**
	 * @param systemValidation the systemValidation to set
	 */
	public void setSystemValidationService(
			SystemValidationServiceInterface systemValidation) {
		this.systemValidation = systemValidation;
	}

	public void setSuiteComponents(List<String> components) {
		// Appends rather than replaces, so repeated calls build up entries, duplicates included; a
		// null argument throws NullPointerException.
		this._suiteComponents.addAll(components);
	}
}
