package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.BootStrap;
import com.ralnoro.ci.services.common.ServiceContext;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import org.springframework.util.FileSystemUtils;

/**
 * The start of the common services with plug-ins on a fresh copy of the seed
 * (src/test/resources/bctx), as BootStrap starts them for its signed-in user.
 */
public final class Seed {

    private Seed() {
    }

    /** @return the signed-in user's context, or null when the start failed */
    public static ServiceContext start() throws Exception {
        return start(UnaryOperator.identity());
    }

    /** @param edit what changes the seed's repository before the start */
    public static ServiceContext start(UnaryOperator<String> edit) throws Exception {
        // Removes what an earlier start left, including an earlier edit, so every start begins
        // from the unchanged seed.
        FileSystemUtils.deleteRecursively(new File("target/ci/bctx"));
        // the content server holds one folder of its own
        new File("target/ci/bctx/dav/Users").mkdirs();
        String seed;
        try (InputStream in = Seed.class.getResourceAsStream("/bctx/metadata.xml")) {
            seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The edit changes only this copy; the classpath resource is read again unchanged on the
        // next start.
        Files.writeString(new File("target/ci/bctx/metadata.xml").toPath(), edit.apply(seed));
        return BootStrap.init("classpath:bctx/plugins-context.xml", "classpath:bctx/env.properties");
    }
}
