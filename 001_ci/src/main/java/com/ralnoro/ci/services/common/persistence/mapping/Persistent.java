package com.ralnoro.ci.services.common.persistence.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a persistent type, under its persistent type name. A global type is stored once for every
 * user.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistent {
    String persistentType();

    /**
     * The default is false: a type is stored per user unless it is marked global.
     */
    boolean global() default false;
}
