package com.ralnoro.ci.services.common.error;

import com.ralnoro.ci.services.common.util.Messages;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Base service exception accompanied with a server error code
 * 
 */
public class ServicesException extends java.lang.RuntimeException {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(ServicesException.class);
    ErrorCode errorCode;

    /**
     * Default constructor
     * 
     * @param ec
     * @param cause
     */
    public ServicesException(ErrorCode ec, Throwable cause) {
	// The message is formatted with the JVM default locale and prefixed with the code, for example
	// "CI-00000007 " plus the text.
	super(format(ec, Locale.getDefault()), cause);
	this.errorCode = ec;
    }

    public ServicesException(ErrorCode ec) {
	super(format(ec, Locale.getDefault()), null);
	this.errorCode = ec;
    }

    @Override
    public String getLocalizedMessage() {
	// Unlike getMessage, this has no code prefix and uses Messages' own locale choice.
	return Messages.getMessage(this.errorCode.key, this.errorCode.params);
    }

    /**
     * Log message and throw
     * 
     * @param ec
     */
    public static void logAndThrow(ErrorCode ec) {
	ServicesException pe = new ServicesException(ec);
	logger.error(pe.getMessage(), pe);
	throw pe;
    }

    public static CIException logAndTranslate(ErrorCode ec) {
	ServicesException pe = new ServicesException(ec);
	logger.error(pe.getMessage(), pe);
	// The logged exception is not chained; the returned CIException carries only the localized
	// text.
	return new CIException(pe.getLocalizedMessage());
    }

    /**
     * Log the original exception and throw a new exception
     * 
     * @param ec
     * @param e
     */
    public static void throwNew(ErrorCode ec, Exception e) {
	ServicesException pe = new ServicesException(ec);
	// Logs the original exception as the stack trace, but the thrown exception has no cause
	// attached.
	logger.error(pe.getMessage(), e);
	throw pe;
    }

    /**
     * Throw exception
     * 
     * @param ec
     */
    public static void throwNew(ErrorCode ec) {
	throw new ServicesException(ec);
    }

    /**
     * 
     * @param ec
     */
    public static void rethrow(ErrorCode ec) {
	rethrow(new ServicesException(ec), true);
    }

    /**
     * simple rethrow
     * 
     * @param e
     */
    public static void rethrow(Exception e) {
	rethrow(e, true);
    }

    /**
     * 
     * @param e
     * @param writeToLog
     */
    public static void rethrow(Exception e, boolean writeToLog) {
	if (writeToLog) {
	    logger.error(e.getMessage(), e);
	}
	// Service exceptions pass through unchanged, and anything else is wrapped in the persistence
	// general error with the original as cause.
	if (e instanceof ServicesException) {
	    throw (ServicesException) e;
	} else {
	    throw new ServicesException(com.ralnoro.ci.services.common.persistence.Errors.generalError(), e);
	}
    }

    /**
     * 
     * @param ec
     * @param locale
     * @return
     */
    private static String format(ErrorCode ec, Locale locale) {
	// Chooses the unformatted lookup when there are no parameters, the same rule
	// ErrorCode.toString uses.
	if (ec.params == null || ec.params.length == 0) {
	    return ec.code + ' ' + Messages.getMessage(ec.key, locale);
	}
	return ec.code + ' ' + Messages.getMessage(ec.key, locale, ec.params);
    }

}
