package com.ralnoro.ci.webanalytics.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Command-line options of the form "-name [value]": a word that starts with "-" is an option, and
 * the word after it, unless it is an option too, is its value.
 */
public class Args {
    private final Map<String, String> _options = new HashMap<String, String>();

    public Args(String[] argv) {
        for (int i = 0; i < argv.length; i++) {
            // A lone "-" is neither an option nor a value, and is skipped.
            if (argv[i].startsWith("-") && argv[i].length() > 1) {
                String name = argv[i].substring(1);
                String value = "";
                // A value cannot start with "-": in "-n -5", "n" gets "" and "5" becomes an
                // option.
                if (i + 1 < argv.length && !argv[i + 1].startsWith("-")) {
                    value = argv[++i];
                }
                // A repeated option keeps its last value.
                _options.put(name, value);
            }
        }
    }

    public boolean isOptSet(String name) {
        return _options.containsKey(name);
    }

    /**
     * @return the option's value; "" when the option is absent or given without a value
     */
    public String getValue(String name) {
        String value = _options.get(name);
        return value == null ? "" : value;
    }
}
