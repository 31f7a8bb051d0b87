/*
 * Manages business contexts for the current session: listing, choosing the current one, loading,
 * creating, copying, validating, saving, renaming, deleting and releasing locks. Each public
 * method reads the session and user from ServiceContext, does storage work through the shared
 * BusinessContextService and permission work through AuthorizationServiceImpl. Create, load,
 * select, validate and save requests are wrapped in a Command that passes through every licensed
 * plugin in turn, and the resulting VO is read back from the command's first operation. The
 * session's current context lives in BcUtil, and the user's last choice is stored through the
 * service so it can be restored later. Every Throwable caught by a public method is logged and
 * rethrown as a CIException via exceptionHandler.
 */
package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.bctx.ops.BeforeSelectingBusinessContextOperation;
import com.ralnoro.ci.services.common.bctx.ops.BusinessContextOperation;
import com.ralnoro.ci.services.common.bctx.ops.CreateBusinessContextOperation;
import com.ralnoro.ci.services.common.bctx.ops.LoadBusinessContextOperation;
import com.ralnoro.ci.services.common.bctx.ops.SaveBusinessContextOperation;
import com.ralnoro.ci.services.common.bctx.ops.SelectBusinessContextOperation;
import com.ralnoro.ci.services.common.bctx.ops.ValidateBusinessContextOperation;
import com.ralnoro.ci.services.common.config.ConfigurationService;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.error.ErrorCode;
import com.ralnoro.ci.services.common.error.ServicesException;
import com.ralnoro.ci.services.common.permissions.AccessControlSortUtil;
import com.ralnoro.ci.services.common.permissions.AccessControlVO;
import com.ralnoro.ci.services.common.permissions.ActUtil;
import com.ralnoro.ci.services.common.permissions.BaseAccessControlSubjectVO;
import com.ralnoro.ci.services.common.permissions.PermissionUtil;
import com.ralnoro.ci.services.common.permissions.UserSubjectVO;
import com.ralnoro.ci.services.common.persistence.Errors;
import com.ralnoro.ci.services.common.persistence.IdGenerator;
import com.ralnoro.ci.services.common.persistence.PersistenceException;
import com.ralnoro.ci.services.common.persistence.Transfer;
import com.ralnoro.ci.services.common.persistence.UidGenerator;
import com.ralnoro.ci.services.common.persistence.ValueContainer;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.persistence.repository.BusinessContextPathAnalyzer;
import com.ralnoro.ci.services.common.persistence.search.IdSearch;
import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.plugins.Command;
import com.ralnoro.ci.services.common.plugins.CommandImpl;
import com.ralnoro.ci.services.common.plugins.PluginConstants;
import com.ralnoro.ci.services.common.prompts.CIPromptUtils;
import com.ralnoro.ci.services.common.prompts.PromptValuesBuilder;
import com.ralnoro.ci.services.common.services.AuthorizationServiceImpl;
import com.ralnoro.ci.services.common.services.GlobalLockService;
import com.ralnoro.ci.services.common.services.Lock;
import com.ralnoro.ci.services.common.session.SessionAware;
import com.ralnoro.ci.services.common.util.CollectionUtil;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.ReflectionUtil;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.nls.collator.SASCollator;
import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class BusinessContextProxyImpl implements BusinessContextProxy, SessionAware {
	private static Logger logger = Logger.getLogger(BusinessContextProxyImpl.class);

	/**
	 * Static, so all proxy instances share one service; the first constructor call creates it and
	 * later instances reuse it, and the same holds for authSvc.
	 */
	private static volatile BusinessContextService svc;
	private static volatile AuthorizationServiceImpl authSvc;
	
	/**
	 * Fields that may come out of the record-to-VO transfer as numbers of milliseconds; load turns
	 * them back into Date objects.
	 */
	private static final String [] dateProps = {"dateModified", "createdDate"};
	private static final IdGenerator idGenerator = new UidGenerator();
	
	/**
	 * Filled lazily by getPlugins on the first command; stays null until then, and stays null
	 * again if loading fails so the next call retries.
	 */
	private List<CIPlugin> plugins;
	
	public BusinessContextProxyImpl(){ 
		plugins = null;
		svc = (svc == null) ? new BusinessContextServiceImpl() : svc;
		authSvc = (authSvc == null) ? new AuthorizationServiceImpl() : authSvc;
	}
	
	@Override
	public void beforeSelectingBusinessContext() throws CIException {
		// Gives plugins a chance to act before a context is chosen; the returned command is
		// discarded, so only a plugin failure has any effect, surfacing as a CIException.
		try{ executeCommand(new CommandImpl(ServiceContext.get().getSessionId(), new BeforeSelectingBusinessContextOperation())); }
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override
	public List<BusinessContextConciseVO> getAllConcise() throws CIException {
		// Runs the before-selecting hook first, then lists contexts using the permission name
		// "Write", whereas getManagedConcise uses "Read" and skips the hook.
		beforeSelectingBusinessContext();
		try{ return svc.loadAllConcise("Write"); }
		catch (Throwable e) { throw exceptionHandler(e); }
	}

	@Override
	public List<BusinessContextConciseVO> getManagedConcise() throws CIException {
		try{ 
			return svc.loadAllConcise("Read");
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}

	@Override
	public BusinessContextVO getCurrentBusinessContext() throws CIException {
		try{
			// A context already held in the session wins. Otherwise the user's remembered context
			// is reused only if its metadata is found and both ReadMetadata and Write are
			// authorized; if nothing is remembered, a context is picked automatically only when
			// exactly one is listed. With zero or two listed, or a remembered one that fails the
			// checks, null is returned without trying the other route.
			BusinessContextVO bcvo = BcUtil.getSessionBcVo();
			if( bcvo == null ){
				String bcUid = svc.getUsingBusinessContext(ServiceContext.get().getUserContext().getName());
				if( bcUid != null ){
					MetadataInterface mi = getBcMetadata(bcUid);
					if(  mi != null && mi.isAuthorized("ReadMetadata") && mi.isAuthorized("Write") ){
						bcvo = setCurrentBusinessContext(bcUid);
						modifyFolderPathForClient(bcvo);
					}
				}else{
					List<BusinessContextConciseVO> conciseList = getAllConcise();
					if( conciseList != null && conciseList.size() == 1 ){
						BusinessContextConciseVO conciseVO = conciseList.get(0);
						bcvo = setCurrentBusinessContext(conciseVO.getId());
						modifyFolderPathForClient(bcvo);
					}
				}
			}
			return bcvo;
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override
	public BusinessContextVO setCurrentBusinessContext(String uid) throws CIException {
		BusinessContextVO bcvo = null;
		String sessionId = null;
		try{
			sessionId = ServiceContext.get().getSessionId();
			// A null uid returns null and leaves the session untouched.
			if( uid != null ){
				bcvo = BcUtil.getSessionBcVo();
				String prevId = (bcvo == null) ? null : bcvo.getId();
				// Selecting the context that is already current skips the reload and the select
				// plugins, and only normalizes the folder path.
				if( !uid.equals(prevId)){
					BcPair bp = load(uid, true);
					if( (bcvo = bp.bcvo) != null ){
						// The session holds the new context before the select command runs; the
						// record is needed because the select operation is built from it.
						BcUtil.setSessionBc(bcvo);
						if( bp.bcr != null ){
							Command cmd = new CommandImpl(sessionId, new SelectBusinessContextOperation(bp.bcr, bcvo));
							cmd = executeCommand(cmd);
							bcvo = ((BusinessContextOperation)cmd.getOperations().get(0)).getBcvo();
						}
						// Remembering the choice per user is what lets getCurrentBusinessContext
						// restore it in a later session.
						svc.setUsingBusinessContext(ServiceContext.get().getUserContext().getName(), uid);
					}
				}
				modifyFolderPathForClient(bcvo);
			}
			return bcvo;
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override
	public BusinessContextVO loadBusinessContext(String uid, boolean readOnly) throws CIException{
		String sid = null;
		try{
			sid = ServiceContext.get().getSessionId();
			if( uid == null )
				return null;
			
			BcPair bp = load(uid, readOnly);
			if( bp == null )
				return null;
			
			// Plugins see the loaded record and VO through a load operation, and whatever VO the
			// first operation holds afterwards is the one returned.
			Command cmd = executeCommand(new CommandImpl(sid, new LoadBusinessContextOperation(bp.bcr, bp.bcvo)));
			BusinessContextVO bcvo = ((BusinessContextOperation)cmd.getOperations().get(0)).getBcvo();

			// Prompt values are replaced by a single loader id string before the VO leaves the
			// server.
			preparePromptsForTransport(bcvo);
			
			MetadataInterface mi = getBcMetadata(uid);
			// The permission-related properties are only added when metadata is found; without it
			// the VO is returned without accessControls, subjects or the editability flags.
			if( mi != null ){
				List<AccessControlVO> acvos = authSvc.getAccessControls(mi);
				AccessControlSortUtil.sortAccessControls(acvos);
				bcvo.setProperty("accessControls", acvos);
				List<BaseAccessControlSubjectVO> subs = (List<BaseAccessControlSubjectVO>)authSvc.getBcUsers(mi);
				AccessControlSortUtil.sortSubjects(subs);
				bcvo.setProperty("subjects", subs);
				
				// An existing context is returned with its folder marked not editable, while
				// create and copy mark it editable.
				bcvo.setProperty("folderEditable", false);
				
				bcvo.setProperty("multipleBusinessContextsExist", BcUtil.multipleBusinessContextsExist());
			}
		
			return bcvo;
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}

	@Override
	public void releaseBusinessContext(String bcId) throws CIException{
		try{
			Lock lockInfo = svc.getLockInfo(bcId);
			// Unlocks only when this session owns the lock; a lock held by another session, or no
			// lock, is left as it is without an error.
			if( lockInfo != null ){
				String sessId = ServiceContext.get().getSessionId();
				if( sessId != null && sessId.equals(lockInfo.getLockOwner()) ){
					svc.unlock(bcId);
				}
			}
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}

	@Override
	public void deleteBusinessContext(String bcId) throws CIException {
		try{
			{
				// The session's current context may not be deleted; deleting any other context
				// requires that no other session holds its lock.
				String currentBcId = BcUtil.getSessionBcUid();
				if( currentBcId != null && currentBcId.equals(bcId) ){
					String bcName = BcUtil.getSessionBcName();
					PersistenceException.logAndThrow(Errors.deleteCurrentBC(bcName));
				}
			}

			Lock lock = svc.getLockInfo(bcId);
			String lockOwner = (lock == null) ? null : lock.getLockOwner();
			if( lockOwner != null && !lockOwner.equals(ServiceContext.get().getSessionId())){
				throw new ServicesException(Errors.deleteLockedBCAttempt(
						ServiceContext.get().getUserContext().getName()));
			}
			svc.delete(bcId);
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override
	public BusinessContextVO createBusinessContext() throws CIException {
		String sessionId = null;
		try {
			sessionId = ServiceContext.get().getSessionId();
			// The new context is only built here and passed through the create plugins; it is
			// persisted later by saveBusinessContext, where the missing record marks it as new.
			BusinessContextVO bcvo = new BusinessContextVO();
			bcvo.setId(idGenerator.createId());
			bcvo.setName(BcUtil.createDefaultBCName());
			bcvo.setDateModified(new Date(System.currentTimeMillis()));

			String who = ServiceContext.get().getUserDisplayName();
			// Falls back to the login name when the user has no display name.
			who = (who == null) ? ServiceContext.get().getUserContext().getName() : who;
			bcvo.setWhoModified(who);
			
			// Gives the creator an EDIT access control and a subject entry so the context is
			// editable by the person creating it.
			addCreatorPermissions(bcvo);
			
			bcvo.setProperty(BusinessContextConstants.KEY_NOTIFICATIONS, new ArrayList<CINotificationVO>());
			
			Command cmd = new CommandImpl(sessionId, new CreateBusinessContextOperation(bcvo));
			cmd = executeCommand(cmd);
			
			bcvo = ((BusinessContextOperation)cmd.getOperations().get(0)).getBcvo();
			
			preparePromptsForTransport(bcvo);

			bcvo.setProperty("folderEditable", true);
			bcvo.setProperty("notificationSystemEnabled", true);
			bcvo.setProperty("multipleBusinessContextsExist", true);
			
			return bcvo;
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}

	@Override
	public BusinessContextVO copyBusinessContext(String bcId) throws CIException {
		try{
			// Loads read-only and then gives the copy a fresh id, so saving it creates a new
			// record instead of overwriting the source.
			BusinessContextVO bcvo = loadBusinessContext(bcId, true);
			if( bcvo == null )
				return null;

			bcvo.setId(idGenerator.createId());
			
			// Clearing the code lets setAvailableCode pick a code for the copy during save; the
			// folder path and url are cleared so the user supplies a new folder.
			bcvo.setProperty(BusinessContextConstants.FIELD_CODE, null);

			bcvo.setRootDataFolderPath(null);
			bcvo.setRootDataFolderUrl(null);
			
			bcvo.setProperty("folderEditable", true);
			bcvo.setProperty("readOnly", false);
			
			bcvo.setDisplayCode(null);
			
			// If the current user already appears in the copied access controls, that entry is
			// raised to EDIT; otherwise a new entry is added.
			addCreatorPermissions(bcvo);
			
			return bcvo;
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override
	public void saveBusinessContext(BusinessContextVO bcvo) throws CIException {
		try{

			// Steps run in a fixed order: read-only check, validation including the lock check,
			// notification normalization, record checks, save plugins, stripping of transient
			// fields, code assignment, persistence, then permissions, which need the metadata that
			// exists only after persisting.
			if( bcvo.readOnly ){
				ServicesException.logAndThrow(Errors.saveOnReadOnly(bcvo.getName()));
			}
			
			validateBusinessContext(bcvo);
			
			BusinessContextVOWrapper bcvoWrapper = new BusinessContextVOWrapper(bcvo);
			bcvoWrapper.normalizeNotificationLists();
			
			// Loading with FALSE asks for a writable record; a null result means the context has
			// never been saved.
			BusinessContextRecord bcr = svc.load(bcvo.getId(), Boolean.FALSE);
			boolean newBc = (bcr == null);
			if( bcr != null ){
				if( bcr.isReadOnly() ){
					PersistenceException.throwNew(Errors.notWritable(bcr));
				}
			}else{
				// Check for duplicate name
				OmrSearch omrSearch = new OmrSearch(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE);
				// For new contexts only, a search for the exact name is made and only the first
				// hit is compared case-insensitively; renameBusinessContext instead rejects any
				// hit.
				List<MetadataInterface> vals = omrSearch
										.equals("Name", bcvo.getName())
										.execute();
				if( vals != null && vals.size() > 0 ) {
					if (bcvo.getName().equalsIgnoreCase(vals.get(0).getName())) {
						ServicesException.throwNew(Errors.duplicateName(bcvo.getName()));
					}
				}
			}
			
			String id = bcvo.getId();
			String sessionId = ServiceContext.get().getSessionId();
			Command cmd = new CommandImpl(sessionId, new SaveBusinessContextOperation(bcvo));
			cmd = executeCommand(cmd);
			
			bcvo = ((BusinessContextOperation)cmd.getOperations().get(0)).getBcvo();
			// Puts back the id the VO was saved under, in case the VO returned by the plugins
			// carries a different one, and restores the stored code for existing contexts so
			// setAvailableCode starts from it.
			bcvo.setId(id);
			if(null != bcr)
				bcvo.setProperty(BusinessContextConstants.FIELD_CODE, bcr.getCode());
			
			// Removes prompt and UI settings so they are not written to the record, and stamps the
			// modification time and user.
			prepareForSave(bcvo);
			setAvailableCode(bcvo);
			
			if( null == bcr ){
				bcr = svc.createBusinessContext(bcvo);
			}else{
				// The record's properties are replaced by the VO's map, and the record description
				// is taken from the "description" property of that map.
				bcr.setProperties((Object) bcvo.asMap());
				bcr.setDesc(( String )bcr.getProperty("description"));
				svc.merge(bcr);
			}
			
			MetadataInterface mi = getBcMetadata(bcvo.getId());
			
			// New contexts get the creator permissions again before access controls and subjects
			// are written to the freshly created metadata, and are then added to the super-user
			// ACT.
			if( newBc )
				addCreatorPermissions(bcvo);
			authSvc.setAccessControls(mi, bcvo.accessControls);
			authSvc.setBcUsers(mi, bcvo.subjects);
			if( newBc ){
				PermissionUtil permUtil = new PermissionUtil();
				permUtil.addToAct(mi, ActUtil.CI_SUPER_USER_ACT);
			}
			
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override	
	public void validateBusinessContext(BusinessContextVO bcvo) throws CIException{
		try{
			String sessionId = ServiceContext.get().getSessionId();
			{
				// With no lock, saving is allowed only when no metadata exists yet, that is for a
				// context never saved; with a lock, the owner must be this session.
				Lock bcLock = GlobalLockService.getLock(bcvo.getId());
				if( bcLock == null ){
					if( BcUtil.getBcMetadata(bcvo.getId()) != null )
						PersistenceException.throwNew(Errors.saveWithoutLock(bcvo.getName()));
				}else{
					String owner = bcLock.getLockOwner();
					if( !StringUtil.equals(owner, sessionId) )
						PersistenceException.throwNew(Errors.alreadyLocked(bcLock.getLockingUserDisplayName()));
				}
			}
			
			if(!StringUtil.validateName(bcvo.getName())){
				PersistenceException.throwNew(Errors.invalidName());
			}
			
			// Check for invalid Root data folder path
			if( bcvo.getRootDataFolderPath() == null ){
				PersistenceException.throwNew(Errors.invalidState(bcvo));
			}else if( bcvo.getId() == null ){
				PersistenceException.throwNew(Errors.noId(bcvo));
			}

			BusinessContextPathAnalyzer pathVer = new BusinessContextPathAnalyzer();
			// The analyzer returns an error code for an unacceptable name and folder pair, or null
			// when both are accepted.
			ErrorCode ec = pathVer.validate(bcvo.getName(), bcvo.getRootDataFolderPath());
			if( ec != null ){
				PersistenceException.logAndThrow(ec);
			}

			// Converts the loader id string back into prompt values so the validate plugins work
			// with real prompt values instead of the transport form.
			preparePromptsForConsumption(bcvo);
			Command cmd = new CommandImpl(sessionId, new ValidateBusinessContextOperation(bcvo));
			cmd = executeCommand(cmd);	// validate the Business Context
			bcvo = ((BusinessContextOperation)cmd.getOperations().get(0)).getBcvo();
		}
		catch (Throwable e) { throw exceptionHandler(e); }
	}
	
	@Override
	public void renameBusinessContext(String bcId, String newName) throws CIException{		
		try{
			// A null id does nothing; otherwise any context already using the exact new name
			// blocks the rename before the record is loaded and merged.
			if(bcId != null){
				// Check for duplicate name
				OmrSearch omrSearch = new OmrSearch(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE);				
				List<?> vals = omrSearch
										.equals("Name", newName)
										.execute();
				if(!vals.isEmpty()){
					//Duplicate name found
					PersistenceException.throwNew(Errors.duplicateName(newName));
				}
				
				BusinessContextRecord bcr = svc.load(bcId);
				bcr.setName(newName);
				svc.merge(bcr);
			}
			
		}catch(Throwable e){
			throw exceptionHandler(e);
		}
	}
	
	private MetadataInterface getBcMetadata(String bcUid){
		// Returns the first matching metadata object for the uid, or null when the search finds
		// nothing.
		List<MetadataInterface> results = new IdSearch(BusinessContextConstants.BCTX_METADATA_TYPE, BusinessContextConstants.BCTX_PUBLIC_TYPE, bcUid).execute(true);
		if( results != null && results.size() > 0 )
			return results.get(0);
		return null;
	}
	
	/**
	 * Builds the VO from the stored record and returns both together, because select and load
	 * operations need the record as well as the VO. A missing record raises a failed-to-load
	 * error.
	 */
	private	BcPair load(String uid, boolean rdOnly) throws Exception {
		BusinessContextVO bcvo = null;
		BusinessContextRecord bcr = null;
		try{
			bcr = svc.load(uid, Boolean.valueOf(rdOnly));
			if( bcr == null ){
				throw new ServicesException(Errors.failedToLoad(uid));
			}
			
			// Transfer copies the record's values into a new VO; id, description and code are then
			// set explicitly from the record fields.
			bcvo = (BusinessContextVO)new Transfer(bcr).to(BusinessContextVO.class);
			bcvo.setId(bcr.getUid());
			bcvo.setDescription(bcr.getDesc());
			bcvo.setProperty(BusinessContextConstants.FIELD_CODE, bcr.getProperty(BusinessContextConstants.FIELD_CODE));
			
			bcvo.setProperty("multipleBusinessContextsExist", BcUtil.multipleBusinessContextsExist());

			Collection<CINotificationVO> notifs = bcvo.notifications;
			// A context without notifications gets an empty list and has its notification system
			// marked enabled.
			if( CollectionUtil.isEmpty(notifs) ){
				bcvo.setProperty("notificationSystemEnabled", true);
				bcvo.notifications = new ArrayList<CINotificationVO>();
			}			

			Map<String, Serializable> props = ReflectionUtil.asSerializableMap(bcvo);
			// Each date property that came through as a number is replaced by a Date; for example
			// 86400000 becomes a Date one day after the epoch, while values that are already Dates
			// or absent are left alone.
			for( String pn: dateProps ){
				Object ob = props.get(pn);
				if( ob instanceof Number ){
					Object dt = new Date(((Number)ob).longValue());
					ReflectionUtil.setFieldValue(bcvo, pn, dt, true);
				}
			}

			if( bcvo != null )
				modifyFolderPathForClient(bcvo);
		}
		catch (Throwable e) { throw exceptionHandler(e); }
		
		return new BcPair(bcr, bcvo);
	}
	
	/**
	 * Makes root folder paths absolute for the client: "data/x" becomes "/data/x"; null paths and
	 * paths already starting with "/" are unchanged.
	 */
	private void modifyFolderPathForClient(BusinessContextVO bcvo){
		if( bcvo != null ){
			String rootFolder = bcvo.getRootDataFolderPath();
			if( rootFolder != null && !rootFolder.startsWith("/") ){
				bcvo.setRootDataFolderPath('/' + rootFolder);	// Add slash at front of path
			}
		}
	}
	
	/**
	 * Ensures the current login name appears in both the accessControls and subjects lists,
	 * creating either list when it is missing. An existing access control for the user is forced
	 * to EDIT; an existing subject entry is left as it is.
	 */
	private void addCreatorPermissions(BusinessContextVO bcvo) throws Exception {
		String currentUser = ServiceContext.get().getUserContext().getName();
		
		boolean addAccessControl = true;
		boolean addSubject = true;
		
		List<AccessControlVO> acvos = (List<AccessControlVO>)bcvo.getProperty("accessControls");
		if( acvos == null ){
			acvos = new ArrayList<AccessControlVO>();
			bcvo.setProperty("accessControls", acvos);
		}else{
			for( AccessControlVO acvo: acvos ){
				if( acvo.subjectId.equals(currentUser) ){
					acvo.permissionId = "Permission.EDIT";
					addAccessControl = false;
					break;
				}
			}
		}
		if( addAccessControl ){
			acvos.add(getCurrentUserAcvo());
		}
		
		List<BaseAccessControlSubjectVO> subs = (List<BaseAccessControlSubjectVO>)bcvo.getProperty("subjects");
		if( subs == null ){
			subs = new ArrayList<BaseAccessControlSubjectVO>();
			bcvo.setProperty("subjects", subs);
		}else{
			for( BaseAccessControlSubjectVO subVo: subs ){
				if( subVo.id.equals(currentUser) ){
					addSubject = false;
					break;
				}
			}
		}
		if( addSubject ){
			UserSubjectVO vo = getCurrentSubjectVo();
			// Membership is judged against the session's current context, not the context being
			// edited, and is set only when the user has Write on it.
			MetadataInterface mi = getBcMetadata(BcUtil.getSessionBcUid());
			if( mi != null && mi.isAuthorized("Write") ){
				vo.memberOfCurrentBC = true;
			}				
			subs.add(vo);
		}
		
	}

	private UserSubjectVO getCurrentSubjectVo() throws Exception {
		UserSubjectVO vo = new UserSubjectVO();
		vo.displayName = ServiceContext.get().getUserDisplayName();
		vo.currentUser = true;
		vo.id = ServiceContext.get().getUserContext().getName();
		return vo;
	}
	
	private AccessControlVO getCurrentUserAcvo() throws Exception {
		AccessControlVO vo = new AccessControlVO();
		vo.subjectDisplayName = ServiceContext.get().getUserDisplayName();
		vo.subjectId = ServiceContext.get().getUserContext().getName();
		// The creator's own entry is marked as not changeable and grants EDIT to the user subject
		// type.
		vo.canChange = false;
		vo.subjectType = "AccessControlSubjectTypes.USER";
		vo.permissionId = "Permission.EDIT";
		return vo;
	}

	private Command executeCommand(Command cmd) throws CIException {
		String pluginName=null; String probableOp=null;
		ConfigurationService cs = new ConfigurationService();
		try{
			UserContextInterface user = ServiceContext.get().getUserContext();
			// Licenses are checked once per command, and plugins whose product is not licensed are
			// skipped.
			Map<String, Boolean> licenses = cs.checkProductLicenses(user, "SAS Marketing Automation", 
					"PRODNUM533", "PRODNUM152", "PRODNUM168");
			probableOp = cmd.getOperations().get(0).getOperationType();
			// Plugins run in list order, each receiving the command returned by the previous one;
			// the first failed command throws its failure and stops the remaining plugins.
			for( CIPlugin plugin : getPlugins() ){
				pluginName = plugin.getName();
				if( PluginConstants.isProductLicensed(pluginName, licenses) ){
					cmd = plugin.processCommand(cmd);
					if( cmd.failed() )
						throw cmd.failure();
				}
			}
			return cmd;

		}catch(Throwable e){ 
			// Logs the plugin being handled when the error happened and the type of the first
			// operation, to show which step of which request failed.
			logger.error("Plugin '" +pluginName+"' failed. Probable op=" + probableOp);
			throw exceptionHandler(e); 
		}
	}

	/**
	 * Synchronized on the instance so concurrent calls on one proxy load the plugin beans only
	 * once; the list comes from the beans implementing the plugin interface, and a null result is
	 * reported as a general error.
	 */
	private synchronized List<CIPlugin> getPlugins() throws CIException  {
		try{
			if( plugins == null ){
				String pluginType = "com.ralnoro.ci.services.common.plugins.CIPlugin";
				plugins = (List<CIPlugin>)ContextHolder.getBeansForInterface(pluginType);
				if( plugins == null ){
					PersistenceException.throwNew(Errors.generalError());
				}
			} 
		}catch(Throwable e){
			logger.error("Failed while sending plugin notifications", e);
			throw exceptionHandler(e); 
		}
		return plugins;
	}
	
	/**
	 * Returns rather than throws, so callers write "throw exceptionHandler(e)". A CIException
	 * passes through unchanged, a ServicesException is rewrapped with its localized message, and
	 * any other error is wrapped with its localized message, falling back to getMessage when that
	 * is empty.
	 */
	private CIException exceptionHandler(Throwable e) throws CIException {
		CIException re = null;
		logger.error(e.getMessage(), e);
		if( e instanceof ServicesException ){
			ServicesException pe = (ServicesException)e;
			re = new CIException(pe.getLocalizedMessage());
		}else{
			if( e instanceof CIException )
				return (CIException)e;
			String msg = e.getLocalizedMessage();
			if( StringUtil.isEmpty(msg)){
				msg = e.getMessage();
			}
			re = new CIException(msg);
		}
		return re;
	}
	
	private void preparePromptsForTransport(BusinessContextVO bcvo) throws CIException {
		if( null == bcvo )
			return;
		// When no prompt value list is present the VO is left unchanged. Otherwise the list is
		// removed, sorted by group label, merged into one prompt values object and stored as a
		// loader id string.
		List<PromptValuesInterface> promptValues = ( List<PromptValuesInterface> )bcvo.getProperty(BusinessContextConstants.KEY_LIST_PROMPTVALUES);
		if( null != promptValues ) {
			bcvo.props.remove( BusinessContextConstants.KEY_LIST_PROMPTVALUES );
			PromptValuesBuilder builder = new PromptValuesBuilder(LocaleHolder.get());
			Collections.sort(promptValues, new PromptLabelComparator(LocaleHolder.get()));
			PromptValuesInterface pvi = builder.destructiveAddPromptDefinitions(promptValues).constructPromptValues();
			if( null != pvi ){
				bcvo.setProperty(BusinessContextConstants.FIELD_UI_PROMPTSETTINGS, CIPromptUtils.toPromptLoaderID(pvi));
			}
		}
	}
	
	private void preparePromptsForConsumption(BusinessContextVO bcvo) throws CIException {
		if( null == bcvo )
			return;
		// An absent loader id stores null under the prompt values key, so a later save never
		// reuses old prompt values.
		String loaderId = (String )bcvo.getProperty(BusinessContextConstants.FIELD_UI_PROMPTSETTINGS);
		PromptValuesInterface pvi = null;
		if( loaderId instanceof String ){
			pvi = CIPromptUtils.toPromptValues(loaderId);	
		}
		bcvo.setProperty( BusinessContextConstants.KEY_PROMPTVALUES, pvi );
	}

	private void prepareForSave(ValueContainer container) throws Exception{
		container.removeProperty(BusinessContextConstants.KEY_LIST_PROMPTVALUES);
		container.removeProperty(BusinessContextConstants.KEY_PROMPTVALUES);
		container.removeProperty(BusinessContextConstants.FIELD_UI_PROMPTSETTINGS);
		container.removeProperty(BusinessContextConstants.FIELD_UI_CODESETTINGS);
		container.setProperty(BusinessContextConstants.FIELD_DATEMODIFIED, new Date());
		container.setProperty(BusinessContextConstants.FIELD_WHOMODIFIED, ServiceContext.get().getUserDisplayName());
	}
	
	private void setAvailableCode(BusinessContextVO bcvo) throws CIException {
		try {
			Object o = bcvo.getProperty(BusinessContextConstants.FIELD_CODE);
			// Passes the existing code when it is an Integer, or null otherwise, and stores
			// whatever BcUtil returns as the context's code.
			Integer code = BcUtil.updatedCode((o instanceof Integer) ? (Integer)o : null);
			bcvo.setProperty(BusinessContextConstants.FIELD_CODE, code);
		}catch(Exception e){
			throw exceptionHandler(e);
		}
	}
	
	/**
	 * Pairs the stored record with the VO built from it, so callers can pass both to plugin
	 * operations.
	 */
	static class BcPair {
		BusinessContextRecord bcr;
		BusinessContextVO bcvo;
		BcPair(BusinessContextRecord bcRec, BusinessContextVO bcVO){ 
			bcr = bcRec;
			bcvo = bcVO;
		}
	}
	
	private class PromptLabelComparator implements Comparator<PromptValuesInterface > {
	
		private final SASStringComparator comparator;
		private final Locale locale;
		
		public PromptLabelComparator( Locale locale ) {
			this.locale = locale;
			// The collator is created for the request locale and, when it is a SASCollator, set to
			// strength 0 before any labels are compared.
			this.comparator = SASCollatorFactory.createCollator(locale);
			if (comparator instanceof SASCollator) {
				final SASCollator collator = (SASCollator) comparator;
				collator.setStrength(0);
			}
		}
		
		@Override
		public int compare(PromptValuesInterface o1, PromptValuesInterface o2) {
			// Null prompt values, and values without a group, sort after all others: [A, null, B]
			// sorts to [A, B, null]; two nulls compare as equal.
			if( null == o1 || null == o2 ) {
				return ( null == o1 && null == o2 ) ? 0 : ( null == o1 ) ? 1 : -1;
			}
			
			final PromptGroupInterface g1 = o1.getPromptGroup();
			final PromptGroupInterface g2 = o2.getPromptGroup();
			
			// Groups are ordered by their labels in the comparator's locale, using the collator
			// set up in the constructor.
			return ( null == g1 || null == g2 ) ?
					(( null == g1 && null == g2 ) ? 0 : ( null == g1 ) ? 1 : -1) : comparator.compare( g1.getPromptGroupLabel( locale ), g2.getPromptGroupLabel( locale ) );
		}

	}
}
