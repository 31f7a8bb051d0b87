/*
 * Stores named properties in the props map and, where a subclass declares a field of the same
 * name, mirrors values into that field by reflection. setProperty writes the map and then the
 * field; getProperty prefers a non-null field value, copying it into an empty map entry, and
 * otherwise falls back to the map. aliasOnGet and aliasOnSet let subclasses rename properties,
 * while equals and hashCode look only at the class and the map.
 */
package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.util.ReflectionUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ValueContainerImpl implements ValueContainer {

    private static final long serialVersionUID = 1L;

    public Map<String, Object> props;

    public ValueContainerImpl() {
	Set<String> propNames = ReflectionUtil.getFieldNames(getClass(), true);
	props = new HashMap<String, Object>();
	for (String propName : propNames) {
	    props.put(propName, null);
	}
	// the 'props' field itself is among the field names; don't expose it
	props.remove("props");
    }

    public ValueContainerImpl(String... propertyNames) {
	props = new HashMap<String, Object>(propertyNames.length);
	for (String propName : propertyNames) {
	    props.put(propName, null);
	}
    }

    /**
     * Values go through setProperty, so matching fields are set as well as the map.
     */
    public ValueContainerImpl(Object source) {
	this();
	Map<String, Serializable> sourceProps = ReflectionUtil.asSerializableMap(source);
	for (Map.Entry<String, Serializable> me : sourceProps.entrySet()) {
	    setProperty(me.getKey(), me.getValue());
	}
	props.remove("props");
    }

    /**
     * Only the listed names are kept, and a name absent from the source maps to null. Values go
     * straight into props without setProperty, so fields stay unset until written.
     */
    public ValueContainerImpl(Serializable source, String... propertyNames) {
	props = new HashMap<String, Object>(propertyNames.length);
	Map<String, Serializable> vals = ReflectionUtil.asSerializableMap(source);
	for (String propName : propertyNames) {
	    props.put(propName, vals.get(propName));
	}
	props.remove("props");
    }

    @Override
    public String[] getPropertyNames() {
	return props.keySet().toArray(new String[0]);
    }

    @Override
    public final Object getProperty(String propertyName) {
	Object p = null;
	String pname = aliasOnGet(propertyName);
	if (pname != null) {
	    Field f = ReflectionUtil.getField(getClass(), pname);
	    if (f != null) {
		p = ReflectionUtil.getFieldValue(this, f, true);
		if (p != null) {
		    Object prop = props.get(pname);
		    // Only an empty map entry is filled; this caching means reads can change props, and
		    // with it hashCode and equals.
		    if (prop == null) {
			props.put(pname, p);
		    }
		}
	    }
	}
	// If aliasOnGet returned null, pname is null and the map lookup uses the null key.
	return p == null ? props.get(pname) : p;
    }

    @Override
    public void setProperty(String name, Object value) {
	name = aliasOnSet(name);
	props.put(name, value);
	Field f = ReflectionUtil.getField(getClass(), name);
	if (f != null) {
	    ReflectionUtil.setFieldValue(this, f, value);
	}
    }

    /**
     * Clears all properties and nulls every field but the property map
     */
    @Override
    public void clear() {
	props.clear();
	Map<String, Field> fm = ReflectionUtil.getFieldMap(getClass());
	for (Map.Entry<String, Field> me : fm.entrySet()) {
	    // the 'props' field itself is no property
	    if (!"props".equals(me.getKey())) {
		ReflectionUtil.setFieldValue(this, me.getValue(), null);
	    }
	}
    }

    @Override
    public void removeProperty(String name) {
	// setProperty runs first to null the matching field and map entry; the aliased key is then
	// dropped from the map.
	setProperty(name, null);
	name = aliasOnSet(name);
	props.remove(name);
    }

    @Override
    public Map<String, Object> asMap() {
	Map<String, Object> values = new HashMap<String, Object>();
	for (String key : props.keySet()) {
	    values.put(key, getProperty(key));
	}
	return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setProperties(Object ob) {
	if (ob instanceof Map) {
	    // A Map argument is cast unchecked; any other object is first converted with
	    // ReflectionUtil.asSerializableMap.
	    setProperties((Map<String, Serializable>) ob);
	}
	else {
	    setProperties( ReflectionUtil.asSerializableMap(ob));
	}
    }

    public void setProperties(Map<String, Serializable> propValues) {
	for (Map.Entry<String, Serializable> me : propValues.entrySet()) {
	    setProperty(me.getKey(), me.getValue());
	}
    }

    @Override
    public boolean hasProperty(String propertyName) {
	// Checks the raw name against the map keys; no alias is applied here.
	return props.containsKey(propertyName);
    }

    protected String aliasOnGet(String propName) {
	return propName;
    }

    protected String aliasOnSet(String propName) {
	return propName;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((props == null) ? 0 : props.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null || getClass() != obj.getClass())
	    return false;
	ValueContainerImpl vc = (ValueContainerImpl) obj;

	return props == null ? vc.props == null : props.equals(vc.props);
    }
}
