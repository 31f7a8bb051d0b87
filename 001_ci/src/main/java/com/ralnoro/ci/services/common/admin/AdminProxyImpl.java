/*
 * Serves administrator requests by fanning out to every CIPlugin bean found in the Spring context
 * and merging the answers. Sessions are combined per session ID, and locks come from the global BC
 * lock service plus each plugin. getLockedObjects rebuilds the static pluginMap, and
 * getReleaseWarnings and releaseLockedObjects route locks to plugins only through that map, so
 * they depend on an earlier getLockedObjects call. Failures are gathered into CIExceptions that
 * carry message-catalog text and, when there are several, a problem list. Environment variables go
 * through a fresh EnvironmentDataServiceImpl, and setAppConfig writes to the current Flex session.
 */
package com.ralnoro.ci.services.common.admin;

import com.ralnoro.ci.services.common.bctx.BcUtil;
import com.ralnoro.ci.services.common.environment.EnvironmentDataServiceImpl;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.repository.FolderUtil;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.services.GlobalLockService;
import com.ralnoro.ci.services.common.services.Lock;
import com.ralnoro.ci.services.common.services.LockService;
import com.ralnoro.ci.services.common.session.SessionAware;
import com.ralnoro.ci.services.common.session.SessionCacheAdmin;
import com.ralnoro.ci.services.common.session.SessionData;
import com.ralnoro.ci.services.common.util.CollectionUtil;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.Messages;
import com.ralnoro.svcs.authentication.client.AuthenticationServiceInterface;

import flex.messaging.FlexContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation of proxy for administration services.
 */
public class AdminProxyImpl implements AdminProxy, SessionAware {

    public static final String CISHELL_INITIALIZED = "ci_shell_initialized";
    public static final String SESSION_CLOSED_ADMIN = "ci_shell_closed_admin";

    private static Logger logger = Logger.getLogger(AdminProxyImpl.class);
    /**
     * Maps each plugin that returned a lock list to the name stamped on its locks. It is static,
     * so every instance and every caller shares it. ConcurrentHashMap rejects null values, so a
     * plugin whose getName returns null makes the put throw; the catch in getLockedObjects then
     * drops that plugin's locks.
     */
    private static Map<CIPlugin,String> pluginMap = new java.util.concurrent.ConcurrentHashMap<CIPlugin,String>();

    private AuthenticationServiceInterface authenticationService;

    public AdminProxyImpl() {
    }

