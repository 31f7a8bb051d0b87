package com.ralnoro.services.storedprocess;

import com.ralnoro.services.publish.BinaryFileEntryInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor licence stored process ("CI Start"): it always refuses. Its results.txt
 * gives an expiry date long past and every product asked for as expired, with no key, so no
 * product is ever licensed.
 */
public class LicenceCheck implements StoredProcess2Interface {
    private final Map<String, String> _parameters = new LinkedHashMap<String, String>();

    public void setParameterValue(String name, String value) {
        _parameters.put(name, value);
    }

    /**
     * The wait flag is ignored, so the run is always complete on return, unlike the platform,
     * where a false flag returns before the stored process finishes.
     */
    public Execution2Interface execute(boolean wait) {
        StringBuilder results = new StringBuilder("1/1/70\n");
        String products = _parameters.get("Products");
        for (String product : products == null || products.isEmpty() ? new String[0] : products.split(",")) {
            results.append(product).append("=0\n");
        }
        final byte[] bytes = results.toString().getBytes(StandardCharsets.UTF_8);
        return new Execution2Interface() {
            public SASLog getSASLog() {
                return new SASLog("NOTE: no licence is held for " + _parameters.get("Products"));
            }

            public Throwable[] getExceptions() {
                return new Throwable[0];
            }

            public List<BinaryFileEntryInterface> getBinaryFiles() {
                return Collections.<BinaryFileEntryInterface>singletonList(new BinaryFileEntryInterface() {
                    public String getName() {
                        return "results.txt";
                    }

                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(bytes);
                    }
                });
            }
        };
    }
}
