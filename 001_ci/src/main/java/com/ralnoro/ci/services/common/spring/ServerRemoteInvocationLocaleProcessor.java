/*
 * Server-side counterpart of the client processor. Before a remote call runs, it copies the locale
 * and app-config attributes carried by the RemoteInvocation into LocaleHolder and AppConfigHolder,
 * so the invoked service sees the caller's settings.
 */
package com.ralnoro.ci.services.common.spring;

import com.ralnoro.ci.services.common.config.AppConfigHolder;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.svcs.remoting.RemoteInvocationProcessor;

import java.util.Locale;

import org.springframework.remoting.support.RemoteInvocation;

public class ServerRemoteInvocationLocaleProcessor implements RemoteInvocationProcessor {

    @Override
    public void finish(RemoteInvocation ri) {
        // noop
    }

    @Override
    public void process(RemoteInvocation ri) {
        Locale locale = (Locale) ri.getAttribute(ClientRemoteInvocationLocaleProcessor.LOCALE_KEY_NAME);
        // A missing attribute leaves whatever locale the holder already has in place.
        if (locale != null) {
            LocaleHolder.set(locale);
        }
        
      //set the app config passed along by the client
        String appConfig = (String) ri.getAttribute("sas_ci_app_config");
        if(appConfig != null){
        	AppConfigHolder.setAppConfig(appConfig);
        }
    }

}
