/*
 * Drives AdminProxyImpl as an administrator over three things: the sessions that the registered
 * plug-ins report, the locks that business contexts hold, and the environment data edited through
 * its prompt form. Seed.start signs in once, and the resulting security and service contexts are
 * kept in statics. After any step that switches identity, signIn restores both before the next
 * admin call. sessionStarts imitates the web tier: it first obtains the ServiceContext for the
 * current authentication, then tells each CIPlugin bean that a session was created. That call is
 * where the plug-ins record the session that the admin proxy later lists.
 */
package com.ralnoro.ci.services.common.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.bctx.Seed;
import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.bctx.BusinessContextProxyImpl;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.environment.EnvironmentConst;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.environment.EnvironmentDataServiceImpl;
import com.ralnoro.ci.services.common.log.ServiceLogger;
import com.ralnoro.ci.services.common.plugins.CIPlugin;
import com.ralnoro.ci.services.common.services.GlobalLockService;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroup;
import com.ralnoro.svcs.form.PromptLoader;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Administration of the common services: user sessions as the plug-ins report them, locked
 * objects, and the environment data with its prompts.
 */
class AdministrationTest {
    /**
     * The administrator's security context as Seed.start left it; it is restored together with
     * adminContext wherever the test switches users.
     */
    private static SecurityContext admin;
    private static ServiceContext adminContext;
    private final AdminProxyImpl proxy = new AdminProxyImpl();

    @BeforeAll
    static void start() throws Exception {
        adminContext = Seed.start();
        assertNotNull(adminContext);
        admin = SecurityContextHolder.getContext();
    }

    private static void signIn(SecurityContext context, ServiceContext service) {
        SecurityContextHolder.setContext(context);
        // With null as the service context, the next ServiceContext.get works from the security
        // context just set, which the other-session and ghost steps rely on.
        ServiceContext.set(service);
    }

    /** A user's session starts the way the web tier starts it: every plug-in is told. */
    private static void sessionStarts() throws Exception {
        // Called first so that the context exists before the plug-ins ask it for the shared key
        // and the user.
        ServiceContext.get();
        for (CIPlugin plugin : ContextHolder.getBeansForInterface(CIPlugin.class)) {
            plugin.sessionCreated();
        }
    }

    @Test
    void sessionsAreListedAndOneIsLoggedOffThenALockIsReleased() throws Exception {
        // The first session is the administrator's own; the second is webanalyst under the key
        // other session.
        sessionStarts();
        SecurityContext other = new SecurityContextImpl(new TestingAuthenticationToken("webanalyst", "other session"));
        signIn(other, null);
        sessionStarts();
        signIn(admin, adminContext);

        List<UserSessionVO> sessions = proxy.getUserSessions();
        assertEquals(2, sessions.size());
        // The list order is not relied on; the entry flagged currentSession is the
        // administrator's.
        UserSessionVO mine = sessions.get(0).currentSession ? sessions.get(0) : sessions.get(1);
        UserSessionVO theirs = mine == sessions.get(0) ? sessions.get(1) : sessions.get(0);
        assertEquals("other session", theirs.sessionId);
        // Each plug-in reports one pending process for the session and the proxy sums them, so
        // five plug-ins times 1 gives 5.
        assertEquals(5, theirs.pendingProcessCount, "one pending process per plug-in, summed");
        proxy.logOffSessions(List.of(theirs));
        // the log-off ran the plug-ins in the other session; the administrator carries on in his
        signIn(admin, adminContext);
        sessions = proxy.getUserSessions();
        // Only the administrator's session is left, because the plug-ins dropped the other one
        // when told it ended.
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0).currentSession);

        // a session whose user is no longer known cannot be told it ends: its log-off is reported
        signIn(new SecurityContextImpl(new TestingAuthenticationToken("nobody", "ghost session")), null);
        // No service context can be built for the unknown user nobody, so get throws.
        assertThrows(Exception.class, ServiceContext::get);
        signIn(admin, adminContext);
        UserSessionVO ghost = new UserSessionVO();
        ghost.sessionId = "ghost session";
        ghost.userName = "nobody";
        CIException failed = assertThrows(CIException.class, () -> proxy.logOffSessions(List.of(ghost)));
        // The message is the user name followed by could not be logged off.
        assertEquals("nobody could not be logged off.", failed.getMessage());
        // Restored so that the business context calls below run as the administrator.
        signIn(admin, adminContext);

        BusinessContextProxyImpl contexts = new BusinessContextProxyImpl();
        BusinessContextVO bc = contexts.createBusinessContext();
        bc.setName("Retail");
        bc.setRootDataFolderPath("/Shared Data/Retail");
        contexts.saveBusinessContext(bc);
        // Loading with false, which means for edit, takes the lock that is listed next; a
        // read-only load takes none.
        contexts.loadBusinessContext(bc.getId(), false);
        List<LockedObjectVO> locks = proxy.getLockedObjects();
        assertEquals(1, locks.size());
        assertEquals("Retail", locks.get(0).name);
        // The lock is listed under the business context's name and the BC plug-in id.
        assertEquals("BC", locks.get(0).pluginId);
        // Releasing through the proxy removes the lock, so getLock then returns null.
        proxy.releaseLockedObjects(locks);
        assertNull(GlobalLockService.getLock(bc.getId()));
    }

    private static PromptDefinitionInterface prompt(PromptValuesInterface pvi, String name) {
        // Searches getPromptDefinitions(true) by prompt name and returns null when no definition
        // matches.
        for (PromptDefinitionInterface def : ((PromptGroup) pvi.getPromptGroup()).getPromptDefinitions(true)) {
            if (name.equals(def.getPromptName())) {
                return def;
            }
        }
        return null;
    }

    @Test
    void environmentPromptsApplyTheRowLimitAndTheTraceLevel() throws Exception {
        EnvironmentDataServiceImpl environment = new EnvironmentDataServiceImpl();
        // Builds the prompt form and returns the id under which PromptLoader stores it.
        String id = environment.getEnvironmentPrompts();
        PromptValuesInterface pvi = PromptLoader.getPromptStorage(id).promptValues;
        PromptDefinitionInterface rows = prompt(pvi, EnvironmentConst.ENV_KEY.REPORT_ROW);
        // Before any edit, the row limit's default is 5000.
        assertEquals(5000, rows.getDefaultValue());
        assertNotNull(prompt(pvi, EnvironmentConst.ENV_KEY.DEBUG_LEVEL));

        // The row limit is set as the double 250.0, while the reloaded default is later compared
        // with the integer 250.
        pvi.setPromptValue(rows, 250.0);
        pvi.setPromptValue(prompt(pvi, EnvironmentConst.ENV_KEY.DEBUG_LEVEL), "CI_customTraceMedium");
        // Applying the prompts also updates the running logger: the trace choice
        // CI_customTraceMedium gives level 7.
        environment.updateEnvironmentDataFromPrompts(id);
        assertEquals(7, ServiceLogger.instance().getTraceLevel());

        // A fresh service reads 7 back from the stored environment data, so the update was saved
        // and not only applied to the logger.
        assertEquals(7, new EnvironmentDataServiceImpl().loadEnvironmentData().getEnvironmentProperties()
                .get(EnvironmentConst.ENV_KEY.DEBUG_LEVEL));
        PromptValuesInterface reloaded = PromptLoader.getPromptStorage(new EnvironmentDataServiceImpl().getEnvironmentPrompts()).promptValues;
        // A newly built prompt form takes the saved 250 as its default, in place of 5000.
        assertEquals(250, prompt(reloaded, EnvironmentConst.ENV_KEY.REPORT_ROW).getDefaultValue());
    }
}
