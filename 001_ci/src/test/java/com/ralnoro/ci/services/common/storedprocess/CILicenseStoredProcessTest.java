package com.ralnoro.ci.services.common.storedprocess;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.ci.services.common.error.CIException;
import com.ralnoro.services.publish.BinaryFileEntryInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The licence process's result file: a result whose first line is no date is refused.
 */
class CILicenseStoredProcessTest {

    @Test
    void aResultWithoutAnExpiryDateIsRefused() {
        CILicenseStoredProcess process = new CILicenseStoredProcess(null);
        process.addProduct("PRODNUM168");
        BinaryFileEntryInterface results = new BinaryFileEntryInterface() {
            public String getName() {
                return "results.txt";
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream("PRODNUM168=1\nkey=00\n".getBytes(StandardCharsets.UTF_8));
            }
        };
        assertThrows(CIException.class, () -> process.processBinaryFile(results));
    }
}
