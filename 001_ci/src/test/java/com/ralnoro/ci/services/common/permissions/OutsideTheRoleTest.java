package com.ralnoro.ci.services.common.permissions;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.services.common.BootStrap;
import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.ci.services.common.util.ContextHolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * A signed-in user who is in no group of the usage role gets no capabilities.
 */
class OutsideTheRoleTest {

    @Test
    void aUserOutsideTheRoleIsRefused() throws Exception {
        FileSystemUtils.deleteRecursively(new File("target/ci/bctx"));
        new File("target/ci/bctx/dav/Users").mkdirs();
        String seed;
        try (InputStream in = OutsideTheRoleTest.class.getResourceAsStream("/bctx/metadata.xml")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // the user leaves the only group that holds him
        String outside = seed.replace("<association name=\"Members\">A5CI0001.WA000001</association>", "");
        assertTrue(outside.length() < seed.length());
        Files.writeString(new File("target/ci/bctx/metadata.xml").toPath(), outside);
        assertNotNull(BootStrap.init("classpath:bctx/plugins-context.xml", "classpath:bctx/env.properties"));

        PermissionsInterface permissions = (PermissionsInterface) ContextHolder.getBeanForInterface(PermissionsInterface.class);
        CIException refused = assertThrows(CIException.class, permissions::getCapabilities);
        assertTrue(refused.getMessage().contains("webanalyst"), refused.getMessage());
    }
}
