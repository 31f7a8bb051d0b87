/*
 * Boots the services from the bootstrap context, then hooks a capturing appender under the "ci"
 * appender found on the root logger and logs through a campaigns logger to see what gets through.
 * Each captured string joins level, message, session and user, so one equality checks all four.
 * The trace level is switched off first and raised afterwards, and both phases add to the same
 * list, so the order of the two phases matters.
 */
package com.ralnoro.ci.services.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.BootStrap;
import com.ralnoro.ci.services.common.ServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * The services' logging as log4j.xml sets it up: events carry the session and user of their
 * thread, and debug events pass only at a medium or high trace level.
 */
class LoggingTest {

    @Test
    void eventsCarryTheSessionAndUserAndTheTraceLevelLetsDebugThrough() {
        // The returned context supplies the session id that each captured event must carry in its
        // MDC.
        ServiceContext user = BootStrap.init("classpath:spring-config/ci-services-bootstrap-context.xml", "classpath:env.properties");
        assertNotNull(user);
        List<String> seen = new ArrayList<>();
        // The cast expects the root logger to hold an appender named "ci" of this type; if none is
        // there, the null fails at addAppender below.
        CIDataAppender services = (CIDataAppender) Logger.getRootLogger().getAppender("ci");
        // Records each event as "LEVEL message session user", e.g. "WARN disk almost full <session
        // id> webanalyst".
        AppenderSkeleton reader = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                seen.add(event.getLevel() + " " + event.getMessage() + " " + event.getMDC(ServiceLogger.MDC_SESSION) + " "
                        + event.getMDC(ServiceLogger.MDC_USER));
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        reader.setName("reader");
        // Attached to the services' appender rather than to the root logger, so the reader sees
        // only what that appender passes on, which is where the trace level shows.
        services.addAppender(reader);
        Logger logger = Logger.getLogger("com.ralnoro.ci.services.common.campaigns");
        // With the logger itself at DEBUG, log4j's own level check lets the debug call through, so
        // dropping "row 7 read" is left to the trace setting.
        logger.setLevel(Level.DEBUG);

        ServiceLogger.instance().setTraceOff();
        logger.warn("disk almost full");
        logger.debug("row 7 read");
        assertEquals(List.of("WARN disk almost full " + user.getSessionId() + " webanalyst"), seen);

        // The returned settings text must report traceLevel = 9 for the high level.
        String settings = ServiceLogger.instance().setTraceHigh();
        assertTrue(settings.contains("traceLevel = 9"), settings);
        logger.debug("row 8 read");
        // Index 1 is the entry right after the single warning captured while tracing was off.
        assertEquals("DEBUG row 8 read " + user.getSessionId() + " webanalyst", seen.get(1));
    }
}