    public List<UserSessionVO> getUserSessions() throws CIException {

        List<UserSessionVO> sessionsList = new ArrayList<UserSessionVO>();

        // Get the current session ID of the admin making the call.
        SecurityContext sc = SecurityContextHolder.getContext();
        // The credentials of the caller's authentication serve as the caller's session ID, which
        // is compared with the session keys that plugins report.
        String currentSessionID = sc.getAuthentication().getCredentials().toString();

        // Create a map of the sessions to use as working storage.
        Map<String,UserSessionVO> sessionsMap = new HashMap<String,UserSessionVO>();

        // Get the registered CIPlugins from the Spring context then loop through and check for active sessions
        // against each of the plugins.
        List<CIPlugin> plugins = ContextHolder.getBeansForInterface("com.ralnoro.ci.services.common.plugins.CIPlugin");
        for (CIPlugin plugin: plugins) {

            // Each plugin returns its sessions keyed by session ID; a null map is skipped.
            Map<String,UserSessionVO> ciMap = plugin.getAllUserSessions(null);
            logger.debug(plugin.getName() + " plugin session count: " + (ciMap == null ? null : ciMap.size()));
            if (null != ciMap) {

                for (Iterator<String> it = ciMap.keySet().iterator(); it.hasNext(); ) {
                    String rSid = it.next();
                    UserSessionVO ciVo = ciMap.get(rSid);
                    UserSessionVO siVo = sessionsMap.get(rSid);

                    boolean currentSession = rSid.equals(currentSessionID);

                    // The first plugin to report a session ID supplies the VO object itself. It is
                    // stored without copying and updated in place by later plugins that report the
                    // same ID.
                    if (null == siVo) {
                        ciVo.currentSession = currentSession;
                        sessionsMap.put(rSid, ciVo);
                    }  else {
                        siVo.currentSession = currentSession;
                        // For the name and label fields, the first non-null value across plugins
                        // is kept; a later plugin only fills gaps.
                        if (siVo.userName == null && ciVo.userName != null) {
                            siVo.userName = ciVo.userName;
                        }

                        if (siVo.businessContextName == null && ciVo.businessContextName != null) {
                            siVo.businessContextName = ciVo.businessContextName;
                        }

                        if (siVo.clientTypeLabel == null && ciVo.clientTypeLabel != null) {
                            siVo.clientTypeLabel = ciVo.clientTypeLabel;
                        }

                        // The latest activity date wins: if one plugin reports 10:00 and another
                        // 10:05, the merged VO shows 10:05. A null date never replaces a set one.
                        if (siVo.lastActivityDate != null && ciVo.lastActivityDate != null) {
                            if (ciVo.lastActivityDate.after(siVo.lastActivityDate)) {
                                siVo.lastActivityDate = ciVo.lastActivityDate;
                            }
                        } else if (ciVo.lastActivityDate != null) {
                            siVo.lastActivityDate = ciVo.lastActivityDate;
                        }
                        // Pending process counts add up, so 2 from one plugin and 3 from another
                        // give 5.
                        siVo.pendingProcessCount += ciVo.pendingProcessCount;
                        sessionsMap.put(rSid, siVo);
                    }
                }
            }

        }

        // Sessions without a user name sort first.
        sessionsList.addAll(sessionsMap.values());
        // Sessions with equal user names keep the order in which the HashMap yielded them, which
        // is unspecified.
        Collections.sort(sessionsList, new SessionNameComparator());
        return sessionsList;
    }

    public void logOffSessions(List<UserSessionVO> sessionIdList) throws CIException {

        // The copy starts with every requested entry and successful log-offs are removed from it.
        // Whatever remains at the end is reported as failed, including null entries and the
        // caller's own session.
        List<UserSessionVO> localSessionsList = new ArrayList<UserSessionVO>(sessionIdList.size());
        localSessionsList.addAll(sessionIdList);

        SecurityContext sc = SecurityContextHolder.getContext();
        String currentSessionID = sc.getAuthentication().getCredentials().toString();

        for (UserSessionVO userSessionVO : sessionIdList) {

            if ((null != userSessionVO) && (!currentSessionID.equals(userSessionVO.sessionId))) {

                try {
                    List<CIPlugin> listeners = ContextHolder.getBeansForInterface("com.ralnoro.ci.services.common.plugins.CIPlugin");
                    for (CIPlugin listener: listeners) {
                        // Every plugin is told about the removal. If one throws, the plugins
                        // before it have already been told, but the entry stays in the failure
                        // list.
                        listener.sessionRemovedByAdmin(userSessionVO.sessionId);
                    }
                    // UserSessionVO does not override equals, so this removes the first entry that
                    // is this same object.
                    localSessionsList.remove(userSessionVO);
                    logger.debug("Logged off user session "+ userSessionVO.sessionId + "(" + userSessionVO.userName + ")");
                } catch (Exception e) {
                    logger.warn("Error logging off user session: " + userSessionVO.sessionId, e);
                }
            }
        }

        // One failure gives a message formatted with that user's name. Two or more give a general
        // message plus a name-sorted list, each entry built from the user name, the
        // Admin.client.txt text and the client type label.
        if ( localSessionsList.size() == 1 ) {
            throw new CIException(Messages.getMessage("Admin.failedLogoffOneUser.fmt.txt",
                localSessionsList.get(0).userName));
        } else if ( localSessionsList.size() > 1 ) {
            Collections.sort(localSessionsList, new SessionNameComparator());
            List<Object> failedUsers = new LinkedList<Object>();
            for ( UserSessionVO userSessionVO : localSessionsList ) {
                failedUsers.add(userSessionVO.userName + " (" + Messages.getMessage("Admin.client.txt") + " "
                        + userSessionVO.clientTypeLabel + ")");
            }
            throw new CIException(Messages.getMessage("Admin.failedLogoffMultiUsers.txt"), failedUsers);
        }
    }

