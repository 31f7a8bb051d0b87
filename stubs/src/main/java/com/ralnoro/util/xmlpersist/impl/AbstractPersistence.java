package com.ralnoro.util.xmlpersist.impl;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: the base of objects the framework can persist.
 */
public class AbstractPersistence implements Serializable {
    private static final long serialVersionUID = 1L;
}
