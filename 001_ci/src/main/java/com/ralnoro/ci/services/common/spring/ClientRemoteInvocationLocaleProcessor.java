/*
 * Client-side remoting hook that adds the caller's current locale to each outgoing
 * RemoteInvocation and, when a Flex session is available, its app-config string too.
 * ServerRemoteInvocationLocaleProcessor reads both attributes back on the receiving side.
 */
package com.ralnoro.ci.services.common.spring;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessor;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;

import org.springframework.remoting.support.RemoteInvocation;

public class ClientRemoteInvocationLocaleProcessor implements RemoteInvocationProcessor {
    /**
     * Shared key: the server processor looks the locale up under exactly this name.
     */
    public final static String LOCALE_KEY_NAME = "ciLocaleKey";
    
    @Override
    public void finish(RemoteInvocation ri) {
        // noop
    }

    @Override
    public void process(RemoteInvocation ri) {
        ri.addAttribute(LOCALE_KEY_NAME, LocaleHolder.get());
        // Any failure reaching the Flex context is swallowed, so the locale attribute added above
        // still goes out when no Flex request is active.
        try {
            FlexSession flexSession = FlexContext.getFlexSession();
            if (flexSession != null) {
                String appConfig = (String) flexSession.getAttribute("sas_ci_app_config");
                ri.addAttribute("sas_ci_app_config", appConfig);
            }
        } catch (Throwable t) {
            // NOOP
        }
    }
}
