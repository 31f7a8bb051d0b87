package com.ralnoro.ci.services.common.storedprocess;

/**
 * What the licence check says of a product.
 */
public enum LicenseStatus { GOOD, WARNING, EXPIRED, UNKNOWN }
