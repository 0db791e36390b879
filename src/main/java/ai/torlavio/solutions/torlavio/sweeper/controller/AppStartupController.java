package ai.torlavio.solutions.torlavio.sweeper.controller;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseResult;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseStatus;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.LicenseController;

import java.util.Optional;

/**
 * Bring-up logic run at startup: the license check and the settings initialization.
 */
public class AppStartupController {

    private final LicenseController viewModel;

    public AppStartupController(final LicenseController viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * The license check, expressed as a refusal.
     *
     * @return empty when the license is valid; otherwise the result that refuses startup
     */
    public Optional<LicenseResult> licenseRefusal() {
        LicenseResult license = viewModel.loadLicense();
        // Anything but VALID refuses startup, so a new or unknown status is a refusal rather than
        // a pass; the refusing result is returned whole so its status can be shown.
        return license.status() == LicenseStatus.VALID ? Optional.empty() : Optional.of(license);
    }

    /**
     * Runs the view model's initialization and then shuts it down; the order matters because
     * shutdown follows the initialization step it ends.
     */
    public void initializeSettings() {
        viewModel.initializeTest();
        viewModel.shutdown();
    }
}
