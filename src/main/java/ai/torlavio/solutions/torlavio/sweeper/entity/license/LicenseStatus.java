package ai.torlavio.solutions.torlavio.sweeper.entity.license;

/**
 * The status of a licence.
 */
public enum LicenseStatus {
    /**
     * NOT_FOUND is never produced by LicenseClaims.evaluate.
     */
    VALID, EXPIRED, NOT_YET_VALID, NOT_FOUND, INVALID
}
