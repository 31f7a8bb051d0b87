/*
 * Keeps an application configuration name per thread; getAppConfig returns "DM" when the current
 * thread has none set.
 */
package com.ralnoro.ci.services.common.config;

public class AppConfigHolder {
    public static final ThreadLocal<String> appConfigThreadLocal = new ThreadLocal<String>();


    public static String getAppConfig() {
            return appConfigThreadLocal.get() != null ? appConfigThreadLocal.get() : "DM";
    }

    public static void setAppConfig(String appConfig) {
    	appConfigThreadLocal.set(appConfig);
    }

    public static void clear() {
    	appConfigThreadLocal.remove();
    }


}
