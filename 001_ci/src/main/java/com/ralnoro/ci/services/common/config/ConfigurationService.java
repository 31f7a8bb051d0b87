package com.ralnoro.ci.services.common.config;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.ci.services.common.storedprocess.CILicenseStoredProcess;
import com.ralnoro.ci.services.common.storedprocess.LicenseStatus;
import com.ralnoro.ci.services.common.util.CollectionUtil;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.validation.client.SASProduct;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigurationService {
	
	private static Logger logger = Logger.getLogger(ConfigurationService.class);
	    
	/**
	 * Products
	 */
	public static final String MA_PROD = "SAS Marketing Automation";
	/**
	 * Product numbers passed to the license checks; MA_PROD is a display name rather than a
	 * number.
	 */
	public static final String MO_PROD = "PRODNUM152";
	public static final String RDM_PROD = "PRODNUM533";
	public static final String SDM_PROD = "PRODNUM168";
		
	/**
	 * Never assigned, so lookup below always falls back to the name match.
	 */
	private static String CI_STUDIO_PROD_ID = null;
	private static String CI_STUDIO_NAME = "Decision Manager Common Studio 6.2";

	private static String CI_CORE_PROD_ID = null;
	private static String CI_CORE_NAME = "Decision Manager Core";
		
	private static Application ciStudioApp = null;
	private static Application ciCoreApp = null;

	private static String decisionServicesVersion = null;
		
	private static Object lock = new Object();
	private static SystemValidationServiceInterface validationService;
		
	/**
	 * Returns a list of capabilities for the specifed software component (by name).
	 * @param softwareComponentName
	 * @return granted capabilities, or null if the component is not found
	 * @throws CIException
	 */
	public List<String> getCapabilities(String softwareComponentName) throws CIException {
		try{
			SoftwareComponentInterface sci = this.getSoftwareComponent(softwareComponentName);
			// Null means no component with that name; lookup failures are wrapped in CIException.
			return sci == null ? null : getCapabilities(sci);
		} catch (Exception e) {
			throw new CIException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Return a list of capabilities for the specified software component.
	 * 
	 * @param sci Software Component (from which to grab the capabilities)
	 * @return List of Capabilities
	 * @throws CIException wrapping any failure other than a ServiceException
	 */
	public List<String> getCapabilities(SoftwareComponentInterface sci) throws CIException {
		List<String> ret = new ArrayList<String>();
		
		try {
			MetadataServerInterface mdServer = ServiceContext.get().getMetadataServer();
	    	List<ApplicationAuthorization> actions = mdServer.getApplicationActionsAuthorizations (sci);
	        for (ApplicationAuthorization aa : actions)	{
	        	if (aa.isGranted())	{
	        		ret.add(aa.getActionIdentifier());
	        	}
	        }
        } catch (ServiceException e) {
        	// A service failure is only logged at debug level and yields an empty or partial list
        	// rather than an error.
        	logger.debug("Services Failure", e);
        }catch (Exception e) {
        	throw new CIException(e.getLocalizedMessage(), e);
        }
        
		return ret;
	}
	
	/**
	 * Get the SoftwareComponent from the OMR
	 * 
	 * @param name of the Software Component
	 */
	 synchronized public SoftwareComponentInterface getSoftwareComponent(String name) throws CIException {
		 try{
			// Only the first result is used when several components share a name.
			OmrSearch search = (OmrSearch) new OmrSearch("SoftwareComponent").equals("Name", name);
			List<SoftwareComponentInterface> result = search.execute(true);
			
			if (!CollectionUtil.hasEntries(result)){
				return null;
			}
			else{
	    		return result.get(0);
			}
			} catch (Exception e) {
				// The cause is not kept in this exception, only its message.
				throw new CIException(e.getLocalizedMessage());
			}
	}

		
	/**
	 * Get the SAS Decision Manager Common Studio Application.
	 */
	synchronized public Application getCIApp(){
		try {
			// Cached once found and never reset; while still null, every call repeats the lookup.
			if (ciStudioApp == null) {
				synchronized(lock){
					ConfigurationServiceInterface cs = ServiceContext.get().getConfigurationService();
					if (cs != null){

						List<Application> apps = cs.getApplications();
						List<String> ciStudioVersions = new ArrayList<String>();
						for (Application app : apps){
							String pid = app.getConfiguration().getProductId();
							if (CI_STUDIO_PROD_ID != null && CI_STUDIO_PROD_ID.equalsIgnoreCase(pid)){
								ciStudioApp = app;
								break;
							}
							// in case the product id didn't match get the one with the highest version
							if (app.getName().startsWith(CI_STUDIO_NAME)) {
								ciStudioVersions.add(app.getName());
							}
						}
						// in case the product id didn't match get the one with the highest version
						if (ciStudioApp == null && ciStudioVersions.size() > 0) {
							// Names are sorted as plain strings, so "...6.10" ranks below
							// "...6.9".
							Collections.sort(ciStudioVersions);
							String ciName = ciStudioVersions.get(ciStudioVersions.size()-1);
							ciStudioApp = cs.getApplication(ciName);
						}
					}else{
						// Raised ServicesException is rethrown by the handler below, while any
						// other exception is logged and null returned.
						ServicesException.logAndThrow(Errors.serviceNotAvailable("SAS Configuration Service"));		
					}
				}
			}
				
		} catch(ServicesException se){
			throw se;
			
		} catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return ciStudioApp;
	}
		

	public SystemValidationServiceInterface getValidationService() {
		return validationService;
	}


	/**
	 * Sets the system validation service; only the first non-null call takes effect.
	 */
	public void setValidationService(SystemValidationServiceInterface sysValidationSvc) {
		// First non-null service wins; later calls are ignored, but a null call leaves it open for
		// a later one.
		if(validationService == null){
			validationService = sysValidationSvc;
			System.out.println("CI ConfigurationService init... "+ sysValidationSvc);
		}
	}

	/**
	 * Determine whether the given product is licensed, using the first Metadata Server of the user context.
	 * 
	 * @param uci User Context
	 * @return True if licensed (good or warning status), False otherwise
	 * @throws Exception
	 */
	public boolean checkProductLicense(UserContextInterface uci, String sasProduct) throws Exception {
		for (Object server : uci.getServers()){
			if (!(server instanceof MetadataServerInterface)){
				continue;
			}

			MetadataServerInterface mdServer = (MetadataServerInterface) server;
			CILicenseStoredProcess proc = CILicenseStoredProcess.getInstance(mdServer);
			proc.addProduct(sasProduct);
			LicenseStatus lc = proc.isLicensed(sasProduct);
			// && binds tighter than ||, so this reads (non-null and GOOD) or WARNING; a null
			// status is false.
			if (lc != null && LicenseStatus.GOOD == lc || LicenseStatus.WARNING == lc){
				return true;
			}
			else{
				// Only the first Metadata Server is consulted; non-Metadata servers before it are
				// skipped.
				break;
			}
		}
		return false;	
	}


	/**
	 * Determine for each given product whether it is licensed, if the first server of the user context is a Metadata Server.
	 * 
	 * @param uci User Context
	 * @return map of product to licensed flag; empty if the first server is not a Metadata Server
	 * @throws Exception
	 */
	public Map<String, Boolean> checkProductLicenses(UserContextInterface uci, String...sasProducts) throws Exception {
		Map<String, Boolean> licenses = new HashMap<String, Boolean>();

		for (Object server : uci.getServers()) {
			if (!(server instanceof MetadataServerInterface)) {
				// Unlike checkProductLicense, stops at the first server that is not a Metadata
				// Server, returning an empty map.
				break;
			}

			MetadataServerInterface mdServer = (MetadataServerInterface) server;
			CILicenseStoredProcess proc = CILicenseStoredProcess.getInstance(mdServer);
			
			for (String sasProduct : sasProducts) {
				// All products are registered before any is queried, so the stored process can
				// check them together.
				proc.addProduct(sasProduct);
			}
			
			for (String sasProduct : sasProducts) {
				// Every requested product gets an entry, false unless the status is GOOD or
				// WARNING.
				Boolean licensed = false;
				LicenseStatus lc = proc.isLicensed(sasProduct);
				if (lc != null && LicenseStatus.GOOD == lc || LicenseStatus.WARNING == lc){
					licensed = true;					
				}
				licenses.put(sasProduct, licensed);
			}

			break;
		}
		return licenses;	
	}

	/**
	 * if the product has an id, use the SystemValidationService to check for a license
	 * if no product, return true.
	 * @param sci
	 */
	public boolean checkLicense(SoftwareComponentInterface sci) throws Exception {
		boolean valid = true;
		
		String appName = null;
		String prodNum = null;
		try {
			appName = sci.getName();
			prodNum = sci.getProductIdentifier();
			if (!StringUtil.isEmpty(prodNum)) {
				SASProduct prodObj;
				
				// With no validation service set, a product with an id is treated as licensed.
				if (validationService != null) {
					prodObj = validationService.getProductInformation(prodNum);
					valid = prodObj.isLicensed();
					if (!valid) {
						Date expireDate = prodObj.getExpireDate();
						// A null expire date throws here and is caught below, turning the result
						// false.
						if (expireDate.before(Calendar.getInstance().getTime())) {
							logger.warn("The product associated with " + appName + " expired on " + expireDate);
						} else {
							logger.warn("The product associated with " + appName + " is not licensed!");
						}
					}
				}
			} else {
				logger.info("The product associated with " + appName + " has no product id.");
			}
		} catch (Throwable t) {
			// Any failure, including errors, makes the component count as unlicensed.
			logger.warn("We have a problem checking the license for: " + appName + " (" + prodNum + ")", t);
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Gets the highest version of Decision Services from the configuration service.
	 */
	synchronized public String getDecisionServicesVersion(){
		try{
			if (decisionServicesVersion == null){
				synchronized(lock){
					ConfigurationServiceInterface cs = ServiceContext.get().getConfigurationService();
					if (cs != null){

						List<Application> apps = cs.getApplications();
						List<String> decisionServicesVersions = new ArrayList<String>();
						for (Application app : apps){
							// Throws if a configuration has a null product name; the exception is
							// logged and null returned.
							if (app.getName().startsWith("Decision Services")
									&& app.getConfiguration().getProductName().equals("SAS Decision Services"))
							{
								decisionServicesVersions.add(app.getConfiguration().getSoftwareVersion());
							}
						}
						
						// take the one with the highest version
						if (decisionServicesVersion == null && decisionServicesVersions.size() > 0) {
							// Versions are compared as strings, so "10.0" sorts below "9.0".
							Collections.sort(decisionServicesVersions);
							decisionServicesVersion = decisionServicesVersions.get(decisionServicesVersions.size()-1);
						}
					}else{
						ServicesException.logAndThrow(Errors.serviceNotAvailable("SAS Configuration Service"));		
					}
				}
			}
				
		} catch(ServicesException se){
			throw se;
			
		} catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return decisionServicesVersion;
	}
		
}
