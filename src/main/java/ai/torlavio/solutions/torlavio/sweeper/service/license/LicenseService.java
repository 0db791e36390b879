package ai.torlavio.solutions.torlavio.sweeper.service.license;

import ai.fenvavio.api.commons.rsa.LicenseValidationException;
import ai.fenvavio.api.commons.rsa.LicenseValidatorFactory;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseClaims;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseResult;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseStatus;
import ai.torlavio.solutions.torlavio.sweeper.profile.InstallLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads the signed licence file from the install folder, verifies it against the embedded public
 * key and evaluates its claims. The file is read again on every call.
 */
@Slf4j
public class LicenseService {

    /** The licence file's name, looked up in the install folder (then the working directory). */
    public static final String LICENSE_FILE = "license.lic";

    /** The claim holding the comma-separated entitlement tokens. */
    static final String ENTITLEMENTS_CLAIM = "entitlements";

    private final Path licenseFile;

    public LicenseService() {
        // The install folder is resolved once, here; a service keeps the same path for its whole
        // life.
        this(InstallLocation.locate().resolve(LICENSE_FILE));
    }

    /**
     * Lets a caller in the package point the service at any file.
     */
    LicenseService(Path licenseFile) {
        this.licenseFile = licenseFile;
    }

    /** The licence's status, message and edition; NOT_FOUND without a file, INVALID when it fails to verify or parse. */
    public LicenseResult checkLicense() {
        return check().result();
    }

    /** The entitlements of a valid licence; {@link Entitlements#NONE} for any other. */
    public Entitlements loadEntitlements() {
        Check check = check();
        // Every status other than VALID yields NONE, whatever the claims hold.
        if (check.result().status() != LicenseStatus.VALID) {
            return Entitlements.NONE;
        }
        // A missing claim, or one that is not a string, is passed to parse as null.
        return Entitlements.parse(check.claims().get(ENTITLEMENTS_CLAIM) instanceof String tokens ? tokens : null);
    }

    private Check check() {
        // A missing file, or a folder at that path, is NOT_FOUND rather than INVALID.
        if (!Files.isRegularFile(licenseFile)) {
            log.warn("No licence file at {}.", licenseFile);
            return new Check(new LicenseResult(LicenseStatus.NOT_FOUND,
                    "Nie znaleziono pliku licencji: " + licenseFile + ".", null), Map.of());
        }
        try {
            Map<String, Object> claims = LicenseValidatorFactory.create()
                    .readLicenseFile(licenseFile.toString()).getAdditionalProperties();
            // Evaluated against the current time on each call, so the result can change while the
            // program runs.
            return new Check(LicenseClaims.of(claims).evaluate(Instant.now()), claims);
        } catch (LicenseValidationException | RuntimeException problem) {
            // A malformed body, a bad signature and claims of the wrong form are all refused alike.
            log.warn("The licence file {} could not be verified.", licenseFile, problem);
            return new Check(new LicenseResult(LicenseStatus.INVALID,
                    "Licencja nieprawidłowa: nie udało się zweryfikować pliku " + licenseFile + ".", null), Map.of());
        }
    }

    /** One evaluation with the verified claims it came from (empty when not verified). */
    private record Check(LicenseResult result, Map<String, Object> claims) {
    }
}
