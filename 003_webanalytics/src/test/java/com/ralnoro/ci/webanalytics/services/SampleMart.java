package com.ralnoro.ci.webanalytics.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;

/**
 * A fresh copy of the sample mart (repository file and workspace database) in a folder, and runs
 * of the command-line driver on it in a child JVM.
 */
class SampleMart {
    /**
     * Relative to the working directory, so tests must run from the module folder; it is resolved
     * once, when the class loads.
     */
    static final Path SAMPLE = Paths.get("src/test/resources/sample").toAbsolutePath();
    final Path repository;
    final String database;

    SampleMart(Path dir) throws Exception {
        repository = dir.resolve("metadata.xml");
        database = dir.resolve("workspace").toString();
        Files.copy(SAMPLE.resolve("metadata.xml"), repository, StandardCopyOption.REPLACE_EXISTING);
        // Builds the workspace database from the schema script. The child JVM opens the same file
        // through -Dworkspace.database.
        RunScript.execute("jdbc:h2:" + database, "", "", SAMPLE.resolve("schema.sql").toString(), StandardCharsets.UTF_8, false);
    }

    /** @return what Main printed, standard output then standard error */
    String run(String... args) throws Exception {
        // The child uses this JVM and this class path, so Main and the stubs are the ones of the
        // test run.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dmetadata.repository=" + repository, "-Dworkspace.database=" + database,
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "-connection", "localhost:8561;webanalyst;webanalyst;wagroup",
                "-services", "localhost:8562;webanalyst;webanalyst;cell", "-locale", "en_us"));
        command.addAll(Arrays.asList(args));
        File err = File.createTempFile("main", ".err");
        // Standard error goes to a file so that a full error pipe cannot stall the child while
        // standard output is drained.
        Process process = new ProcessBuilder(command).redirectError(err).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        process.waitFor(60, TimeUnit.SECONDS);
        // Output and error are joined one after the other, not interleaved in the order they were
        // printed.
        String printed = out.toString(StandardCharsets.UTF_8) + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        err.delete();
        return printed;
    }

    String repositoryText() throws Exception {
        return new String(Files.readAllBytes(repository), StandardCharsets.UTF_8);
    }

    /** @return the first column of the first row a query selects, or null */
    String query(String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + database, "", "");
                ResultSet rows = connection.createStatement().executeQuery(sql)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    /** @return an input file of the sample */
    static String input(String name) {
        return SAMPLE.resolve(name).toString();
    }
}
