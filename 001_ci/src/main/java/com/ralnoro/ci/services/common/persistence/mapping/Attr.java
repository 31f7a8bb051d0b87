package com.ralnoro.ci.services.common.persistence.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a persistent field. A searchable field can be searched on; a concise field is part of the
 * concise form of its object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attr {
    boolean searchable() default false;

    boolean concise() default false;
}
