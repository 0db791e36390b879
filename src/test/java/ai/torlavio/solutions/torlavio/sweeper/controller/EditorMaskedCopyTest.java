/*
 * Drives the plain editor through its real JavaFX UI. A one-page PDF is generated and opened, and
 * the test waits for the hit tree to fill. It then changes tree cells and fires toolbar buttons
 * found by their labels, and checks the outcome in files and editor state. The save dialog is a
 * system window, so keystrokes reach it through xdotool, which needs an X display. Workspace data,
 * the key file and history containers all live under the temp home set as user.home before FX
 * starts.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.app.Workspace;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlement;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.profile.DataDirectory;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.EntitlementState;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.ui.FxThread;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A PDF opened in the plain editor: its hits stand in the tree, one is unticked there, and the
 * masked copy saved from the toolbar covers the ticked hits and leaves the unticked one readable.
 * A document kept in history and reopened from there can be worked on, and so can the editor
 * after a kept copy that no longer reads fails to reopen.
 */
class EditorMaskedCopyTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void startFx() {
        System.setProperty("user.home", home.toString());
        FxThread.start();
        FxThread.startEngine();
    }

    @Test
    void untickedHitStaysInTheMaskedCopy(@TempDir Path work) throws Exception {
        // The text holds an e-mail address, a PESEL and a phone number.
        File pdf = samplePdf(work);
        Stage stage = FxThread.call(Stage::new);
        EditorController editor = startEditor(stage, EnumSet.of(Entitlement.PDF_USE));
        FxThread.run(() -> editor.openFile(pdf));

        @SuppressWarnings("unchecked")
        TreeTableView<TreeNode> tree = (TreeTableView<TreeNode>) FxThread.call(
                () -> stage.getScene().lookup("#treeTableView"));
        // At least two approved hits are needed: one to untick and at least one that must stay
        // masked.
        FxThread.waitFor(() -> leaves(tree.getRoot()).size() >= 2, 180);
        List<TreeItem<TreeNode>> hits = FxThread.call(() -> leaves(tree.getRoot()));
        // The first hit in tree order is unticked; the words of the rest are read on the FX thread
        // as the ones the copy must hide.
        TreeItem<TreeNode> unticked = hits.getFirst();
        BoxEntry kept = (BoxEntry) unticked.getValue();
        List<String> masked = FxThread.call(() -> hits.stream().skip(1)
                .map(item -> ((BoxEntry) item.getValue()).getWord()).toList());

        @SuppressWarnings("unchecked")
        TreeTableColumn<TreeNode, Boolean> approve = (TreeTableColumn<TreeNode, Boolean>) tree.getColumns().getFirst();
        FxThread.run(() -> ((BooleanProperty) approve.getCellObservableValue(unticked)).set(false));
        assertEquals(BoxState.REJECTED, FxThread.call(kept::getState));

        // The save asks for its target in the system's file dialog, answered as a user would.
        File target = work.resolve("umowa_zanonimizowana.pdf").toFile();
        // Fired without waiting, because the dialog it opens stays open until xdotool answers it.
        Platform.runLater(() -> button(stage, "Zapisz PDF").fire());
        // search --sync waits for the window by its title. The test then focuses it, selects the
        // name field and types the full path with 20 ms between keys.
        xdotool("search", "--sync", "--name", "Zapisz jako PDF", "windowfocus", "--sync",
                "key", "ctrl+a", "type", "--delay", "20", target.getAbsolutePath());
        xdotool("key", "Return");
        // Waits until the file exists and the editor reports no write in progress, so the text is
        // read from a finished file.
        FxThread.waitFor(() -> target.isFile() && !editor.isWritingFile(), 120);

        String saved;
        try (PDDocument copy = PDDocument.load(target)) {
            saved = new PDFTextStripper().getText(copy);
        }
        assertTrue(saved.contains(kept.getWord()), "the unticked hit stays readable");
        for (String word : masked) {
            assertFalse(saved.contains(word), word + " is masked");
        }
        assertTrue(Files.size(target.toPath()) > 0);
    }

    /**
     * A document kept with "Zapisz pracę" and reopened from the Historia menu can be worked on: the
     * editor does not stay blocked once the copy is loaded, nor once a damaged copy fails to load.
     */
    @Test
    void documentReopenedFromHistoryIsNotBlocked(@TempDir Path work) throws Exception {
        File pdf = samplePdf(work);
        Stage stage = FxThread.call(Stage::new);
        EditorController editor = startEditor(stage, EnumSet.of(Entitlement.PDF_USE, Entitlement.HISTORY));
        FxThread.run(() -> editor.openFile(pdf));
        @SuppressWarnings("unchecked")
        TreeTableView<TreeNode> tree = (TreeTableView<TreeNode>) FxThread.call(
                () -> stage.getScene().lookup("#treeTableView"));
        FxThread.waitFor(() -> leaves(tree.getRoot()).size() >= 2, 180);
        TreeItem<TreeNode> first = FxThread.call(tree::getRoot);

        FxThread.run(() -> button(stage, "Zapisz pracę").fire());
        reopenFromHistory(stage);
        // The reopen is done when the tree has a new root with hits again and the session no
        // longer points at the original file.
        FxThread.waitFor(() -> tree.getRoot() != first && leaves(tree.getRoot()).size() >= 2
                && !pdf.equals(editor.getSession().getFile()), 120);
        assertFalse(FxThread.call(tree::isDisabled), "the reopened document can be worked on");

        // The containers still decrypt, but their originals no longer parse, so the next reopen
        // must end in FAILED.
        damageKeptOriginals();
        reopenFromHistory(stage);
        FxThread.waitFor(() -> editor.getEditorState().activity() == DocumentActivity.FAILED, 120);
        assertFalse(FxThread.call(() -> button(stage, "Otwórz").isDisabled()), "the editor still opens files");
    }

    /** The Historia menu lists the document once it is kept; its entry reopens it. */
    private static void reopenFromHistory(Stage stage) throws Exception {
        // Retried because the entry may not be listed until the kept copy is written. Each try
        // opens the menu, looks for the entry in every open context menu, hides the menus and
        // fires the entry if one was found.
        FxThread.waitFor(() -> {
            button(stage, "Historia").fire();
            List<ContextMenu> menus = Window.getWindows().stream()
                    .filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast).toList();
            var entry = menus.stream().flatMap(menu -> menu.getItems().stream())
                    .filter(item -> item.getText() != null && item.getText().startsWith("umowa.pdf")).findFirst();
            menus.forEach(ContextMenu::hide);
            entry.ifPresent(MenuItem::fire);
            return entry.isPresent();
        }, 60);
    }

    /** Puts bytes that are no PDF in place of the original in every history container, which still decrypts. */
    private static void damageKeptOriginals() throws Exception {
        // Same data root and key file as the workspace, so the store can decrypt and rewrite its
        // containers.
        Path root = DataDirectory.fromEnvironment().path();
        var store = new EncryptedFileStore(new EncryptedFiles(new FileSecretProvider(root.resolve("key.secret"))));
        try (var files = Files.walk(root)) {
            // Each .mcs container is rebuilt with the same entry names. Entries under original/
            // get three bytes, and all others are copied as they were.
            for (Path container : files.filter(path -> path.toString().endsWith(".mcs")).toList()) {
                var damaged = new ByteArrayOutputStream();
                try (var in = new ZipInputStream(new ByteArrayInputStream(store.read(container)));
                     var out = new ZipOutputStream(damaged)) {
                    // On a ZipInputStream, readAllBytes reads only the current entry.
                    for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        out.write(entry.getName().startsWith("original/") ? new byte[] {1, 2, 3} : in.readAllBytes());
                    }
                }
                // Written back through the store, so the container is encrypted again.
                store.write(container, damaged.toByteArray());
            }
        }
    }

    private static File samplePdf(Path work) throws Exception {
        File pdf = work.resolve("umowa.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 12);
                text.newLineAtOffset(72, 700);
                text.showText("Kontakt: jan.kowalski@example.com, PESEL 44051401359, tel. 601 234 567");
                text.endText();
            }
            document.save(pdf);
        }
        return pdf;
    }

    /** Starts the workspace with the grants as the launcher does once a licence is accepted. */
    private static EditorController startEditor(Stage stage, EnumSet<Entitlement> grants) throws Exception {
        Entitlements granted = new Entitlements(grants);
        Workspace workspace = FxThread.call(() -> {
            Workspace started = new Workspace(stage, Edition.STANDARD, ExtensionSet.fromEntitlements(granted),
                    granted, EntitlementState.fromEntitlements(granted), new LicenseService());
            started.start();
            stage.show();
            return started;
        });
        // The editor is read from the workspace's private editorScreen field.
        return (EditorController) field(workspace, "editorScreen");
    }

    /**
     * The first button whose label matches exactly; throws if there is none.
     */
    private static Button button(Stage stage, String text) {
        return stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> node instanceof Button button && text.equals(button.getText()))
                .map(Button.class::cast).findFirst().orElseThrow();
    }

    /** Runs xdotool, ending it if it has not finished within a minute. */
    private static void xdotool(String... args) throws Exception {
        var command = new ArrayList<String>(List.of("xdotool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // Forcibly ended after 60 seconds; its exit code is not checked.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    /**
     * Collects approved BoxEntry items at any depth, so rejected hits drop out. A null root gives
     * an empty list, so polling can start before the tree has a root.
     */
    private static List<TreeItem<TreeNode>> leaves(TreeItem<TreeNode> root) {
        List<TreeItem<TreeNode>> found = new ArrayList<>();
        if (root == null) {
            return found;
        }
        for (TreeItem<TreeNode> child : root.getChildren()) {
            if (child.getValue() instanceof BoxEntry box && box.getState() == BoxState.APPROVED) {
                found.add(child);
            }
            found.addAll(leaves(child));
        }
        return found;
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
