/*
 * Checks the standalone start of the common services in three ways: it runs BootStrap's main in a
 * child JVM and reads what that prints, it inspects the ServiceContext that BootStrap.init
 * returns, and it calls SessionDao directly on session records. The @BeforeAll start runs once
 * before every test, so the record and context tests run with the services already up. Each record
 * test first deletes its own session ids, so the counts it checks do not depend on rows left by an
 * earlier run. signIn installs a testing authentication whose credentials become the shared key,
 * and signOut clears it after each test.
 */
package com.ralnoro.ci.services.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.datasource.dao.session.SessionDao;
import com.ralnoro.ci.services.common.datasource.dao.session.SessionRecord;
import com.ralnoro.ci.services.common.session.SessionCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * The standalone start of the common services, and what it joins: the session records in the
 * services' database and the per-user service contexts.
 */
class BootStrapTest {
    /**
     * The Spring configuration used both by the start that runs once and by the failing init call
     * in the first test.
     */
    private static final String SPRING = "classpath:spring-config/ci-services-bootstrap-context.xml";
    /**
     * Kept static so the first test can inspect the context that init returned.
     */
    private static ServiceContext started;

    @BeforeAll
    static void start() {
        started = BootStrap.init(SPRING, "classpath:env.properties");
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void mainPrintsTheDataSourceAndTheServicesThenEnds() throws Exception {
        // Runs main in a fresh JVM on this test's classpath, so what it prints comes from a start
        // separate from start(). Standard error is merged into the output so that failures show in
        // the captured text.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), BootStrap.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // The whole stream is read before waiting, so a full pipe buffer cannot stall the
            // child while waitFor blocks.
            in.transferTo(out);
        }
        // The wait is bounded at 60 seconds; a false result fails the test instead of hanging the
        // build.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String printed = out.toString(StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a non-zero exit shows what the child
        // wrote.
        assertEquals(0, process.exitValue(), printed);
        assertTrue(printed.contains("DataSource = ds0: url=jdbc:h2:./target/ci/services"), printed);
        assertTrue(printed.contains("Discovered LOCAL Service :UserService{metadata server localhost}"), printed);
        assertTrue(printed.contains("CIPromptLoader = http://localhost:8080/ci/remote/CIPromptLoader"), printed);

        assertNotNull(started);
        assertEquals("webanalyst", started.getUserContext().getName());
        List<Object> local = new ArrayList<>();
        // getLocalServices yields an Iterator, so it is copied into a list to allow contains.
        for (Iterator<?> it = started.getDiscoveryService().getLocalServices(); it.hasNext();) {
            local.add(it.next());
        }
        assertTrue(local.contains(started.getSessionService()));
        // A properties resource that does not exist makes init return null rather than throw.
        assertNull(BootStrap.init(SPRING, "classpath:no-such.properties"));
    }

    @Test
    void sessionRecordsAreFoundAndDeletedBySessionAndName() throws Exception {
        SessionDao dao = new SessionDao();
        dao.deleteSessionRecords("S1");
        dao.deleteSessionRecords("S2");
        // The apostrophe in the object name checks that lookup and delete by name treat the quote
        // as data.
        dao.create(new SessionRecord("S1", "report O'Brien", new byte[] { 1 }, new Date()));
        dao.create(new SessionRecord("S1", "report totals", new byte[] { 2 }, new Date()));
        dao.create(new SessionRecord("S2", "prompt values", new byte[] { 3 }, new Date()));

        assertEquals(2, dao.getSessionRecords("S1").size());
        List<SessionRecord> quoted = dao.getSessionRecordsByName("S1", "report O'Brien");
        assertEquals(1, quoted.size());
        assertEquals(1, quoted.get(0).getObjectValue()[0]);
        // The argument is a % pattern that matches both report rows of S1 but not the prompt
        // values row of S2, giving 2.
        assertEquals(2, dao.getRecordsByObjectName("report%").size());

        // Deleting by name removes one row of S1 and leaves the other; deleting by session then
        // empties S1, while S2 keeps its one row.
        dao.deleteSessionRecordByName("S1", "report O'Brien");
        assertEquals(1, dao.getSessionRecords("S1").size());
        dao.deleteSessionRecords("S1");
        assertTrue(dao.getSessionRecords("S1").isEmpty());
        assertEquals(1, dao.getSessionRecords("S2").size());
    }

    @Test
    void oneOfTwoRecordsOfASessionIsUpdatedByItsKey() throws Exception {
        SessionDao dao = new SessionDao();
        dao.deleteSessionRecords("S3");
        dao.create(new SessionRecord("S3", "chart totals", new byte[] { 1 }, new Date()));
        dao.create(new SessionRecord("S3", "prompt values", new byte[] { 2 }, new Date()));
        // The update finds its row by session id and object name, so only chart totals takes the
        // value 7.
        dao.update(new SessionRecord("S3", "chart totals", new byte[] { 7 }, new Date()));
        // loadById takes the session id, a slash and the object name as its key.
        assertEquals(7, dao.loadById("S3/chart totals").getObjectValue()[0]);
        assertEquals(2, dao.loadById("S3/prompt values").getObjectValue()[0]);
    }

    private static void signIn(String sharedKey) {
        // The principal is always webanalyst; the credentials string is what ServiceContext
        // reports as the shared key.
        SecurityContextHolder.setContext(new SecurityContextImpl(new TestingAuthenticationToken("webanalyst", sharedKey)));
    }

    @Test
    void eachSharedKeyHasItsOwnContextUntilItIsTerminated() throws Exception {
        signIn("K1");
        ServiceContext first = ServiceContext.get();
        assertEquals("K1", first.getSharedKey());
        // A repeated get under the same key returns the same instance.
        assertSame(first, ServiceContext.get());
        SessionCache.put("chosen", "campaign 7");

        signIn("K2");
        ServiceContext second = ServiceContext.get();
        assertNotSame(first, second);
        // SessionCache values belong to the key's context, so K2 does not see what K1 stored.
        assertNull(SessionCache.get("chosen"));

        signIn("K1");
        ServiceContext again = ServiceContext.get();
        // Back under K1 the earlier value is found, so the K1 context was kept while K2 was
        // active.
        assertEquals("campaign 7", SessionCache.get("chosen"));
        again.terminate();
        // After terminate, either no context is available or a different one is returned, and the
        // cached value is gone in both cases.
        assertTrue(!ServiceContext.isAvailable() || ServiceContext.get() != again);
        assertNull(SessionCache.get("chosen"));
    }
}
