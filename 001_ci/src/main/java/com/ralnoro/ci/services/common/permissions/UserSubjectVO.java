/*
 * Access control subject tagged with the user type string, plus a public current-user flag.
 */
package com.ralnoro.ci.services.common.permissions;

public class UserSubjectVO extends BaseAccessControlSubjectVO {

	private static final long serialVersionUID = 1L;
	
	public boolean currentUser = false;
	
	
	public UserSubjectVO(){
		super();
		this.type = "AccessControlSubjectTypes.USER";
	}
	
}
