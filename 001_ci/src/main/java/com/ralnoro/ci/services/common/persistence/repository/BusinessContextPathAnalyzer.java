package com.ralnoro.ci.services.common.persistence.repository;

import com.ralnoro.ci.services.common.bctx.BusinessContextConstants;
import com.ralnoro.ci.services.common.error.ErrorCode;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.ci.services.common.util.PathUtil;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * This class is used mainly to validate that a business context folder 
 * does not conflict with an existing BC, or otherwise overlaps with another BC folder.   
 *
 */
public class BusinessContextPathAnalyzer {
	private static Logger logger = Logger.getLogger(BusinessContextPathAnalyzer.class);
	
	
	/**
	 * Maps each BC's standardized parent folder path to the BC name; built once in the
	 * constructor, so BCs added later are not seen by this instance.
	 */
	Map<String,String> bcsByFolder = new HashMap<String, String>();
	
	public BusinessContextPathAnalyzer() {
		// Loads every CIBusinessContextRecord group; a BC whose folder cannot be read is logged
		// and skipped, so it takes no part in later conflict checks.
		List<MetadataInterface> bcs = new OmrSearch(BusinessContextConstants.BCTX_METADATA_TYPE, 
				BusinessContextConstants.BCTX_PUBLIC_TYPE).execute();
		String bcName = null;
		for(MetadataInterface bc : bcs) {
			try {
				bcName = bc.getName();
				FolderInterface fi = bc.getParent();
				// Refreshed before getPath so the path reflects the repository's current state for
				// that folder.
				fi.refresh();
				String path = PathUtil.toStandardFormat(fi.getPath());
				bcsByFolder.put(path, bc.getName());
			} catch(Exception e) {
				logger.error("Exception processing BC '" + bcName + "' " + e.getMessage(), e);
			}
		}
	}
	
	
	
	
	/**
	 * Returns null when the BC may use the folder, otherwise the first conflict found. Checks run
	 * in order: folder access, exact folder owned by another BC, then per-BC name clash and
	 * nesting in either direction.
	 */
	public ErrorCode validate(String bcName, String bcRootPath) {
		
		String origBcName = bcName;
		
		// The name is lowercased but the folder key is not, so name comparisons below rely on
		// equalsIgnoreCase.
		bcName = bcName.trim().toLowerCase();
		String bcPath = PathUtil.toStandardFormat(bcRootPath).trim();
		
		boolean access = true;
		try {
			FolderInterface fi = OmrUtil.getFolder(bcRootPath, false);
			access = fi != null;
			if(access)
				access = fi.isAuthorized("WriteMetadata");
			
		} catch(Exception e) {
			// Any failure looking up or authorizing the folder counts as no access rather than
			// propagating.
			access = false;	
		}
		
		if(!access)
			return Errors.bcNoFolderAccess(bcPath);  // bail out e.g. user doesn't have access to root folder
		
		String existingBc = bcsByFolder.get(bcPath);
		// The same BC re-validating its own folder passes here; only a different name on that
		// folder is a conflict.
		if(existingBc != null  && ! existingBc.equalsIgnoreCase(bcName)) {
			return Errors.bcFolderConflict(origBcName, bcPath, existingBc);  // bail out here - BC folder used by other BC
		}
		
		for(Map.Entry<String, String> me : bcsByFolder.entrySet()) {
			
			String path = me.getKey();  // e.g. BC path
			String name = me.getValue(); // e.g. associated BC name
			
			boolean differentPath = ! path.equalsIgnoreCase(bcPath);
			boolean sameName = name.equalsIgnoreCase(bcName);
			// A matching name on the same path is the BC itself and is allowed.
			if(sameName && differentPath) {
				return Errors.bcNameConflict(origBcName, bcPath, path); // bail out here - BCs can't have same name
			}
			
			if(PathUtil.isSubfolder(path, bcPath)) { 
				return Errors.bcFolderNestingConflict(origBcName, bcPath, path);  // bail out here - BC nesting not allowed
			}
			
			if(PathUtil.isSubfolder(bcPath, path)) { 
				return Errors.bcReparent(origBcName, bcPath, name); // bail out here - BC re-parenting not allowed
			}
		}
		
		// everything passed so should be OK
		return null;
	}
	
	
	
	

}
