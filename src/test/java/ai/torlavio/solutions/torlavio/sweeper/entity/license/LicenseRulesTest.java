/*
 * Checks how licence claims become a status and an edition at one fixed instant, and how a
 * comma-separated entitlement list is parsed. Each case builds its claims directly and evaluates
 * them against NOW, so no file or real clock is involved.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.license;

import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LicenseRulesTest {

    /**
     * Every date in the cases lies clearly before or after this instant, so the results do not
     * depend on when the test runs.
     */
    private static final Instant NOW = Instant.parse("2026-06-01T00:00:00Z");

    @Test
    void evaluateGivesEachStatus() {
        var valid = new LicenseClaims("2027-01-01T00:00:00Z", "pro").evaluate(NOW);
        assertEquals(LicenseStatus.VALID, valid.status());
        assertEquals(Edition.PRO, valid.edition());

        var expired = new LicenseClaims("2026-01-01T00:00:00Z", "PRO").evaluate(NOW);
        assertEquals(LicenseStatus.EXPIRED, expired.status());
        assertEquals(Edition.PRO, expired.edition());

        // The third argument acts as a start date: 2026-07-01 is after NOW, so the licence is not
        // yet valid even though its expiry is still ahead.
        assertEquals(LicenseStatus.NOT_YET_VALID,
                new LicenseClaims("2027-01-01T00:00:00Z", "pro", "2026-07-01T00:00:00Z").evaluate(NOW).status());
        assertEquals(LicenseStatus.INVALID, new LicenseClaims(null, "pro").evaluate(NOW).status());
        // Here the start, 2026-08-01, falls after the expiry, 2026-07-01. That window can never be
        // open, and it is reported as INVALID rather than NOT_YET_VALID.
        assertEquals(LicenseStatus.INVALID,
                new LicenseClaims("2026-07-01T00:00:00Z", "pro", "2026-08-01T00:00:00Z").evaluate(NOW).status());
    }

    @Test
    void blankOrUnknownEditionIsDemo() {
        assertEquals(Edition.DEMO, new LicenseClaims("2027-01-01T00:00:00Z", " ").evaluate(NOW).edition());
        assertEquals(Edition.DEMO, new LicenseClaims("2027-01-01T00:00:00Z", "gold").evaluate(NOW).edition());
    }

    @Test
    void entitlementsIgnoreUnknownTokensAndBlankGrantsNothing() {
        // The unknown token and the empty piece after the trailing comma are both dropped.
        assertEquals(Set.of(Entitlement.PDF_USE, Entitlement.HISTORY),
                Entitlements.parse("pdf.use, nothing.use,history.use,").granted());
        assertEquals(Entitlements.NONE, Entitlements.parse("  "));
    }
}
