package com.ralnoro.ci.services.common.permissions;

import java.util.List;

public class GroupSubjectVO extends BaseAccessControlSubjectVO
{
	private static final long serialVersionUID = 1L;

	/**
	 * This group is inherited from the parent BC.
	 */
	public boolean isInherited;
	
	/**
	 * Contains a list of user account names that belong to this group.
	 */
	public List<String> members;
	
	public GroupSubjectVO() {
		super();
		// A literal string, not an enum value, so comparisons must use exactly this text.
		this.type = "AccessControlSubjectTypes.GROUP";
	}
	
}
