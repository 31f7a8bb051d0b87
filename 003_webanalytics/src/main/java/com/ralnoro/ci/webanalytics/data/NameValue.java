package com.ralnoro.ci.webanalytics.data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named values, in the order given. A string holds them either as "[name] value [name2] value2"
 * or as "name=value,name2=value2"; in the second form a piece without "=" belongs to the value
 * before it, so "profiles=1,2" keeps both numbers.
 */
public class NameValue extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
    /**
     * One match is a [name] and the text up to the next "[". Both are trimmed, so "[port] 8080 "
     * gives port=8080. A later duplicate name overwrites the earlier one.
     */
    private static final Pattern BRACKETED = Pattern.compile("\\[([^\\]]*)\\]([^\\[]*)");

    public NameValue() {
    }

    public NameValue(String spec) {
        // Null or blank text leaves the map empty.
        if (spec == null || spec.trim().length() == 0) {
            return;
        }
        if (spec.trim().startsWith("[")) {
            Matcher m = BRACKETED.matcher(spec);
            while (m.find()) {
                put(m.group(1).trim(), m.group(2).trim());
            }
            return;
        }
        // A piece that comes before any name is dropped. The name ends at the first "=", so
        // "a=b=c" gives a="b=c". A piece that starts with "=" counts as a continuation.
        String last = null;
        for (String piece : spec.split(",")) {
            int eq = piece.indexOf('=');
            if (eq > 0) {
                last = piece.substring(0, eq).trim();
                put(last, piece.substring(eq + 1).trim());
            } else if (last != null) {
                // Pieces are trimmed before they are joined, so "profiles=1, 2" gives "1,2".
                put(last, get(last) + "," + piece.trim());
            }
        }
    }

    /**
     * Reads "name{separator}value" lines; blank lines and lines that start with "#" are skipped.
     */
    public void setPropertiesFromFile(String path, String separator) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int at = line.indexOf(separator);
                // Lines without the separator, or that start with it, are skipped. A later line
                // overwrites an earlier one with the same name.
                if (line.trim().startsWith("#") || at <= 0) {
                    continue;
                }
                put(line.substring(0, at).trim(), line.substring(at + separator.length()).trim());
            }
        } finally {
            reader.close();
        }
    }
}
