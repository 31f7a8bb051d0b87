package com.ralnoro.ci.services.common.util;

/**
 * Folder paths. The standard form uses "/" between names, with none at either end: "a/b/c".
 */
public class PathUtil {

    public static String toStandardFormat(String path) {
        if (path == null) {
            return null;
        }
        // Backslashes become slashes before the ends are stripped: "\a\b\" gives "a/b".
        String p = path.replace('\\', '/').trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** @return the names of the path's folders, from the top */
    public static String[] split(String path) {
        // A null path throws NullPointerException; "" gives one empty name.
        return toStandardFormat(path).split("/");
    }

    /** @return true when the candidate is a folder below the parent */
    public static boolean isSubfolder(String parent, String candidate) {
        String p = toStandardFormat(parent);
        String c = toStandardFormat(candidate);
        // The added slash keeps "a/bc" from counting as below "a/b"; a folder is not its own
        // subfolder.
        return c.startsWith(p + "/");
    }

    /** @return the path with the delimiter between its names */
    public static String setDelimiters(String path, char delimiter) {
        // Delimiters are only swapped; any at either end stay.
        return path == null ? null : path.replace('/', delimiter).replace('\\', delimiter);
    }
}
