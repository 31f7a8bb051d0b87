/*
 * Starts the seeded services once for the class and checks what the signed-in webanalyst may do
 * through the permissions bean and the authorization service. One test reads capabilities and
 * access-control subjects, one creates and saves a business context and round-trips its access
 * controls, and one checks the group nesting IdentityMap reads. The last works a PermissionSet on
 * its own. The first three rely on the shared start and on the seed's users and groups; the last
 * uses neither.
 */
package com.ralnoro.ci.services.common.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.bctx.Seed;
import com.ralnoro.ci.services.common.bctx.BusinessContextProxyImpl;
import com.ralnoro.ci.services.common.bctx.BusinessContextVO;
import com.ralnoro.ci.services.common.bctx.BcUtil;
import com.ralnoro.ci.services.common.services.AuthorizationServiceImpl;
import com.ralnoro.ci.services.common.util.ContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The signed-in user's capabilities and the access controls of business contexts.
 */
class PermissionsTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once before all tests, so they share one started context; a null result means the
        // start failed.
        assertNotNull(Seed.start());
    }

    @Test
    void aUserOfTheRoleGetsThePluginsCapabilitiesButNoUnlicensedAction() throws Exception {
        PermissionsInterface permissions = (PermissionsInterface) ContextHolder.getBeanForInterface(PermissionsInterface.class);
        // The list is compared in order, so a change in the seed's plug-ins or their order changes
        // the expected value.
        assertEquals(List.of("MA Use", "MO Use", "SDM Use", "DFLT Use", "WA Use"), permissions.getCapabilities());
        // An application name with no capabilities gives an empty list, not null or an exception.
        assertTrue(permissions.getCapabilitiesByAppName("Decision Manager Common Studio 6.2").isEmpty());

        List<String> subjects = new ArrayList<>();
        // Subjects come back as plain objects and are cast to read their id field.
        for (Object subject : permissions.getAccessControlSubjects()) {
            subjects.add(((BaseAccessControlSubjectVO) subject).id);
        }
        // containsAll is used because the seed may list more users and groups than these two.
        assertTrue(subjects.containsAll(List.of("webanalyst", "Decision Managers")), subjects.toString());
    }

    @Test
    void accessControlsSetOnABusinessContextReadBack() throws Exception {
        // The context is saved before any access control is set, so its id already leads to stored
        // metadata.
        BusinessContextProxyImpl contexts = new BusinessContextProxyImpl();
        BusinessContextVO bc = contexts.createBusinessContext();
        bc.setName("Retail");
        bc.setRootDataFolderPath("/Shared Data/Retail");
        contexts.saveBusinessContext(bc);

        AuthorizationServiceImpl authorization = new AuthorizationServiceImpl();
        AccessControlVO group = new AccessControlVO();
        group.subjectId = "Decision Managers";
        group.subjectType = "AccessControlSubjectTypes.GROUP";
        group.permissionId = "Permission.VIEW";
        // The existing controls are read and copied before the group is added, so the list passed
        // to setAccessControls still holds the webanalyst entry that the last check expects.
        List<AccessControlVO> controls = new ArrayList<>(authorization.getAccessControls(BcUtil.getBcMetadata(bc.getId())));
        controls.add(group);
        authorization.setAccessControls(BcUtil.getBcMetadata(bc.getId()), controls);

        List<String> read = new ArrayList<>();
        for (AccessControlVO control : authorization.getAccessControls(BcUtil.getBcMetadata(bc.getId()))) {
            read.add(control.subjectId + " " + control.permissionId);
        }
        assertTrue(read.contains("Decision Managers Permission.VIEW"), read.toString());
        assertTrue(read.contains("webanalyst Permission.EDIT"), read.toString());
    }

    @Test
    void theIdentityMapFollowsGroupsWithinGroups() throws Exception {
        IdentityMap identities = new IdentityMap();
        assertTrue(identities.isUser("webanalyst"));
        assertTrue(identities.isGroup("Retail Analysts"));
        // Decision Managers holds Retail Analysts, which holds webanalyst; the child map lists
        // direct members only, so webanalyst does not appear under Decision Managers.
        assertEquals(Set.of("Retail Analysts"), identities.getChildMap().get("Decision Managers"));
        assertEquals(Set.of("webanalyst"), identities.getChildMap().get("Retail Analysts"));
    }

    @Test
    void aPermissionReplacesItsOppositeAndRoleSetsReplaceTheRest() {
        // Needs no started services: the set is built and changed entirely in memory.
        PermissionSet set = new PermissionSet("webanalyst", "Web Analyst", false);
        set.setEditorPermissions();
        assertTrue(set.hasPermission(Permission.Type.DenyWrite));
        // The combined set brings Write, which takes the place of the DenyWrite set just before.
        set.setUserAndEditorPermissions();
        assertTrue(set.isEditor());
        assertTrue(set.hasPermission(Permission.Type.Write));
        assertFalse(set.hasPermission(Permission.Type.DenyWrite));
        // Viewer permissions replace the editor ones rather than adding to them, so the set stops
        // being an editor.
        set.setViewerPermissions();
        assertTrue(set.isViewer());
        assertFalse(set.isEditor());
        // Removing Read alone is enough to end viewer status.
        set.removePermission(Permission.Type.Read);
        assertFalse(set.isViewer());
    }
}
