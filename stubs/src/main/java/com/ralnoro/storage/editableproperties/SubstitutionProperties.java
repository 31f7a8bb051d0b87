package com.ralnoro.storage.editableproperties;

/**
 * Stand-in for the vendor platform: an object whose properties are substituted when it is imported.
 */
public interface SubstitutionProperties {
    public PropertyList getSubstitutionProperties();

    public void setSubstitutionProperties(PropertyMap propertyMap);
}
