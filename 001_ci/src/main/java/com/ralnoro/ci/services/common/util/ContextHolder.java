package com.ralnoro.ci.services.common.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The Spring context of the services, once loaded: by BootStrap, or, in the web application, by the
 * context that declares this class as a bean.
 */
public class ContextHolder implements ApplicationContextAware {
    /**
     * Static: every instance and caller shares the context set last.
     */
    private static ApplicationContext context;

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        setContext(applicationContext);
    }

    public static boolean isContextLoaded() {
        return context != null;
    }

    public static Object getBean(String name) {
        // Unlike getBeansForInterface, this needs a loaded context, or it throws
        // NullPointerException.
        return context.getBean(name);
    }

    /**
     * @return the first bean of the type, or null
     */
    public static Object getBeanForInterface(Class<?> type) {
        List<?> beans = getBeansForInterface(type);
        // Null both when no context is loaded and when no bean has the type.
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * @return the beans of the type, in the order they are declared; none when no context is
     *         loaded
     */
    public static <T> List<T> getBeansForInterface(Class<T> type) {
        List<T> beans = new ArrayList<T>();
        if (context != null) {
            for (String name : context.getBeanNamesForType(type)) {
                beans.add(type.cast(context.getBean(name)));
            }
        }
        return beans;
    }

    /**
     * @param className the name of the type
     */
    @SuppressWarnings("rawtypes")
    public static List getBeansForInterface(String className) {
        try {
            // The class is resolved by Class.forName with this class's loader.
            return getBeansForInterface(Class.forName(className));
        } catch (ClassNotFoundException e) {
            // An unknown name becomes an unchecked exception that carries the name.
            throw new IllegalArgumentException(className, e);
        }
    }
}
