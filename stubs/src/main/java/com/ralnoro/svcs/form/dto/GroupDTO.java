package com.ralnoro.svcs.form.dto;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: a loaded prompt group, by the id the prompt loader keeps it under.
 */
public class GroupDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    public String internalId;
}
