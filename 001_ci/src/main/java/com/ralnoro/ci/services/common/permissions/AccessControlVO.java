package com.ralnoro.ci.services.common.permissions;

import java.io.Serializable;

/**
 * Simple value object describing one access control entry: a subject and
 * a permission assigned to it.
 */
public class AccessControlVO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Describes the subject that receives the permission.
	 */
	public String subjectType;
	public String subjectId;
	public String subjectDisplayName;
	public String permissionId;
	/**
	 * Whether the current user may edit this entry.
	 */
	public boolean canChange;
}
