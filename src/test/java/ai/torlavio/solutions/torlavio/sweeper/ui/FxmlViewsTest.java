/*
 * Walks every .fxml resource under /fxml and turns each into its own dynamic test, which loads the
 * view on the FX thread with the controller the program would give it. The test then checks that
 * controller against the view's fx:controller class and checks that each @FXML field, up the class
 * chain, was filled. handedIn maps a resource path to a ViewLoad, and any view missing from that
 * map falls back to own, where FXMLLoader builds the controller itself. The other views go through
 * named, which uses a controller factory, or into, which uses ModalFxml.loadInto, usually with a
 * controller that built creates by reflection. Every service handed in works over the static
 * temporary folder, and the FX runtime must be started before any test runs.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.app.history.DefaultProjectHolder;
import ai.torlavio.solutions.torlavio.sweeper.app.history.StandardHistorySettings;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ProcessingSettings;
import ai.torlavio.solutions.torlavio.sweeper.controller.GlobalConfigController;
import ai.torlavio.solutions.torlavio.sweeper.controller.SidebarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.masksheet.MaskSheetListController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectConfigController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectController;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectListActions;
import ai.torlavio.solutions.torlavio.sweeper.controller.project.ProjectListController;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.profile.ProfileFilter;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryIds;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetLicence;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.SavedSheet;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectReturnService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectStorage;
import ai.torlavio.solutions.torlavio.sweeper.service.project.TimelineStore;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.LastFolderMemory;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ModalFxml;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.MaskingSection;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.SettingsDialogController;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ListenerRegistry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every view loads with the controller the program gives it, and the loading fills each of the
 * controller's {@code @FXML} fields: a view naming a controller with a no-arg constructor builds its
 * own; the others get one built by its real constructor, handed in as their loading sites do (a
 * controller factory where the view names its controller, {@link ModalFxml#loadInto} where it names
 * none). What they are handed is plain values or the program's own services over a temporary folder.
 */
class FxmlViewsTest {

    /**
     * Captures the fully qualified class in fx:controller="…"; '$' is allowed so nested classes
     * match, and only the first match in a file is used.
     */
    private static final Pattern CONTROLLER = Pattern.compile("fx:controller=\"([\\w.$]+)\"");
    /**
     * Prefix that built puts before short names, so "ui.settings.TypesSection" becomes a full
     * class name for Class.forName.
     */
    private static final String APP = "ai.torlavio.solutions.torlavio.sweeper.";

    @TempDir
    static Path home;

    /**
     * Runs once before the dynamic tests, because each load is handed to FxThread.call and needs
     * the FX runtime up.
     */
    @BeforeAll
    static void startFx() {
        FxThread.start();
        FxThread.startEngine();
    }

