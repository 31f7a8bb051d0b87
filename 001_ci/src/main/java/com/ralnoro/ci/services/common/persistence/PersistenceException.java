/*
 * A persistence error that carries an ErrorCode, with static helpers that build and throw it, some
 * of them logging first. The helpers throw it without a throws clause, so the type is unchecked.
 */
package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.error.ErrorCode;
import com.ralnoro.ci.services.common.error.ServicesException;

import org.apache.log4j.Logger;

/**
 * A failure of persistence (PE-... codes); the helpers throw this type.
 */
public class PersistenceException extends ServicesException {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(PersistenceException.class);

    public PersistenceException(ErrorCode ec) {
        super(ec);
    }

    public PersistenceException(ErrorCode ec, Throwable cause) {
        super(ec, cause);
    }

    /**
     * Throws without logging.
     */
    public static void throwNew(ErrorCode ec) {
        throw new PersistenceException(ec);
    }

    public static void throwNew(ErrorCode ec, Exception e) {
        PersistenceException pe = new PersistenceException(ec, e);
        logger.error(pe.getMessage(), e);
        throw pe;
    }

    /**
     * Logs the new exception as its own stack trace, so the log shows where the failure was
     * raised.
     */
    public static void logAndThrow(ErrorCode ec) {
        PersistenceException pe = new PersistenceException(ec);
        logger.error(pe.getMessage(), pe);
        throw pe;
    }

    /**
     * The new exception is logged, then thrown unchanged because it is a ServicesException.
     */
    public static void rethrow(ErrorCode ec) {
        rethrow(new PersistenceException(ec), true);
    }

    public static void rethrow(Exception e) {
        rethrow(e, true);
    }

    /**
     * Throws a ServicesException as it is, anything else inside a PersistenceException.
     */
    public static void rethrow(Exception e, boolean writeToLog) {
        if (writeToLog) {
            logger.error(e.getMessage(), e);
        }
        // PersistenceException and any other ServicesException pass through unchanged. Any other
        // exception is wrapped with the general error code and keeps the original as its cause.
        if (e instanceof ServicesException) {
            throw (ServicesException) e;
        }
        throw new PersistenceException(Errors.generalError(), e);
    }
}
