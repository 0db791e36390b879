/*
 * Checks that LicenseService grants nothing unless its licence file is present and intact. A
 * missing file reports NOT_FOUND and an altered copy of the library's sample licence reports
 * INVALID; both load Entitlements.NONE. Each service reads from a path inside a JUnit temporary
 * folder.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import ai.fenvavio.api.commons.LicenseDemo;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseStatus;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest {

    @TempDir
    Path installFolder;

    @Test
    void missingLicenceFileIsNotFoundAndGrantsNothing() {
        // The path points into an empty temp folder, so the licence file does not exist.
        LicenseService service = new LicenseService(installFolder.resolve(LicenseService.LICENSE_FILE));

        assertEquals(LicenseStatus.NOT_FOUND, service.checkLicense().status());
        assertEquals(Entitlements.NONE, service.loadEntitlements());
    }

    /** The sample licence with its expiry moved from 2028 to 2098: still well-formed, but no longer signed. */
    @Test
    void alteredLicenceIsInvalidAndGrantsNothing() throws Exception {
        String sample = sampleLicence();
        String altered = sample.replace("OiIyMDI4LTAx", "OiIyMDk4LTAx");
        // If the substring were absent, replace would return the sample unchanged and the test
        // would check an intact licence instead of an altered one.
        assertNotEquals(sample, altered);
        Path file = Files.writeString(installFolder.resolve(LicenseService.LICENSE_FILE), altered, StandardCharsets.UTF_8);
        LicenseService service = new LicenseService(file);

        assertEquals(LicenseStatus.INVALID, service.checkLicense().status());
        assertEquals(Entitlements.NONE, service.loadEntitlements());
    }

    private static String sampleLicence() throws ReflectiveOperationException {
        // The sample text sits in a private field, so it is read by reflection. get(null) works
        // because the field is static.
        Field text = LicenseDemo.class.getDeclaredField("licenseText");
        text.setAccessible(true);
        return (String) text.get(null);
    }
}
