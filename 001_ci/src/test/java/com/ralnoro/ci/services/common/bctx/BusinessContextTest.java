/*
 * Runs business contexts through BusinessContextProxyImpl in a fixed order. The @Order numbers
 * matter: retail and banking are static ids set by earlier tests and read by later ones, and the
 * lock and delete tests depend on the state the copy test leaves behind. Seed.start signs in once,
 * and the test that switches to a second session restores both the saved security context and the
 * saved service context afterwards. Results are checked in four places: the metadata searched
 * through OmrSearch, the metadata.xml and DAV files under target/ci/bctx, GlobalLockService, and
 * the calls a plug-in records. The event wrapper test has no @Order and uses no shared state.
 */
package com.ralnoro.ci.services.common.bctx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.bctx.adapter.BusinessContextDOConverter;
import com.ralnoro.ci.services.common.config.ConfigurationService;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.persistence.entity.BusinessContextRecord;
import com.ralnoro.ci.services.common.persistence.repository.BusinessContextPathAnalyzer;
import com.ralnoro.ci.services.common.persistence.repository.FolderUtil;
import com.ralnoro.ci.services.common.persistence.search.OmrSearch;
import com.ralnoro.ci.services.common.services.GlobalLockService;
import com.ralnoro.ci.services.common.services.Lock;
import com.ralnoro.analytics.crm.bctx.client.BusinessContextDO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Business contexts through the facade a client calls, over the metadata repository and WebDAV
 * stand-ins, for the user BootStrap signs in, with plug-ins of licensed and unlicensed products.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BusinessContextTest {
    /**
     * The security context Seed.start leaves in place; it is restored after the second-session
     * steps.
     */
    private static SecurityContext signedIn;
    private static ServiceContext user;
    /**
     * The id of Retail, set by test 1 and used by every later ordered test.
     */
    private static String retail;
    /**
     * The id of the copy first saved as Banking, set in test 2 and deleted in test 4.
     */
    private static String banking;
    private final BusinessContextProxyImpl proxy = new BusinessContextProxyImpl();

    @BeforeAll
    static void start() throws Exception {
        user = Seed.start();
        assertNotNull(user);
        signedIn = SecurityContextHolder.getContext();
    }

    private static void signIn(SecurityContext context) {
        SecurityContextHolder.setContext(context);
    }

    private static List<String> names(List<BusinessContextConciseVO> list) {
        List<String> names = new ArrayList<>();
        for (BusinessContextConciseVO vo : list) {
            names.add(vo.getName());
        }
        return names;
    }

    private static int groupsNamed(String name) {
        // Counts the Group objects of type CIBusinessContextRecord with that Name, which is 1
        // after a save and 0 after a delete.
        return new OmrSearch("Group", "CIBusinessContextRecord").equals("Name", name).execute().size();
    }

    @Test
    void eventWrappersOfOneNoteTypeAndTypeAreOneInASet() {
        Set<CINotificationEventVOWrapper> events = new HashSet<>();
        // Two events that differ only in their label.
        for (String label : new String[] { "Saved", "Saved again" }) {
            CINotificationEventVO event = new CINotificationEventVO();
            event.noteType = "email";
            event.type = "save";
            event.label = label;
            events.add(new CINotificationEventVOWrapper(event));
        }
        // The wrapper's equality does not look at the label, so both collapse into one set entry.
        assertEquals(1, events.size());
    }

    @Test
    @Order(1)
    void createSaveListAndLoad() throws Exception {
        BusinessContextVO bc = proxy.createBusinessContext();
        // A new context carries a default name beginning with Business Context until it is
        // renamed.
        assertTrue(bc.getName().startsWith("Business Context"), bc.getName());
        bc.setName("Retail");
        bc.setRootDataFolderPath("/Shared Data/Retail");
        proxy.saveBusinessContext(bc);
        retail = bc.getId();

        assertEquals(1, groupsNamed("Retail"));
        String saved = Files.readString(new File("target/ci/bctx/metadata.xml").toPath());
        // The properties are stored under the id followed by :PropertyStorage.
        assertTrue(saved.contains("name=\"" + retail + ":PropertyStorage\""), saved);
        assertTrue(saved.contains("S6:name=Retail S19:rootDataFolderPath=/Shared Data/Retail"), saved);
        // A file named by the id sits in the DAV folder that FolderUtil builds from Decision
        // Manager and the id.
        assertTrue(new File("target/ci/bctx/dav/" + FolderUtil.transformToPath("Decision Manager", retail) + retail).isFile());
        assertTrue(names(proxy.getAllConcise()).contains("Retail"));
        assertTrue(names(proxy.getManagedConcise()).contains("Retail"));

        // A read-only load takes no lock.
        BusinessContextVO readOnly = proxy.loadBusinessContext(retail, true);
        assertEquals("Retail", readOnly.getName());
        assertEquals("/Shared Data/Retail", readOnly.getRootDataFolderPath());
        assertNull(GlobalLockService.getLock(retail));
        proxy.loadBusinessContext(retail, false);
        // A load for edit locks the context under this session's id; releasing it removes the
        // lock.
        assertEquals(ServiceContext.get().getSessionId(), GlobalLockService.getLock(retail).getLockOwner());
        proxy.releaseBusinessContext(retail);
        assertNull(GlobalLockService.getLock(retail));
    }

    @Test
    @Order(2)
    void copyRenameValidateAndSelect() throws Exception {
        // The copy gets a new id and no root folder, so it fails validation until one is set.
        BusinessContextVO copy = proxy.copyBusinessContext(retail);
        assertNotEquals(retail, copy.getId());
        assertNull(copy.getRootDataFolderPath());
        CIException noFolder = assertThrows(CIException.class, () -> proxy.validateBusinessContext(copy));
        assertTrue(noFolder.getMessage().contains("is not in a valid state"), noFolder.getMessage());

        copy.setRootDataFolderPath("/Shared Data/Banking");
        // The same name in another folder is refused, and the message gives both folders without
        // their leading slash.
        CIException sameName = assertThrows(CIException.class, () -> proxy.saveBusinessContext(copy));
        assertEquals("The business context Retail in the folder Shared Data/Banking has the name of the business"
                + " context in the folder Shared Data/Retail.", sameName.getMessage());

        copy.setName("Banking");
        proxy.saveBusinessContext(copy);
        banking = copy.getId();
        // Renaming to a name already in use fails, while a new name succeeds and changes the
        // group's Name in the metadata.
        CIException duplicate = assertThrows(CIException.class, () -> proxy.renameBusinessContext(banking, "Retail"));
        assertEquals("The name Retail is already used.", duplicate.getMessage());
        proxy.renameBusinessContext(banking, "Banking Europe");
        assertEquals(1, groupsNamed("Banking Europe"));

        assertEquals("Retail", proxy.setCurrentBusinessContext(retail).getName());
        assertEquals("Retail", proxy.getCurrentBusinessContext().getName());
        // Making Retail current also stores its id in the session, where BcUtil reads it.
        assertEquals(retail, BcUtil.getSessionBcUid());
    }

    @Test
    @Order(3)
    void aLoadForEditLocksUntilItsSessionReleases() throws Exception {
        String owner = ServiceContext.get().getSessionId();
        proxy.loadBusinessContext(banking, false);

        // The same user under a different shared key, and therefore a different session id.
        signIn(new SecurityContextImpl(new TestingAuthenticationToken("webanalyst", "second session")));
        try {
            assertNotEquals(owner, ServiceContext.get().getSessionId());
            CIException locked = assertThrows(CIException.class, () -> proxy.loadBusinessContext(banking, false));
            assertEquals("The object is locked by webanalyst.", locked.getMessage());
            assertThrows(CIException.class, () -> proxy.deleteBusinessContext(banking));
            // A release from a session that does not own the lock leaves it with its owner.
            proxy.releaseBusinessContext(banking);
            assertEquals(owner, GlobalLockService.getLock(banking).getLockOwner());
        } finally {
            signIn(signedIn);
            // The saved service context is put back, because get under the second key had returned
            // another one.
            ServiceContext.set(user);
        }
        // Exactly one BC lock exists, the one on banking, until its owner releases it.
        List<Lock> locks = GlobalLockService.getLocksForService("BC");
        assertEquals(1, locks.size());
        assertEquals(banking, locks.get(0).getLockedId());
        proxy.releaseBusinessContext(banking);
        assertNull(GlobalLockService.getLock(banking));
        assertTrue(GlobalLockService.getLocksForService("BC").isEmpty());
    }

    @Test
    @Order(4)
    void deleteIsRefusedForTheCurrentOneAndRemovesTheRest() throws Exception {
        // Retail has been current since test 2, so the delete is refused with a message naming it.
        CIException current = assertThrows(CIException.class, () -> proxy.deleteBusinessContext(retail));
        assertTrue(current.getMessage().contains("Retail"), current.getMessage());

        File copy = new File("target/ci/bctx/dav/" + FolderUtil.transformToPath("Decision Manager", banking) + banking);
        assertTrue(copy.isFile());
        // The delete removes the metadata group, the PropertyStorage entry and the DAV file,
        // leaving only Retail in the list.
        proxy.deleteBusinessContext(banking);
        assertEquals(0, groupsNamed("Banking Europe"));
        assertFalse(Files.readString(new File("target/ci/bctx/metadata.xml").toPath()).contains(banking + ":PropertyStorage"));
        assertFalse(copy.exists());
        assertEquals(List.of("Retail"), names(proxy.getAllConcise()));
    }

    @Test
    @Order(5)
    void theLicenceProcessRefusesEveryProductSoTheirPluginsAreSkipped() throws Exception {
        // Every product asked about comes back false.
        Map<String, Boolean> licences = new ConfigurationService().checkProductLicenses(ServiceContext.get().getUserContext(),
                "SAS Marketing Automation", "PRODNUM533", "PRODNUM152", "PRODNUM168");
        assertEquals(Map.of("SAS Marketing Automation", false, "PRODNUM533", false, "PRODNUM152", false, "PRODNUM168", false),
                licences);
        // CALLS is static and shared by all plug-ins, so it is cleared before the calls are
        // counted.
        RecordingPlugin.CALLS.clear();
        proxy.createBusinessContext();
        // Only the DFLT and WA plug-ins run on create, in that order; the plug-ins of the refused
        // products are skipped.
        assertEquals(List.of("DFLT create", "WA create"), RecordingPlugin.CALLS);
    }

    @Test
    @Order(6)
    void aPluginsDataObjectConvertsBothWays() throws Exception {
        BusinessContextDO bcdo = new BusinessContextDO();
        bcdo.setId("BCDO0000000000001");
        bcdo.setName("Retail");
        bcdo.setDescription("Stores and web shop");
        bcdo.setRootDataFolderPath("/Shared Data/Retail");
        BusinessContextRecord record = BusinessContextDOConverter.createBusinessContextRecord(bcdo);
        // The record stores the values under the keys uid, desc and name.
        assertEquals("BCDO0000000000001", record.getProperty("uid"));
        assertEquals("Stores and web shop", record.getProperty("desc"));
        assertEquals("Retail", record.getProperty("name"));

        BusinessContextDO back = (BusinessContextDO) BusinessContextDOConverter.create(record, BusinessContextDO.class);
        assertEquals("BCDO0000000000001", back.getId());
        assertEquals("Stores and web shop", back.getDescription());
        // Converting back turns the forward slashes of the folder path into backslashes.
        assertEquals("\\Shared Data\\Retail", back.getRootDataFolderPath());
        // An argument that is not a data object makes the converter throw.
        assertThrows(Exception.class, () -> BusinessContextDOConverter.createBusinessContextRecord("not a data object"));
    }

    @Test
    @Order(7)
    void theFolderOfANewContextMayNotConflictWithAnother() {
        BusinessContextPathAnalyzer analyzer = new BusinessContextPathAnalyzer();
        // validate returns null when the new folder and name do not conflict with Retail.
        // Otherwise it returns an error whose code differs by case: another name in the same
        // folder, the same name in another letter case, a folder under another context's folder,
        // or a folder above it.
        assertNull(analyzer.validate("Retail", "/Shared Data/Retail"));
        assertNull(analyzer.validate("Banking", "/Shared Data/Banking"));
        assertEquals("PE-00000033", analyzer.validate("Archive", "/Shared Data/Archive").code);
        assertEquals("PE-0000002c", analyzer.validate("Shops", "/Shared Data/Retail").code);
        assertEquals("PE-0000002e", analyzer.validate("retail", "/Shared Data/Banking").code);
        assertEquals("PE-0000002d", analyzer.validate("Stores", "/Shared Data/Retail/Stores").code);
        assertEquals("PE-0000002f", analyzer.validate("Everything", "/Shared Data").code);
    }
}