    /**
     * One dynamic test per view, named by its resource path, so a broken view fails alone and the
     * others still run.
     */
    @TestFactory
    Stream<DynamicTest> everyViewLoadsWithItsController() throws IOException, URISyntaxException {
        // Turns the resource folder into a filesystem path, which only works where resources sit
        // unpacked in a folder rather than inside a jar.
        Path root = Path.of(FxmlViewsTest.class.getResource("/fxml").toURI());
        // The map is built once, but its lambdas build their controllers only when their own
        // view's test runs.
        Map<String, ViewLoad> handedIn = handedIn();
        List<DynamicTest> tests = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Sorting keeps the order of the generated tests stable from run to run.
            for (Path file : files.filter(p -> p.toString().endsWith(".fxml")).sorted().toList()) {
                // Relativizing against the parent keeps the "fxml" segment, and backslashes become
                // slashes; for example, …/fxml/settings/types.fxml becomes
                // "/fxml/settings/types.fxml", the key handedIn uses.
                String resource = "/" + root.getParent().relativize(file).toString().replace('\\', '/');
                Matcher named = CONTROLLER.matcher(Files.readString(file));
                // Null when the view names no controller; loads then skips the type check and
                // checks only the @FXML fields.
                String type = named.find() ? named.group(1) : null;
                ViewLoad load = handedIn.getOrDefault(resource, FxmlViewsTest::own);
                // The lambda captures this file's resource, type and loader, so each test loads
                // only its own view.
                tests.add(DynamicTest.dynamicTest(resource, () -> loads(resource, type, load)));
            }
        }
        return tests.stream();
    }

    /** The views whose controller the program builds and hands in, each loaded as its loading site does. */
    private static Map<String, ViewLoad> handedIn() {
        // Grants every Entitlement constant, and the same value is passed to each controller that
        // takes entitlements.
        Entitlements all = new Entitlements(EnumSet.allOf(Entitlement.class));
        ProjectEntity project = new ProjectEntity("p1", "Umowy", home.resolve("documents"), home,
                ProjectConfig.defaults(), Instant.now());
        Runnable none = () -> { };
        ExportSettings export = new ExportSettings();
        RuntimeDetectionSettings detection = new RuntimeDetectionSettings();
        // Key file, encrypted files, file store and archive are chained in this order; each wraps
        // the one before, and all of them live under the temporary folder.
        var keys = new FileSecretProvider(home.resolve("key.secret"));
        var files = new EncryptedFiles(keys);
        var store = new EncryptedFileStore(files);
        var archive = new DocumentArchiveService(store, new ObjectMapper(), new ReviewSessionMapper(),
                new ReviewSessionSerializer(new ObjectMapper()), new BatchLogger(), files::secureDelete,
                new HistoryIds(keys));
        var history = new StandardHistorySettings(archive, new DefaultProjectHolder(project, (p, c) -> { }), null,
                new SimpleBooleanProperty());
        Map<String, ViewLoad> views = new HashMap<>();
        // AppShell.buildParts
        views.put("/fxml/sidebar.fxml", v -> named(v, new SidebarController(
                new SidebarController.NavigationRoutes(none, none, none, none, none, none))));
        // Workspace.showProjectList, showProjectView, openProjectConfigScreen, openMaskSheetsScreen,
        // openGlobalConfigScreen
        views.put("/fxml/project_list_view.fxml", v -> named(v,
                new ProjectListController(new ProjectListActions((n, r) -> { }, r -> { }, (r, n) -> { },
                        r -> { }, (r, s) -> { }, r -> Map::of, (r, m, i) -> false, none, none, id -> false))));
        // Storage is created and prepared for the project inside the lambda, so the work happens
        // only when this view's test runs, and the controller receives storage already prepared.
        views.put("/fxml/project_view.fxml", v -> {
            var storage = new ProjectStorage(store, files);
            storage.prepare(project);
            return named(v, new ProjectController(project, storage, new TimelineStore(store, new ObjectMapper()),
                    new ProjectFileIndex(store, new ObjectMapper()), null, job -> { }, record -> { }, null,
                    () -> name -> false, none, none, none, new ProfileFilter(ExtensionSet.fromEntitlements(all)),
                    LastFolderMemory.of(Preferences.userRoot().node("fxml-views-test")), new BatchLogger(),
                    Optional::empty, new MaskSheetLicence(() -> all), trace -> Optional.empty(), e -> { },
                    new ProjectReturnService(storage, null, null, null), () -> false, Runnable::run,
                    new ListenerRegistry()));
        });
        views.put("/fxml/project_config_view.fxml", v -> named(v,
                new ProjectConfigController(project, c -> { }, c -> { }, none, List::of, all, List::of,
                        false)));
        views.put("/fxml/mask_sheet_list_view.fxml", v -> named(v,
                new MaskSheetListController(List::of, (id, n) -> { }, id -> false, all, Map::of, Map::of,
                        d -> { }, () -> new SavedSheet(0, false, home), () -> 0, id -> false)));
        views.put("/fxml/global_config_view.fxml", v -> named(v,
                new GlobalConfigController(new ProcessingSettings(), () -> true, none)));
        // SettingsDialog.load, and the pages its sections load through SettingsUiFactory.loadSection
        views.put("/fxml/settings.fxml", v -> named(v, new SettingsDialogController(
                export, new MaskingSettings(), () -> true, new SimpleBooleanProperty(), detection, all,
                history, new ModalOverlay())));
        // Each settings page gets a controller made by its own constructor via built; the
        // constructor is picked only by the number of arguments given.
        views.put("/fxml/settings/types.fxml", v -> built("ui.settings.TypesSection", detection, none));
        views.put("/fxml/settings/scoring.fxml", v -> built("ui.settings.ScoringSection", detection, none));
        views.put("/fxml/settings/performance.fxml", v -> built("ui.settings.PerfSection", export, none));
        views.put("/fxml/settings/other.fxml", v -> built("ui.settings.OtherSection", export, none));
        views.put("/fxml/settings/history.fxml", v -> built("ui.settings.HistorySection", history, export,
                new ModalOverlay(), none));
        // The section is built directly, and getPane is called for its effect before the section
        // is returned as the controller whose fields get checked.
        views.put("/fxml/settings/masking.fxml", v -> {
            MaskingSection section = new MaskingSection(new MaskingSettings(),
                    ExtensionSet.fromEntitlements(all), none);
            section.getPane();
            return section;
        });
        // The cards MaskSheetHandoff builds, and SystemMessageWindow's own dialogs
        views.put("/fxml/modal/mask_sheet_apply_card.fxml", v -> into(v,
                built("app.masksheet.MaskSheetApplyCard", null, null, all, (Supplier<?>) () -> null)));
        views.put("/fxml/modal/mask_sheet_save_card.fxml", v -> into(v,
                built("app.masksheet.MaskSheetSaveCard", null, null, null)));
        // No arguments, so built picks the constructor with no parameters.
        views.put("/fxml/window/system_message_window.fxml", v -> into(v, built("ui.dialog.SystemMessageWindow")));
        return views;
    }

    /** Loads a view that builds its own controller from the class it names. */
    private static Object own(String resource) throws IOException {
        FXMLLoader loader = new FXMLLoader(FxmlViewsTest.class.getResource(resource));
        // load returns the root node; a null root fails with the resource path as the message.
        assertNotNull(loader.load(), resource);
        return loader.getController();
    }

    /** Loads a view that names its controller with the one handed in, as the program's controller factories do. */
    private static Object named(String resource, Object controller) throws IOException {
        FXMLLoader loader = new FXMLLoader(FxmlViewsTest.class.getResource(resource));
        // The factory ignores the requested type and returns the prepared controller for any
        // controller the loader asks for.
        loader.setControllerFactory(type -> controller);
        assertNotNull(loader.load(), resource);
        return controller;
    }

    private static Object into(String resource, Object controller) {
        // A null result from loadInto fails the test, and the same controller object is returned
        // for the field check.
        assertNotNull(ModalFxml.loadInto(resource, controller), resource);
        return controller;
    }

    /** Builds a controller the program builds from outside this package, through its own constructor. */
    private static Object built(String type, Object... args) throws Exception {
        // Picks the first declared constructor whose parameter count matches; if none does,
        // orElseThrow raises NoSuchElementException and fails the test.
        Constructor<?> constructor = Arrays.stream(Class.forName(APP + type).getDeclaredConstructors())
                .filter(c -> c.getParameterCount() == args.length).findFirst().orElseThrow();
        // Needed because the constructor may not be public, since these classes sit outside this
        // package.
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    private static void loads(String resource, String named, ViewLoad load) throws Exception {
        // The whole load runs on the FX thread, and its controller or exception is passed back
        // here.
        Object controller = FxThread.call(() -> load.load(resource));
        assertNotNull(controller, resource + " gets no controller");
        if (named != null) {
            // An instance check, so a controller that subclasses the named class also passes.
            assertTrue(Class.forName(named).isInstance(controller), resource + " names " + named);
        }
        // Climbs to Object so that private @FXML fields declared in superclasses are checked too;
        // fields without @FXML are never checked.
        for (Class<?> c = controller.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(FXML.class)) {
                    field.setAccessible(true);
                    assertNotNull(field.get(controller), resource + " leaves " + field.getName() + " empty");
                }
            }
        }
    }

    /** Loads the view of the given resource and hands back its controller. */
    private interface ViewLoad {
        Object load(String resource) throws Exception;
    }
}
