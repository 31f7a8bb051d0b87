package com.ralnoro.ci.webanalytics.flex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.ci.webanalytics.services.Main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;

/**
 * The sample mart of 003, loaded afresh into a folder of target for a test (one folder per test
 * class, as the repository stand-in keeps each file it opened), with the objects the
 * command line creates from the sample's input files; the repository and workspace settings point
 * at it.
 */
final class Sample {
    /**
     * Resolved against the working folder, so the tests must run from the 002 module's folder.
     */
    static final Path DIR = Paths.get("../003_webanalytics/src/test/resources/sample").toAbsolutePath();

    private Sample() {
    }

    static void load(String folder, String... inputs) throws Exception {
        // Each folder name gets its own folder under target, so test classes that use different
        // names share no files.
        Path dir = Paths.get("target", folder).toAbsolutePath();
        Files.createDirectories(dir);
        Path repository = dir.resolve("metadata.xml");
        String database = dir.resolve("workspace").toString();
        Files.copy(DIR.resolve("metadata.xml"), repository, StandardCopyOption.REPLACE_EXISTING);
        // H2 keeps the database in a file with this suffix; removing it lets the schema script
        // start from an empty database.
        new File(database + ".mv.db").delete();
        RunScript.execute("jdbc:h2:" + database, "", "", DIR.resolve("schema.sql").toString(), StandardCharsets.UTF_8, false);
        for (String input : inputs) {
            // Each input runs through the command line in its own JVM, with the same class path
            // and with this repository and database as system properties.
            Process create = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dmetadata.repository=" + repository,
                    "-Dworkspace.database=" + database, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                    "-connection", "localhost:8561;webanalyst;webanalyst;wagroup", "-services", "localhost:8562;webanalyst;webanalyst;cell",
                    "-metadata", "-file", DIR.resolve("input/" + input).toString()).inheritIO().start();
            // Fails when a run takes over 60 seconds; its exit status is not checked.
            assertTrue(create.waitFor(60, TimeUnit.SECONDS));
        }
        // Set last, so code in this JVM reads the sample as the runs above left it.
        System.setProperty("metadata.repository", repository.toString());
        System.setProperty("workspace.database", database);
    }
}