    @Override
    public List<LockedObjectVO> getLockedObjects() throws CIException {
        // TODO should we use a set for locks to remove duplicates?
        // If so, need to override equals and hashcode in LockedObjectVO
        List<LockedObjectVO> locks = new ArrayList<LockedObjectVO>();

        // get the BC locks
        List<Lock> bcLocks = GlobalLockService.getLocksForService("BC");
        // BC locks come first in the result, followed by plugin locks in bean order. BC entries
        // get an empty business context name and a type label from BcUtil.
        if (CollectionUtil.hasEntries(bcLocks)) {
            for (Lock lock : bcLocks) {
                LockedObjectVO bcLockVO = new LockedObjectVO();
                bcLockVO.dateLocked = lock.getDateCreated();
                bcLockVO.userName = lock.getLockingUserDisplayName();
                bcLockVO.businessContextName = "";
                bcLockVO.id = lock.getLockedId();
                bcLockVO.name = lock.getDisplayName();
                bcLockVO.folder = FolderUtil.simpleFolder(lock.getFolder());
                bcLockVO.pluginId = lock.getServiceName();
                bcLockVO.typeLabel = BcUtil.getBcLabel();
                locks.add(bcLockVO);
            }

        }

        // pluginMap is static and rebuilt on every call. The warning and release methods below
        // only see plugins that returned a non-null lock list on the latest call here, shared
        // across all callers.
        pluginMap.clear();

        // Get the registered plugins from the Spring context then loop through and check for locks
        // on each of the plugins.
        List<CIPlugin> plugins = ContextHolder.getBeansForInterface("com.ralnoro.ci.services.common.plugins.CIPlugin");
        for (CIPlugin plugin : plugins) {
            try {
                // A plugin that throws here is logged and left out of pluginMap, so later warning
                // and release calls skip it.
                List<LockedObjectVO> plugInLocks = plugin.getLockedObjects();
                if (plugInLocks != null) {
                    logger.debug("Locked Objects for " + plugin +":\n" + plugInLocks);
                    String pluginName = plugin.getName();
                    pluginMap.put(plugin,pluginName);
                    for (LockedObjectVO lock: plugInLocks) {
                        // Stamping the plugin name on each of its locks lets the warning and
                        // release methods send each lock back to the plugin that reported it.
                        lock.pluginId = pluginName;
                    }
                    locks.addAll(plugInLocks);
                } else {
                    logger.warn("Plugin :" + plugin.getClass().getName() + " returned null on a requests for locks!");
                }
            } catch (Exception e) {
                logger.error(e.getMessage(),e);
            }
        }
        return locks;
    }

   @Override
    public List<String> getReleaseWarnings(List<LockedObjectVO> locks) throws CIException {
        
        // Reused for each plugin and cleared after it, so each plugin sees only locks whose
        // pluginId equals its own name, and a plugin with no matching lock is not called.
        List<LockedObjectVO> locksToCheck = new ArrayList<LockedObjectVO>();
        List<String> warnings = new ArrayList<String>();

        // have the plugin check for any warnings or errors associated with releasing locks
        for (CIPlugin plugin:pluginMap.keySet()) {
            String pluginId = pluginMap.get(plugin);

            for (LockedObjectVO lock:locks){
                if (lock.pluginId.equals(pluginId)){
                        locksToCheck.add(lock);
                }
            }
            try {
                if (locksToCheck.size() > 0) {
                   List<String> msg = plugin.getReleaseWarnings(locksToCheck);
                   if (msg != null && msg.size() > 0) { 
                       warnings.addAll(msg);
                   }
                }
            } catch (CIException e) {
                logger.debug("Unable to retrieve lock release warnings for plugin " + plugin.toString());
                logger.debug(e);
            }
            locksToCheck.clear();
        } // end of loop to iterate through plugins  
        
        return warnings;
    }
   
