package com.ralnoro.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Stand-in for the vendor prompt framework: properties an application keeps on a prompt.
 */
public class UserInfo extends HashMap<String, Object> implements Serializable {
    private static final long serialVersionUID = 1L;
}
