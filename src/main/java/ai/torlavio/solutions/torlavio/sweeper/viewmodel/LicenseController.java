/*
 * Holds the edition from the last license check and wraps setup calls on the scanner library's
 * global Settings instance. loadLicense asks the LicenseService and keeps the result's edition, so
 * edition() stays null until it has run. initializeTest prepares the settings for test use and
 * then applies the default flags.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseResult;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.scanning.ScannerManager;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;

import com.torlavio.cerbers.scanner.Settings;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LicenseController {

    private final LicenseService licenseService;

    @Getter
    private Edition edition;

    public LicenseResult loadLicense() {
        LicenseResult result = licenseService.checkLicense();
        this.edition = result.edition();
        return result;
    }

    public void initializeTest() {
        Settings.INSTANCE.initializeTest();
        applyDefaultSettings();
    }

    public void shutdown() {
        ScannerManager.initialize();
    }

    static void applyDefaultSettings() {
        Settings settings = Settings.INSTANCE;
        settings.setExternalIds(true);
        settings.setExternalData(true);
        settings.setSecondaryPass(true);
        settings.setCleaning(false);
    }

}
