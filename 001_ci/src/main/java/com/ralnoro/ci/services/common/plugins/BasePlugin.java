/*
 * Gives plugins a base class. Command processing and component registration come from
 * CommandProcessorImpl, and every other CIPlugin call is answered with an empty result or a no-op,
 * so subclasses override only what they need. The one method with logic runs sessionDestroyed
 * under the security context of a session that an admin removed.
 */
package com.ralnoro.ci.services.common.plugins;

import com.ralnoro.ci.services.common.admin.LockedObjectVO;
import com.ralnoro.ci.services.common.admin.UserSessionVO;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.session.SessionCacheAdmin;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Serves as the base class for plugin classes.
 *
 */
public abstract class BasePlugin extends CommandProcessorImpl implements CIPlugin {

   /**
    * Default ctor.
    */
   public BasePlugin() {
      // With one null argument this resolves to the varargs constructor with a null name and no
      // components, so the plugin is named after its class's simple name and a warning is logged.
      super(null);
   }

   /**
    * Ctor that takes only a plugin name.
    * @param pluginName name of the plugin
    */
   public BasePlugin(String pluginName) {
      // Passes a null array rather than an empty one; the superclass checks for null and then
      // registers nothing.
      this(pluginName, (Component[])null);
   }

   /**
    * Ctor that takes a plugin name and components.
    * @param pluginName name of the plugin
    * @param components the components that should be registered with this plugin
    */
   public BasePlugin(String pluginName, Component... components) {
      // Each non-null component is stored under its name, so a later component with a repeated
      // name replaces an earlier one.
      super(pluginName, components);
   }

   /* (non-Javadoc)
    * @see com.ralnoro.ci.services.common.plugins.CIPlugin#getCapabilities(com.ralnoro.services.user.UserContextInterface)
    */
   @Override
   public List<String> getCapabilities(UserContextInterface user) {
      return Collections.emptyList();
   }

   @Override
   public List<String> getCapabilities() {
      return Collections.emptyList();
   }

   @Override
   public String getAboutInfo() {
      return "";
   }

   @Override
   public void businessContextSelected(String localSessId, BusinessContextRecord bcr, BusinessContextVO vo) {
   }

   @Override
   public void sessionCreated() {
   }

   @Override
   public void sessionDestroyed() {
   }

   /*
    * (non-Javadoc)
    * @see com.ralnoro.ci.services.common.plugins.CIPlugin#sessionRemovedByAdmin(java.lang.String)
    */
   @Override
   public void sessionRemovedByAdmin(String sharedKey) {
      // Saves the caller's context and swaps in the one cached for sharedKey, so sessionDestroyed
      // sees that session's user. The original context is put back in finally, even if
      // sessionDestroyed throws. An unknown key leaves the context untouched and calls nothing.
      SecurityContext oldSecurityContext = SecurityContextHolder.getContext();
      SecurityContext sc = SessionCacheAdmin.getSecurityContext(sharedKey);
      if (null != sc) {
         try {
            SecurityContextHolder.setContext(sc);
            sessionDestroyed();
         } finally {
            if (null == oldSecurityContext) {
               SecurityContextHolder.clearContext();
            } else {
               SecurityContextHolder.setContext(oldSecurityContext);
            }
         }
      }
   }

	@Override
	public List<LockedObjectVO> getLockedObjects() throws CIException {
		return Collections.emptyList();
	}

	@Override
	public void releaseLockedObjects(List<LockedObjectVO> objs) throws CIException {		
	}

	@Override
	public List<String> getReleaseWarnings(List<LockedObjectVO> objs) throws CIException {
		return Collections.emptyList();
	}

	@Override
	public Map<String, UserSessionVO> getAllUserSessions(List<String> sessKeys) throws CIException {
		return Collections.emptyMap();
	}
}
