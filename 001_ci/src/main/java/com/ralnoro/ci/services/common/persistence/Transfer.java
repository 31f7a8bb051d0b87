package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.util.Map;

/**
 * Copies the values of an object into a new object of another class.
 */
public class Transfer {
    private final Object source;

    public Transfer(Object source) {
        this.source = source;
    }

    /**
     * @return a new object of the class holding the source's values: a value container takes them
     *         as properties, another object the fields of the same names
     */
    public Object to(Class<?> type) throws Exception {
        // The target class needs an accessible no-argument constructor, otherwise reflection
        // throws.
        Object target = type.getDeclaredConstructor().newInstance();
        // A value container gives its property map; any other source gives its fields as a
        // serializable map.
        Map<String, ?> values = source instanceof ValueContainer ? ((ValueContainer) source).asMap() : ReflectionUtil.asSerializableMap(source);
        if (target instanceof ValueContainer) {
            ((ValueContainer) target).setProperties(values);
        } else {
            ReflectionUtil.setFieldValues(target, values, true);
        }
        return target;
    }
}
