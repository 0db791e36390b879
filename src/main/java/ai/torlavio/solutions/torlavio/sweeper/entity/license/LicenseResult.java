package ai.torlavio.solutions.torlavio.sweeper.entity.license;

import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;

/**
 * The outcome of evaluating a licence: status, a human-readable message and the edition.
 * The given edition is kept for {@link LicenseStatus#VALID} and {@link LicenseStatus#EXPIRED};
 * every other status gets {@link Edition#STANDARD}.
 */
public record LicenseResult(LicenseStatus status, String message, Edition edition) {

    public LicenseResult {
        // Any edition passed with another status, null included, is replaced, so the edition is
        // never null for those statuses.
        if (status != LicenseStatus.VALID && status != LicenseStatus.EXPIRED) {
            edition = Edition.STANDARD;
        }
    }
}
