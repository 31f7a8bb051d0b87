package com.ralnoro.ci.services.common.permissions;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.bctx.Seed;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.util.ContextHolder;

import org.junit.jupiter.api.Test;

/**
 * A signed-in user who is in no group of the usage role gets no capabilities.
 */
class OutsideTheRoleTest {

    @Test
    void aUserOutsideTheRoleIsRefused() throws Exception {
        assertNotNull(Seed.start(seed -> {
            // the user leaves the only group that holds him
            String outside = seed.replace("<association name=\"Members\">A5CI0001.WA000001</association>", "");
            // Fails if the seed's text no longer matches, rather than leaving the user in the
            // group and the refusal untested.
            assertTrue(outside.length() < seed.length());
            return outside;
        }));

        PermissionsInterface permissions = (PermissionsInterface) ContextHolder.getBeanForInterface(PermissionsInterface.class);
        CIException refused = assertThrows(CIException.class, permissions::getCapabilities);
        // The refusal names the user.
        assertTrue(refused.getMessage().contains("webanalyst"), refused.getMessage());
    }
}