    public void releaseLockedObjects(List<LockedObjectVO> objectsToUnlock) throws CIException {
        List<LockedObjectVO> unlockList = new ArrayList<LockedObjectVO>();
        List<Object> problems = new ArrayList<Object>();
        
        // if there is no list of locks to unlock then there is nothing to do
        if (!CollectionUtil.hasEntries(objectsToUnlock)) {
            return;
        }

        // Every requested object is passed to the BC lock service's unlock with type Group,
        // whichever plugin it came from, before any plugin is called.
        LockService<?> ls = GlobalLockService.getLockService("BC");
        for(LockedObjectVO loVo:objectsToUnlock) {
            ls.unlock("Group", loVo.id);           
        }
        
        // have the plugin unlock the locks it knows about
        for (CIPlugin plugin:pluginMap.keySet()) {
            String pluginId = pluginMap.get(plugin);

            for (LockedObjectVO lock:objectsToUnlock){
                if (lock.pluginId.equals(pluginId)){
                    unlockList.add(lock);
                }
            }

            // A CIException from one plugin is recorded and the loop moves on to the next plugin;
            // the exception's problem list, if any, joins the combined problems.
            try {
                if (unlockList.size() > 0) {
                   plugin.releaseLockedObjects(unlockList);
                }
            } catch (CIException e) {
                logger.debug("Unable to release locks for plugin " + plugin.toString());
                logger.debug(e);
                // add the lock not released problems from the plugin to the overall list of problems
                if (e.getProblems() != null) {
                problems.addAll(e.getProblems());
                }
            }
            unlockList.clear();
        } // end of loop to iterate through plugins    

        // One problem is formatted into the message, and two or more give a general message with
        // the full problem list. With no problems the method returns normally.
        if ( problems.size() == 1 ) {
            throw new CIException(Messages.getMessage("Admin.lockNotReleased.fmt.txt", problems.get(0)));
        } else if ( problems.size() > 1 ) {
            throw new CIException(Messages.getMessage("Admin.multipleLockNotReleased.txt"), problems);
        }
    }

    /*
     * Updates the environment variables from the given prompt loader.
     *
     */
    public void updateEnvironmentVariables(String promptLoaderId) throws CIException{
        // A new service object is created on each call, so nothing is kept between calls.
        new EnvironmentDataServiceImpl().updateEnvironmentDataFromPrompts(promptLoaderId);
    }

    /*
     * Gets the environment variables for the shell.
     *
     */
    public String getEnvironmentVariables() throws CIException {
        return new EnvironmentDataServiceImpl().getEnvironmentPrompts();
    }



    /**
     * Set an appConfig in the flex session.
     */
    public void setAppConfig(String appConfig) throws CIException {
        // Overwrites any earlier value under this key in the current Flex session.
        FlexContext.getFlexSession().setAttribute("sas_ci_app_config", appConfig);
        logger.debug("Set FlexSession appConfig = " + appConfig);
    }

    /**
     * Compares the names of two sessions.
     */
    private class SessionNameComparator implements Comparator<UserSessionVO> {
        public int compare(UserSessionVO u1, UserSessionVO u2) {
            // Null user names sort first and the rest compare by String natural order, which is
            // case-sensitive, so "Zoe" sorts before "adam" because uppercase letters have lower
            // code points.
            return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(u1.userName, u2.userName);
        }
    }

    /**
     * Setter method to initialize the authentication service.
     *
     * @param authenticationService The authentication service instance
     */
    public void setAuthenticationService(
            AuthenticationServiceInterface authenticationService) {

        this.authenticationService = authenticationService;
    }

    /**
     * Gets the session for the Platform back end code
     *
     * @return
     * @throws CIException
     */
    private List<SessionData> getPlatformUserSessions() throws CIException {
        try {
            // A CIException is rethrown as is, and any other exception is wrapped in a new
            // CIException, so callers only have to handle one exception type.
            return CollectionUtil.nonNullList(SessionCacheAdmin.getAllSharedSessionData());
        } catch (CIException e) {
            throw e;
        } catch (Exception e) {
            throw new CIException(e);
        }
    }

}
