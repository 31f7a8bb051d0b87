/*
 * Checks how command-line options and run properties are read: Args gives each option's value and
 * whether it was given, and NameValue builds an ordered map of names to values from a comma
 * string, a bracketed string or a properties file.
 */
package com.ralnoro.ci.webanalytics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineInputTest {

    @Test
    void argsGiveValuesAndFlagsAsMainReadsThem() {
        // "-webmarts" is followed at once by another option, so it is a bare flag: isOptSet is
        // true, yet getValue gives "", the same as for "-key", which was never given, so only
        // isOptSet tells the two apart.
        Args args = new Args(new String[] { "-connection", "localhost:8561;user;secret;group", "-webmarts",
                "-sorton", "name/descending", "-dates" });
        assertEquals("localhost:8561;user;secret;group", args.getValue("connection"));
        assertTrue(args.isOptSet("webmarts"));
        assertEquals("", args.getValue("webmarts"));
        assertEquals("name/descending", args.getValue("sorton"));
        assertTrue(args.isOptSet("dates"));
        assertFalse(args.isOptSet("key"));
        assertEquals("", args.getValue("key"));
    }

    @Test
    void propertiesComeFromEitherStringFormOrAFile(@TempDir File dir) throws Exception {
        // Splitting on commas gives the pieces "profiles=1" and "2"; "2" has no "=", so it is
        // appended to the last name, and profiles becomes "1,2".
        NameValue pairs = new NameValue("dates=01JAN2024:31JAN2024,profiles=1,2,operator=and");
        assertEquals("01JAN2024:31JAN2024", pairs.get("dates"));
        assertEquals("1,2", pairs.get("profiles"));
        assertEquals("and", pairs.get("operator"));

        NameValue bracketed = new NameValue("[appserver] /Applications/Web Analytics [port] 8080");
        assertEquals("/Applications/Web Analytics", bracketed.get("appserver"));
        assertEquals("8080", bracketed.get("port"));

        File file = new File(dir, "run.properties");
        // The "#" line and the blank line are skipped, and the spaces around "=" are trimmed,
        // which leaves exactly two entries.
        Files.write(file.toPath(), Arrays.asList("# a run", "dates = 01FEB2024:05FEB2024", "", "profiles=3"));
        NameValue fromFile = new NameValue();
        fromFile.setPropertiesFromFile(file.getPath(), "=");
        assertEquals("01FEB2024:05FEB2024", fromFile.get("dates"));
        assertEquals("3", fromFile.get("profiles"));
        assertEquals(2, fromFile.size());
    }
}
