package com.ralnoro.ci.services.common.permissions;

import java.io.Serializable;

/**
 * Base object for either a User (Person) or a Group (IdentityGroup)
 */
public abstract class BaseAccessControlSubjectVO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Subject kind; GroupSubjectVO sets its own value in its constructor.
	 */
	public String type;
	public String id;
	public String displayName;
	/**
	 * Whether the subject belongs to the current BC.
	 */
	public boolean memberOfCurrentBC;
}
