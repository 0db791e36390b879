package ai.torlavio.solutions.torlavio.sweeper.entity.license;

import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * The claims of a licence that the evaluation needs.
 *
 * @param expiresAt the {@code exp} instant (ISO-8601); absent makes the licence invalid
 * @param edition   the edition name, matched case-insensitively against {@link Edition}
 * @param notBefore the optional {@code nbf} activation instant (ISO-8601); one after {@code exp} is an invalid window
 */
@Slf4j
public record LicenseClaims(String expiresAt, String edition, String notBefore) {

    /**
     * Produces e.g. "5 marca 2025": day without padding, genitive month name, four-digit year.
     */
    private static final DateTimeFormatter POLISH_FORMATTER = DateTimeFormatter.ofPattern("d MMMM yyyy", new Locale("pl"));

    /** Claims without an activation date. */
    public LicenseClaims(String expiresAt, String edition) {
        this(expiresAt, edition, null);
    }

    /** Builds claims from the licence's claim map. */
    public static LicenseClaims of(Map<String, Object> license) {
        Objects.requireNonNull(license, "license");
        // A claim present under one of these keys but not a String throws ClassCastException here.
        return new LicenseClaims((String) license.get("exp"), (String) license.get("edition"), (String) license.get("nbf"));
    }

    /**
     * Evaluates these claims into a {@link LicenseResult}.
     *
     * @param now the current instant
     * @return the evaluation result
     */
    public LicenseResult evaluate(final Instant now) {
        Objects.requireNonNull(now, "now");

        if (expiresAt == null) {
            return new LicenseResult(LicenseStatus.INVALID, "Brak pola 'exp' w licencji.", Edition.STANDARD);
        }

        // Parsed before nbf is looked at, so a malformed exp throws DateTimeParseException even
        // when the window is invalid.
        var expiry = Instant.parse(expiresAt);
        if (notBefore != null) {
            var activation = Instant.parse(notBefore);
            // Checked before the activation date so a reversed window reports INVALID, not
            // NOT_YET_VALID.
            if (isInvalidWindow()) {
                return new LicenseResult(LicenseStatus.INVALID, "Licencja nieprawidłowa: data wygaśnięcia ("
                        + asPolishDate(expiry) + ") jest wcześniejsza niż data aktywacji ("
                        + asPolishDate(activation) + ").", Edition.STANDARD);
            }
            // An instant equal to the activation counts as active.
            if (now.isBefore(activation)) {
                return new LicenseResult(LicenseStatus.NOT_YET_VALID, "Licencja będzie aktywna od dnia "
                        + asPolishDate(activation) + ".", Edition.STANDARD);
            }
        }
        // An instant equal to the expiry is still VALID; only a later one is EXPIRED.
        if (now.isAfter(expiry)) {
            // An expired licence keeps its resolved edition; LicenseResult keeps it only for
            // EXPIRED and VALID.
            return new LicenseResult(LicenseStatus.EXPIRED, "Licencja wygasła z dniem "
                    + asPolishDate(expiry) + ".", resolveEdition());
        }
        return new LicenseResult(LicenseStatus.VALID, "Licencja jest poprawna.", resolveEdition());
    }

    /**
     * Whether these claims carry an invalid validity window: a present {@code nbf} with an {@code exp}
     * strictly before it.
     */
    public boolean isInvalidWindow() {
        // Parses both claims again on each call; an equal exp and nbf is not an invalid window.
        return expiresAt != null && notBefore != null && Instant.parse(expiresAt).isBefore(Instant.parse(notBefore));
    }

    private Edition resolveEdition() {
        // A missing or blank edition gives DEMO, while missing exp or a bad window yields
        // STANDARD.
        if (edition == null || edition.isBlank()) {
            return Edition.DEMO;
        }
        try {
            // Upper-cases with the default locale, so the match can differ under locales with
            // special case rules.
            return Edition.valueOf(edition.toUpperCase());
        } catch (IllegalArgumentException ex) {
            log.warn("The licence names the edition {}, which this version does not know; falling back to DEMO.", edition);
            return Edition.DEMO;
        }
    }

    private static String asPolishDate(final Instant instant) {
        // The date is rendered in the machine's zone, so an instant near midnight UTC can show as
        // a different day.
        return instant.atZone(ZoneId.systemDefault()).format(POLISH_FORMATTER);
    }
}
