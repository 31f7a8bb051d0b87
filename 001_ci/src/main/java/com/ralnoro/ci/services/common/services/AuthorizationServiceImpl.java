/*
 * Converts between the permission sets stored on a metadata object and lists of AccessControlVO
 * entries, and lists known identities as user or group subject VOs. PermissionUtil reads and
 * writes the permissions, ServiceContext supplies the current user name, and BcUtil supplies the
 * session's business context, whose permissions decide each subject's memberOfCurrentBC flag.
 * setBcUsers grants or withdraws Write on a business context object to record who belongs to it.
 * Errors in the public methods are passed to ServicesException.logAndThrow.
 */
package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.bctx.BcUtil;
import com.ralnoro.ci.services.common.bctx.BusinessContextConstants;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.permissions.AccessControlVO;
import com.ralnoro.ci.services.common.permissions.ActUtil;
import com.ralnoro.ci.services.common.permissions.BaseAccessControlSubjectVO;
import com.ralnoro.ci.services.common.permissions.GroupSubjectVO;
import com.ralnoro.ci.services.common.permissions.IdentityMap;
import com.ralnoro.ci.services.common.permissions.Permission;
import com.ralnoro.ci.services.common.permissions.PermissionSet;
import com.ralnoro.ci.services.common.permissions.PermissionUtil;
import com.ralnoro.ci.services.common.permissions.UserSubjectVO;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.search.IdSearch;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AuthorizationServiceImpl extends AuthorizationBase implements AuthorizationService<MetadataInterface,UserAuthorization> {

	private static Logger logger = Logger.getLogger( AuthorizationServiceImpl.class );




	/**
	 * Only identities that have read metadata, write metadata or approver rights, and are not
	 * denied read, are listed. The permission is chosen in order approver, then editor, then view.
	 * For example, an editor that is not an approver gives "Permission.EDIT". Entries are keyed by
	 * subject id, so each identity appears once.
	 */
	public List<AccessControlVO> getAccessControls(MetadataInterface mi) {
		try {
			PermissionUtil permUtil = new PermissionUtil();
			Map<String, AccessControlVO> acMap = new HashMap<>();
			Collection<PermissionSet> perms = permUtil.getPermissions(mi).values();
			String identName = ServiceContext.get().getUserContext().getName();
			for ( PermissionSet pset : perms ) {
				if ( (pset.hasReadMetadata() || pset.hasWriteMetadata() || pset.isApprover())
					     && !pset.hasPermission(Permission.Type.DenyRead) ) {
					AccessControlVO acvo = new AccessControlVO();
					acvo.subjectId = pset.getIdentityName();
					acvo.subjectDisplayName = pset.getDisplayName();
					if ( pset.isGroup() )
						acvo.subjectType = "AccessControlSubjectTypes.GROUP";
					else if ( pset.isUser() )	
						acvo.subjectType = "AccessControlSubjectTypes.USER";
					//note if userName == currentUser then permission cannot be changed. canChange = false;
					//otherwise, true
					if ( !identName.equals( acvo.subjectId ) ) 
						acvo.canChange = true;
					if ( pset.isApprover() ){
						acvo.permissionId = "Permission.APPROVE" ;
					} else if ( pset.isEditor() ) {
						acvo.permissionId = "Permission.EDIT" ;
					} else 
						acvo.permissionId = "Permission.VIEW";
					acMap.put(acvo.subjectId, acvo);
				}
			}
			return new ArrayList<AccessControlVO>( acMap.values() );
		} catch (Exception e) {
			e.printStackTrace();
			ServicesException.logAndThrow( Errors.generalError(e) );
		}
		return Collections.emptyList();
	}
	
	

	/**
	 * Does nothing for a null object or an empty list; otherwise all existing permissions are
	 * removed before the new set is applied. A VO whose permissionId is none of VIEW, EDIT or
	 * APPROVE still adds a permission set, with no preset applied. The object is then added to the
	 * CI super-user template.
	 */
	public void setAccessControls(MetadataInterface mi, List<AccessControlVO> acs) {
		try {
		   if (mi != null && acs != null && acs.size() > 0 ) {
			   PermissionUtil permUtil = new PermissionUtil();
			   //remove all existing permissions before applying the new set
			   permUtil.removePermissions(mi);
			   acs = dedupe(acs);
			   List<PermissionSet> permissions = new ArrayList<PermissionSet>();
			   for ( AccessControlVO ac : acs ) {
				   boolean grp     = "AccessControlSubjectTypes.GROUP".equals(ac.subjectType);
				   PermissionSet pset = new PermissionSet(ac.subjectId, ac.subjectDisplayName,grp);
				   if ( "Permission.VIEW".equals(ac.permissionId)  ) {
					   pset.setViewerPermissions();
				   } else if ( "Permission.EDIT".equals( ac.permissionId ) ) {
					   pset.setEditorPermissions();
				   } else if ( "Permission.APPROVE".equals( ac.permissionId ) ) {
					   pset.setApproverPermissions();
				   }
				   permissions.add(pset);
			   }
			   permUtil.setPermissions(mi, permissions);
			   permUtil.addToAct( mi,  ActUtil.CI_SUPER_USER_ACT );
		   }
		} catch (Exception e) {
			ServicesException.logAndThrow( Errors.generalError(e) );
		}
	}
	
	@Override
	public List<AccessControlVO> getAccessControls(String mdType, String pubType, String name) {
		MetadataInterface mi = getMetadataByName( mdType, pubType, name );
		if ( mi != null ) {
			return getAccessControls( mi );
		}
		return Collections.emptyList();
	}
	  
	@Override
	public void setAccessControls( String mdType, String pubType, String name, List<AccessControlVO> acs ) {
		MetadataInterface mi = getMetadataByName( mdType, pubType, name );
		setAccessControls( mi, acs );
	}
	

	public List<? extends BaseAccessControlSubjectVO> getCISubjects() {
		MetadataInterface bc = getCurrentBcMetadata();
		return getCISubjects(bc);
	}
	
	/**
	 * Passing no business context leaves memberOfCurrentBC false for every subject.
	 */
	public List<? extends BaseAccessControlSubjectVO> getCISubjectsNoBCInfo() {
		return getCISubjects(null);
	}
	
	/**
	 * Each listed subject gets Write and ReadMetadata; subjects new to the object get a new set
	 * with user permissions. Every other identity then loses Write. For example, if alice and bob
	 * both had Write and only alice is listed, bob loses Write. All the sets are then written
	 * back.
	 */
	public void setBcUsers(MetadataInterface mi,List<? extends BaseAccessControlSubjectVO> subjects) {
		try {
			PermissionUtil permUtil = new PermissionUtil();
			Map<String,PermissionSet> permSets = permUtil.getPermissions(mi);
			Set<String> bcUsers = new HashSet<>(subjects.size());
			for ( BaseAccessControlSubjectVO sub : subjects  ) {
				bcUsers.add( sub.id );
				PermissionSet pset = permSets.get( sub.id );
				if ( pset == null ) {
					boolean grp = "AccessControlSubjectTypes.GROUP".equals(sub.type);
					pset = new PermissionSet(sub.id,sub.displayName,grp);
					pset.setUserPermissions();
					permSets.put(sub.id, pset);
				} else {
					pset.addPermission( Permission.Type.Write );
					pset.addPermission( Permission.Type.ReadMetadata );
				}
			}
			for ( Map.Entry<String, PermissionSet> me : permSets.entrySet() ) {
				if(!bcUsers.contains( me.getKey() ))
					me.getValue().removePermission( Permission.Type.Write );
			}
			permUtil.setPermissions(mi, permSets.values() );
		} catch (Exception e) {
			ServicesException.logAndThrow( Errors.generalError(e) );
		}
	}
    
	/**
	 * Lists only user identities, not groups, found in the given object's permissions. inBc is
	 * true when the session has a business context and the identity has Write on the given object.
	 */
	public List<? extends BaseAccessControlSubjectVO> getBcUsers(MetadataInterface bc) {
		try{
			MetadataInterface cbc = getCurrentBcMetadata();
			PermissionUtil permUtil = new PermissionUtil();
			Map<String,PermissionSet> bcPerms = permUtil.getPermissions(bc);
			String currentUser = ServiceContext.get().getUserContext().getName();
			boolean inBc = false;
			List<BaseAccessControlSubjectVO> subs = new ArrayList<BaseAccessControlSubjectVO>();
			for( PermissionSet pset : bcPerms.values() ) {
				inBc = false;
				if ( pset.isUser() ) {
					inBc = ( cbc != null && pset.hasWrite() );
					BaseAccessControlSubjectVO bcvo = createAccessSubjectVO(permUtil, pset.getIdentityName(),pset.getDisplayName(), currentUser,   inBc );
					subs.add( bcvo );
				}
			}
			return subs;
		} catch (Exception e) {
			ServicesException.logAndThrow( Errors.generalError(e) );
		}
		return Collections.emptyList();
    }

	/**
	 * A subject counts as in the business context only when it has both Write and ReadMetadata on
	 * it. Identities that are neither users nor groups give a null VO and are left out.
	 */
	private List<? extends BaseAccessControlSubjectVO> getCISubjects(MetadataInterface bc ) {
		try {
			PermissionUtil permUtil = new PermissionUtil();
			IdentityMap idMap = permUtil.getIdentityMap();
			Set<String> ciIdents = idMap.getIdentityNames();
			List<BaseAccessControlSubjectVO> acvos = new ArrayList<BaseAccessControlSubjectVO>();
			String currentUser = ServiceContext.get().getUserContext().getName();
			for ( String identName : ciIdents ) {
				String dispName = idMap.getDisplayName(identName);
				boolean inBc = false;
				if ( bc != null ) {
					PermissionSet ps = permUtil.getPermissions( bc, identName );
					if ( ps != null ) {
						inBc = ( ps.hasWrite() && ps.hasReadMetadata() ); 
					}
				}
				BaseAccessControlSubjectVO acvo = createAccessSubjectVO(permUtil, identName,dispName, currentUser,   inBc );
				if ( acvo != null )
					acvos.add( acvo );
			}
			return acvos;
		} catch (Exception e) {
			ServicesException.logAndThrow( Errors.generalError(e) );
		}
		return Collections.emptyList();
    }
	
	
	private BaseAccessControlSubjectVO createAccessSubjectVO(PermissionUtil permUtil,String identName,String dispName, String currentUser, boolean inBc ) throws Exception {
		if ( permUtil == null )
			return null;
		BaseAccessControlSubjectVO acVo = null;
		try {
			IdentityMap idMap = permUtil.getIdentityMap();
			// A group is marked inherited when it appears as a child of any other identity in the
			// child map. Its members are only its children that are known users, leaving out
			// "public".
			if ( idMap.isGroup(identName) ) {
				acVo = new GroupSubjectVO();
				GroupSubjectVO vo = (GroupSubjectVO) acVo;
				vo.type = "AccessControlSubjectTypes.GROUP";
				Map<String,Set<String>> cm = idMap.getChildMap();
				boolean inherited = false;
				for ( Map.Entry<String, Set<String>> me : cm.entrySet() ) {
					if ( me.getValue().contains( identName ) ) {
						inherited = true;
						break;
					}
				}
				vo.isInherited = inherited;
				vo.members     = new ArrayList<String>();
				Set<String> members =	cm.get( identName );
				if ( members != null ) {
					for ( String m : members ) {
						if ( !"public".equalsIgnoreCase( m ) ) {
							if ( idMap.getUsers().containsKey(m) ) {
								vo.members.add( m );
							}
						}
					}
				}
			} else if ( idMap.isUser( identName ) ) {
				acVo = new UserSubjectVO();
				acVo.type = "AccessControlSubjectTypes.USER";
				if ( currentUser != null && currentUser.equals( identName ) ) 
					((UserSubjectVO)acVo).currentUser = true;
			} 
			if ( acVo != null ) { 
				acVo.displayName = dispName;
				acVo.id = identName;
				acVo.memberOfCurrentBC = inBc;
			}
		} catch( Exception e ) {
			logger.error(e);
		}
		return acVo;
	}
	
	/**
	 * The key joins the permission id and the subject id, so the same subject with two different
	 * permissions keeps both entries. For example, VIEW for alice sent twice is kept once, while
	 * VIEW and EDIT for alice are both kept, each as its own permission set.
	 */
	private List<AccessControlVO> dedupe( List<AccessControlVO> vos ) {
		Set<String> keys = new HashSet<String>();
		List<AccessControlVO> newVos = new ArrayList<AccessControlVO>( vos.size());
		for ( AccessControlVO vo : vos ) {
			String key = vo.permissionId + vo.subjectId;
			if ( !keys.contains(key ) ) {
				keys.add(key);
				newVos.add( vo );
			}
		}
		return newVos;
	}
	
	
	/**
	 * Returns null when the session has no business context uid or the search finds no match.
	 */
	private MetadataInterface getCurrentBcMetadata() {
		String uid = BcUtil.getSessionBcUid();
		if ( uid != null ) {
			IdSearch search = new IdSearch(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE, uid );
			List<MetadataInterface> mis = 	search.execute( true );
			if ( !mis.isEmpty() )
				return mis.get(0);
		}
		return null;
	}

	
}
