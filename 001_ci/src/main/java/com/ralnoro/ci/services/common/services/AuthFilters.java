package com.ralnoro.ci.services.common.services;

import com.ralnoro.services.information.Filter;

/**
 * Builds repository search filters for access control templates and identities holding a named
 * role.
 */
public class AuthFilters 
{
   
    private static final String CI_USER_ROLE = "Decision Manager: Usage";
	
	/**
     * Filters a search to find the accesstemplate for a non-DM role. The role name is in the 'actName' variable. 
     */
	public static Filter accessTemplateFilter( String actName ) {
	    Filter filter = new Filter();
	    	int flags = filter.getOMRFlags();
	    	// Flag 0x10 is ORed onto whatever flags the new Filter already carries, leaving the
	    	// others intact.
	    	flags |= 0x10;
	    	filter.setOMRFlags( flags );
	   String xml = "<XMLSELECT search=\"@Name='" + searchValue( actName ) + "'\"/>";
	   filter.setExplicitSearchString( "omi", xml );
	   filter.setType( "AccessControlTemplate");
	   return filter;
	}
	
	public static Filter superUserFilter() {
		return accessTemplateFilter( "Customer Intelligence Template" );
	}
	
	/**
     * Filters a search to find Persons with the Intelligence Services assigned user role.
     */
    public static Filter ciIdentityPersonFilter() {
		return AuthFilters.buildGroupFilter( "User", "Person", CI_USER_ROLE );
	}
	
    /**
     * Filters a search to find Roles with the Intelligence Services assigned user role.
     */
    public static Filter ciIdentityRoleFilter() {
		return AuthFilters.buildGroupFilter( "Role", "IdentityGroup", CI_USER_ROLE );
    }
    
    /**
     * Filters a search to find UserGroups that have the identityGroup role assigned to it..
     */
    public static Filter groupRoleFilter( String role ) {
		return AuthFilters.buildGroupFilter( "UserGroup", "IdentityGroup", role );
    }
    
    /**
     * Filters a search to find UserGroups that have the Intelligence Services assigned user role.
     */
    public static Filter ciIdentityGroupFilter() {
		return AuthFilters.buildGroupFilter( "UserGroup", "IdentityGroup", CI_USER_ROLE );
    }
   
    /**
     * Matches objects of the given PublicType that belong to an IdentityGroup named roleName; both
     * values are escaped and must not contain a single quote.
     */
    private static Filter buildGroupFilter( String publicType,String filterType, String roleName ) {
		 Filter filter = new Filter();
		 int flags = filter.getOMRFlags();
		 flags |= 0x10;
		 filter.setOMRFlags( flags );
		 filter.setType( filterType );
		 //'PublicType' attributes for each type are:
		 //Roles:  Role
		 //UserGroups: UserGroup
		 //People: User
		 String srch = "<xmlselect search=\"*[@PublicType='" + searchValue( publicType ) + "' ]" +
		               "[IdentityGroups/IdentityGroup" + 
		               "[@Name='" + searchValue( roleName ) + "']]" + 
		               "\"/>";
		 filter.setExplicitSearchString( "omi", srch );
		 return filter;
    }
    
    //encodes a value for use as a quoted literal inside an xmlselect search attribute
    private static String searchValue( String value ) {
		if ( value.indexOf( '\'' ) >= 0 ) {
			throw new IllegalArgumentException( "Invalid search value: " + value );
		}
		StringBuilder sb = new StringBuilder( value.length() );
		for ( char c : value.toCharArray() ) {
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
    }
	
	
	
	
}
