/*
 * Runs the licence demo with its console output captured and checks the claims it prints.
 */
package ai.fenvavio.api.commons.rsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.fenvavio.api.commons.LicenseDemo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

    /** The demo's sample licence goes through parseLicense against the embedded key and yields its claims. */
    @Test
    void sampleLicenceVerifiesAgainstEmbeddedKey() throws Exception {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so later tests print
        // normally even if the demo throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            LicenseDemo.printLicenseInfo(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String output = printed.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("Optional fields: "), output);
        // The exp claim must appear as this exact JSON pair, with milliseconds and a Z suffix.
        assertTrue(output.contains("\"exp\":\"2028-01-22T00:00:00.000Z\""), output);
    }
}
