package com.ralnoro.ci.services.common.session;

/**
 * Marks a service whose state belongs to one user session.
 */
public interface SessionAware {
}
