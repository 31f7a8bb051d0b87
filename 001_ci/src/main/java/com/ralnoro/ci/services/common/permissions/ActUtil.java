/*
 * Looks up an access control template by name in the foundation repository and attaches it to, or
 * detaches it from, a metadata object through AuthorizationUtil. getAct does the lookup, and
 * addToAct and removeFromAct both build on it and then commit their change.
 */
package com.ralnoro.ci.services.common.permissions;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.services.AuthFilters;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationUtil;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.List;

import org.apache.log4j.Logger;

public class ActUtil {
	private static Logger logger = Logger.getLogger(ActUtil.class);
	public static final String CI_SUPER_USER_ACT = "Decision Manager Common Server Template";
	
	/**
	 * Does nothing when the template is not found or mi is null; any failure in the lookup, apply
	 * or commit is only logged, so the caller cannot tell whether the template was applied.
	 */
	public void addToAct(MetadataInterface mi, String actName) {
		try {
			AccessControlTemplateInterface act = getAct(actName);
			if (act != null && mi != null) {
				// apply act
				AuthorizationUtil au = new AuthorizationUtil(mi, false);
				au.applyACT(act);
				au.commit();				
			}			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
	}
	
	/**
	 * Only the first search result is examined: it is returned only when it is an
	 * AccessControlTemplateInterface, and null is returned for no results or a first result of
	 * another type.
	 */
	public AccessControlTemplateInterface getAct(String actName) throws Exception {
		OMIRepositoryInterface omr = ServiceContext.get().getFoundationRepository();
		Filter actFilter = AuthFilters.accessTemplateFilter(actName);
        List<MetadataInterface> results = omr.search(actFilter);
        if (results != null && results.size() > 0) {
        	MetadataInterface metadata = results.get(0);
        	if (metadata instanceof AccessControlTemplateInterface) {
        		return (AccessControlTemplateInterface)metadata;        		
        	}
        }
        return null;		
	}
	
	@SuppressWarnings("unused")
	private void removeFromAct(MetadataInterface mi, String actName) {
		try {
			AccessControlTemplateInterface act = getAct(actName);
			if (act != null && mi != null) {
				// remove act if it is applied
				AuthorizationUtil au = new AuthorizationUtil(mi, false);
				List<AccessControlTemplateInterface> acts = au.getACTs();
				if (acts != null && acts.size() > 0) {
					for (AccessControlTemplateInterface a : acts) {
						// Templates are matched by name against those already applied, and each
						// match triggers its own remove and commit.
						if (actName.equals(a.getName())) {
							au.removeACT(act);
							au.commit();		
						}
					}
				}					
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}		
	}
	
}
