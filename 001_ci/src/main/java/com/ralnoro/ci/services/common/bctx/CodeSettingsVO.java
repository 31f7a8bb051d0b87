/*
 * Serializable bean of code-settings fields, all public and mutable; every Boolean flag starts
 * true except codeGenerated, which starts false.
 */
package com.ralnoro.ci.services.common.bctx;

import java.io.Serializable;

public class CodeSettingsVO implements Serializable {

	public String id;
	public String name;
	public Boolean nameFormatSupported = true;
	public String nameFormat;
	public Boolean codeGenerationSupported = true;
	public Boolean codeSettingsEditable = true;
	public Boolean codeGenerated = false;
	public Boolean codeEditable = true;
	public String codeFormat;
}
