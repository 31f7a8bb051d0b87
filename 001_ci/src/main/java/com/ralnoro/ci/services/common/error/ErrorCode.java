/*
 * Pairs an error code with a message-bundle key and parameters, and renders the localized text
 * through Messages. The key gets the suffix .fmt.txt when parameters are present and .txt
 * otherwise, so parameterized and plain messages are looked up under different keys.
 */
package com.ralnoro.ci.services.common.error;

import com.ralnoro.ci.services.common.util.Messages;

import java.io.Serializable;
import java.util.Locale;

public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;
    public String code;
    public String key;
    public Object[] params = new Object[0];
    private static final String FMT = ".fmt.txt";
    private static final String TXT = ".txt";

    /**
     * Constructor for messages with given parameter values
     * 
     * @param errorCode
     * @param paramVals
     */
    public ErrorCode(String errorCode, Object... paramVals) {
	// Example: ErrorCode("CI-00000002", a, b, c) gets key CI-00000002.fmt.txt, while a null or
	// empty argument array gets CI-00000002.txt.
	if (paramVals == null || paramVals.length == 0) {
	    this.key = errorCode + ErrorCode.TXT;
	}else{
	    this.key = errorCode + ErrorCode.FMT;
	}
	this.code = errorCode;
	this.params = paramVals;
    }

    /**
     * Constructor for messages without parameters
     * 
     * @param errorCode
     */
    public ErrorCode(String errorCode) {
	this.key = errorCode + ErrorCode.TXT;
	this.code = errorCode;
	this.params = null;
    }

    /**
     * Constructor for messages with parameters
     * 
     * @param errorCode
     * @param paramCount
     */
    public ErrorCode(String errorCode, int paramCount) {
	// Only the count decides the suffix; params becomes an array of that many null entries.
	this.key = (paramCount == 0) ? errorCode
		+ ErrorCode.TXT : errorCode
		+ ErrorCode.FMT;
	this.code = errorCode;
	this.params = new Object[paramCount];
    }

    @Override
    public String toString() {
	// Returns the bare code, not the message text; use toString(Locale) for the text.
	return this.code;
    }

    public String toString(Locale locale) {
	// Null or empty params select the lookup overload that takes no parameters.
	if (this.params == null || this.params.length == 0) {

	    return Messages.getMessage(this.key, locale);
	}
	return Messages.getMessage(this.key, locale, this.params);
    }

}
