/*
 * Reacts to servlet session events: creation does nothing, while destruction calls
 * sessionDestroyed on each CIPlugin bean found through ContextHolder, then terminates the current
 * ServiceContext, logging failures instead of passing them on.
 */
package com.ralnoro.ci.services.common.plugins.listeners;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.util.ContextHolder;

import java.util.List;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * Notifies all CI plugins when an HTTP session is destroyed and terminates
 * the service context.
 */
public class CIHttpSessionListener implements HttpSessionListener {
    private static final Logger logger = Logger.getLogger(CIHttpSessionListener.class);

    @Override
    public void sessionCreated(HttpSessionEvent se) {}

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        try {

            List<CIPlugin> listeners = ContextHolder.getBeansForInterface("com.ralnoro.ci.services.common.plugins.CIPlugin");

            for (CIPlugin listener : listeners) {
                listener.sessionDestroyed();
            }
        } catch (Throwable t) {
            // A throw from any plugin ends the loop, so plugins later in the list are skipped; the
            // error is only logged.
            logger.error(t.getMessage(), t);
        } finally {
            // In finally so termination happens even when lookup or a plugin failed; its own catch
            // keeps a termination error from escaping.
            try {
                ServiceContext.get().terminate();
            } catch (Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }

    }
}
