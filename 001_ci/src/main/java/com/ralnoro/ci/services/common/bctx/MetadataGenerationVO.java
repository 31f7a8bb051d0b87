/*
 * Serializable holder for the offered metadata libraries, the chosen one, and four flags choosing
 * SQL for numeric, character, histogram and date-histogram work.
 */
package com.ralnoro.ci.services.common.bctx;

import java.io.Serializable;
import java.util.List;

public class MetadataGenerationVO implements Serializable{
	
	private static final long serialVersionUID = 1L;	
	
	public List<String> availableMetadataLibraries;
	public String selectedMetadataLibrary;
	
	public boolean useSQLForNumeric;
	public boolean useSQLForCharacter;
	public boolean useSQLForHistogram;
	public boolean useSQLForDateHistogram;
}
