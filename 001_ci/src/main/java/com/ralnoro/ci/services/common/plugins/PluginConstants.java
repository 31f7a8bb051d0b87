/*
 * Holds the short plugin names, the list of names treated as registered, the resource-bundle keys
 * for their display names, and a license check that maps a plugin name to product license entries.
 */
package com.ralnoro.ci.services.common.plugins;

import com.ralnoro.ci.services.common.util.CollectionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginConstants {

	// Plugin names
	public static final String DEFAULT_PLUGIN_NAME = "DFLT";
	public static final String SDM_PLUGIN_NAME = "SDM";
	public static final String MA_PLUGIN_NAME = "MA";
	public static final String MO_PLUGIN_NAME = "MO";
    public static final String WA_PLUGIN_NAME = "WA";
    public static final String EDM_PLUGIN_NAME = "EDM";
    /**
     * RDM_PLUGIN_NAME has the same value as MA_PLUGIN_NAME, so "MA" is listed twice in
     * VALID_PLUGIN_NAMES and RDM shares MA's bundle key and license check.
     */
    public static final String RDM_PLUGIN_NAME = "MA";

    // Registered plugin constants
	public static final List<String> VALID_PLUGIN_NAMES = Arrays.asList(SDM_PLUGIN_NAME, MA_PLUGIN_NAME, MO_PLUGIN_NAME, WA_PLUGIN_NAME, EDM_PLUGIN_NAME, RDM_PLUGIN_NAME);

    // Message property file keys for plugin names
    public static final Map<String, String> PLUGIN_NAME_RB_KEYS = new HashMap<String, String>(); 
    static {
    	PLUGIN_NAME_RB_KEYS.put(SDM_PLUGIN_NAME, "plugin.sdm.name.txt");
    	PLUGIN_NAME_RB_KEYS.put(MA_PLUGIN_NAME, "plugin.ma.name.txt");
    	PLUGIN_NAME_RB_KEYS.put(WA_PLUGIN_NAME, "plugin.wa.name.txt");
    	PLUGIN_NAME_RB_KEYS.put(MO_PLUGIN_NAME, "plugin.mo.name.txt");
    	PLUGIN_NAME_RB_KEYS.put(DEFAULT_PLUGIN_NAME, "plugin.default.name.txt");
	}
    
    /**
     * Starts from true and changes only for a non-null name and a licenses map that
     * CollectionUtil.hasEntries accepts. MA passes if either of its two license keys maps to true,
     * while MO and SDM each read one key. Any other name, such as WA or EDM, stays true.
     */
    public static Boolean isProductLicensed(String pluginName, Map<String,Boolean> licenses) {
    	Boolean rc = true;
    	if ( pluginName != null && CollectionUtil.hasEntries(licenses)) {
        	if (MA_PLUGIN_NAME.equals(pluginName)) {
        		rc = licenses.get("SAS Marketing Automation") || licenses.get("PRODNUM533");	        	
        	} else if (MO_PLUGIN_NAME.equals(pluginName)) {
        		rc = licenses.get("PRODNUM152");	        	
        	} else if (SDM_PLUGIN_NAME.equals(pluginName)) {
        		rc = licenses.get("PRODNUM168");
        	}
       	}
   		return rc;
    }
}
