package com.ralnoro.ci.services.common.plugins;

import com.ralnoro.ci.services.common.admin.LockedObjectVO;
import com.ralnoro.ci.services.common.admin.UserSessionVO;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.services.user.UserContextInterface;

import java.util.List;
import java.util.Map;

/**
 * CIPlugin is the interface Service uses to talk to plugins,
 * and the interface that plugins themselves must implement. This
 * interface thus declares the methods needed to process client and
 * server commands.
 */
public interface CIPlugin
{
   /**
    * Given a (List of) (Target&lt;Operations&gt;) find the target and execute the operations in a
    * sequential fashion. Any errors are noted in the command that is returned. the caller
    * may choose to abort on encountering an error.
    *
    * @param cmd
    * @return the list of eventual results after resolving all of the operations in all
    * of the targets.
    */
   Command processCommand (Command cmd);

   /**
    * Returns the name of the plugin.
    * @return
    */
   String getName();

   /**
    * Return a list of capabilities of the plugin.
    */
   @Deprecated
   List<String> getCapabilities(UserContextInterface user);

   /**
    * Replaces the user-specific variant, which is deprecated.
    */
   List<String> getCapabilities();

   /**
    * Return String containing plugin about information.
    * @return
    */
   String getAboutInfo();

   /**
    * Configure the Plugin once the Business Context has been selected.
    *
    * @param localSessId
    * @param bcr
    * @param vo
    */
   void businessContextSelected(String localSessId, BusinessContextRecord bcr, BusinessContextVO vo);

   /**
    * Informs the plugin that a CI Session was created.
    *
    */
   void sessionCreated();

   /**
    * Informs the plugin that a CI Session was destroyed.
    *
    */
   void sessionDestroyed();

   /**
    * Called when a CI Session is removed (terminated) by an admin.
    * 
    * <p>
    * Note that this is *not* necessarily called within the context of the sesion
    * for which the plugin is being notified.  Plugins will need to verify that the
    * provided session share key identifies one of its sessions, and take any action
    * necessary if that plugin owned the session.
    *
    * @param sharedKey
    */
   void sessionRemovedByAdmin(String sharedKey);
	
	/**
	 * Return List of all ObjectLocks registered by the plugin.
	 * @return
	 */
	List<LockedObjectVO> getLockedObjects() throws CIException;
	
	/**
	 * Release specified ObjectLocks.
	 * 
	 * @param objs
	 * 
	 * @throws CIException
	 */
	void releaseLockedObjects(List<LockedObjectVO> objs) throws CIException;

	/**
	 * Return warnings if attempting to release specified ObjectLocks.
	 * 
	 * @param objs
	 * 
	 * @throws CIException
	 */
	List<String> getReleaseWarnings(List<LockedObjectVO> objs) throws CIException;

	/**
	 * Return Map specified CI UserSessions for plugin.  If users is null
	 * then all CI user sessions should be returned.  Otherwise, only get information
	 * for the specified users.  Return them as a Map<Share Key, UserSessionVO>.
	 * 
	 * @param users	List of all users for which information is needed.
	 * @return
	 */
	Map<String, UserSessionVO> getAllUserSessions(List<String> users) throws CIException;	
}
