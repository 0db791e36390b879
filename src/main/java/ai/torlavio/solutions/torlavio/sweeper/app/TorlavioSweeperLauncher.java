/*
 * Starts the desktop application. The licence is checked and entitlements are loaded on the FX
 * thread, a transparent splash window is shown, then settings are initialized on a daemon worker
 * thread. On success the Workspace is built, a close guard is installed on the primary stage, the
 * workspace is started and the splash closes. A failure in start, in the worker or while building
 * the workspace is logged and reported through StartupAbort, which ends the process with exit code
 * 1.
 */
package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.controller.AppStartupController;
import ai.torlavio.solutions.torlavio.sweeper.controller.LoadingController;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.profile.InstallLocation;
import ai.torlavio.solutions.torlavio.sweeper.profile.LogFile;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.LicenseController;

import java.io.IOException;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

/**
 * Application entry point.
 */
@Slf4j
public class TorlavioSweeperLauncher extends Application {

    @Override
    public void start(Stage primaryStage) {
        try {
            // Declares only IOException from FXML loading, but the Throwable catch below also
            // covers runtime exceptions and errors.
            startOrFail(primaryStage);
        } catch (Throwable failure) {
            // Any failure is logged and reported before the application exits.
            log.error("The application could not start.", failure);
            StartupAbort.failed(failure);
        }
    }

    private void startOrFail(Stage primaryStage) throws IOException {
        // The licence is checked before the splash window appears.
        LicenseService licenseService = new LicenseService();
        LicenseController licenseController = new LicenseController(licenseService);
        AppStartupController startupController = new AppStartupController(licenseController);
        // A refusal goes to StartupAbort.licenseRefused, which ends with System.exit(1), so the
        // steps below run only for an accepted licence.
        startupController.licenseRefusal().ifPresent(StartupAbort::licenseRefused);

        Entitlements entitlements = licenseService.loadEntitlements();
        log.info("Licence: edition {}, grants {}.", licenseController.getEdition(), entitlements.tokens());

        // A licence may grant no file format at all.
        ExtensionSet extensionSet = ExtensionSet.fromEntitlements(entitlements);
        // An empty format set is only logged here; startup goes on with it unchanged.
        log.info("Formats: {}.", extensionSet.extensions().isEmpty()
                ? "none — this licence grants no file format"
                : String.join(", ", extensionSet.toGlobs()));

        EntitlementState entitlementState = EntitlementState.fromEntitlements(entitlements);

        // The splash's icon and title follow the entitlement state, so it must be known before the
        // window is made.
        Stage loadingStage = createLoadingStage(entitlementState);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/loading_view.fxml"));
        Pane root = loader.load();
        // The loading controller is fetched only when the projects mark is to be worn.
        if (AppTheme.wearsProjectsMark(entitlementState)) {
            LoadingController loadingController = loader.getController();
            loadingController.wearProjectsMark();
        }

        Scene scene = new Scene(root);
        // With StageStyle.TRANSPARENT on the stage, this fill shows only what the pane itself
        // paints.
        scene.setFill(Color.TRANSPARENT);

        loadingStage.setScene(scene);
        loadingStage.show();

        // Settings are initialized off the FX thread before the workspace comes up.
        Task<Void> startupTask = new Task<>() {
            @Override
            protected Void call() {
                // Runs on the worker thread, so the splash stays responsive. Task runs the success
                // and failure handlers below back on the FX thread.
                startupController.initializeSettings();
                return null;
            }
        };

        startupTask.setOnSucceeded(event -> {
            try {
                Workspace workspace = new Workspace(primaryStage, licenseController.getEdition(),
                        extensionSet, entitlements, entitlementState, licenseService);
                // The guard is installed before workspace.start, so closing the primary stage
                // already goes through closeDecision and exitWait.
                new AppCloseGuard(workspace::closeDecision, workspace::exitWait).install(primaryStage);
                workspace.start();
            } catch (Exception e) {
                log.error("Could not start the workspace.", e);
                // The splash closes before the abort window, because StartupAbort exits the
                // process and code after it would not run.
                loadingStage.close();
                StartupAbort.failed(e);
                // Skips the splash close below, which has already happened.
                return;
            }
            loadingStage.close();
        });

        startupTask.setOnFailed(event -> {
            log.error("Startup initialization failed.", startupTask.getException());
            loadingStage.close();
            // If getException is null, StartupAbort shows its generic unknown-error text.
            StartupAbort.failed(startupTask.getException());
        });

        Thread startupThread = new Thread(startupTask, "workspace-startup");
        // A daemon thread does not keep the JVM alive if the application exits while settings are
        // still being initialized.
        startupThread.setDaemon(true);
        startupThread.start();
    }

    /**
     * The transparent splash window, with icon and title per {@link AppTheme}. Closed once the workspace
     * has started.
     */
    private static Stage createLoadingStage(EntitlementState capabilities) {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        // StartupAbort calls windowIcon with null, since its window appears before any entitlement
        // state exists.
        stage.getIcons().add(AppTheme.windowIcon(capabilities));
        stage.setTitle(AppTheme.appName(capabilities));
        return stage;
    }

    public static void main(String[] args) {
        log.info("Log file: {}", LogFile.logFile());
        log.info("Application directory: {}", InstallLocation.locate().root());
        try {
            // Blocks until the JavaFX application exits; JavaFX calls start on the FX thread.
            launch(args);
        } catch (Throwable failure) {
            // Log the failure and exit rather than leave the JVM running.
            log.error("The application could not start.", failure);
            System.exit(1);
        }
    }
}
