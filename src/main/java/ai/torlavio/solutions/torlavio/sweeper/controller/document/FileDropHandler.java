package ai.torlavio.solutions.torlavio.sweeper.controller.document;

import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.SceneFollower;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TrailingSpaceSegment;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * Routes files dropped anywhere on a screen to {@code onFilesDropped}, split into supported and
 * rejected files. A drop is only offered while {@code readyForDrops} allows it. A drag-over node
 * is shown while a drag with a supported file hovers and hidden again on exit and on drop.
 *
 * <p>The filters sit on whatever scene holds the screen, following it through a
 * {@link SceneFollower}.
 */
public class FileDropHandler {

    private final Node overlay;
    private final Predicate<File> isSupported;
    private final Consumer<Drop> onFilesDropped;
    private final BooleanSupplier readyForDrops;

    /**
     * A drop split into what the app can open (supported) and what it cannot so the receiver can
     * show a message describing problem files.
     */
    public record Drop(List<File> supported, List<File> rejected) {}

    /**
     * The handlers are kept in fields so removeEventFilter gets the very instances that were
     * added. A fresh method reference would not match, and the filters would stay on the scene.
     */
    private final EventHandler<DragEvent> dragOver = this::onDragOver;
    private final EventHandler<DragEvent> dragExited = this::onDragExited;
    private final EventHandler<DragEvent> dragDropped = this::onDragDropped;

    private final SceneFollower sceneFollower;

    /**
     * Installs the handler for as long as {@code screen} is displayed somewhere.
     *
     * @param isSupported  the supported file types
     * @param overlay      the drag-over node to float above the screen; may be {@code null}
     * @param onFilesDropped receives the split drop whenever it holds any file
     */
    public FileDropHandler(
            Node screen, Node overlay,
            Predicate<File> isSupported,
            Consumer<Drop> onFilesDropped) {
        this(screen, overlay, isSupported, onFilesDropped, () -> true);
    }

    /**
     * Installs the handler for as long as {@code screen} is displayed somewhere.
     *
     * @param isSupported  the supported file types
     * @param overlay      the drag-over node to float above the screen; may be {@code null}
     * @param onFilesDropped receives the split drop whenever it holds any file
     * @param readyForDrops whether a drop may be accepted right now; a held drag neither shows the
     *                     overlay nor accepts a file
     */
    public FileDropHandler(
            Node screen, Node overlay,
            Predicate<File> isSupported,
            Consumer<Drop> onFilesDropped,
            BooleanSupplier readyForDrops) {
        this.overlay = overlay;
        this.isSupported = isSupported;
        this.onFilesDropped = onFilesDropped;
        this.readyForDrops = readyForDrops;
        sceneFollower = SceneFollower.follow(screen, this::addFilters, this::removeFilters);
    }

    /**
     * Stops following the screen.
     */
    public void uninstall() {
        sceneFollower.stop();
    }

    private void addFilters(Scene scene) {
        scene.addEventFilter(DragEvent.DRAG_OVER, dragOver);
        scene.addEventFilter(DragEvent.DRAG_EXITED, dragExited);
        scene.addEventFilter(DragEvent.DRAG_DROPPED, dragDropped);
    }

    private void removeFilters(Scene scene) {
        scene.removeEventFilter(DragEvent.DRAG_OVER, dragOver);
        scene.removeEventFilter(DragEvent.DRAG_EXITED, dragExited);
        scene.removeEventFilter(DragEvent.DRAG_DROPPED, dragDropped);

        // Hiding here keeps the overlay from staying up when the screen leaves its scene during a
        // drag.
        setOverlayVisible(false);
    }

    private void onDragOver(DragEvent event) {
        Dragboard dragboard = event.getDragboard();

        // readyForDrops is checked first, so a held drag skips the file checks entirely.
        boolean hasSupported = readyForDrops.getAsBoolean()
                               && dragboard.hasFiles()
                               && !supported(dragboard.getFiles()).isEmpty();

        setOverlayVisible(hasSupported);

        // Only a drag accepted here is offered a drop. An unsupported drag is neither accepted nor
        // consumed.
        if (hasSupported) {
            event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        }
    }

    private void onDragExited(DragEvent event) {
        setOverlayVisible(false);
        event.consume();
    }

    private void onDragDropped(DragEvent event) {
        // The overlay is hidden before the early return, so it never stays up after any drop.
        setOverlayVisible(false);

        // Only a drop whose gesture target is the event's source is handled.
        if (event.getGestureTarget() != event.getSource()) {
            return;
        }

        Dragboard dragboard = event.getDragboard();
        // Entries that cannot be files are removed before the split and show up in neither list.
        List<File> all = dragboard.hasFiles()
                ? dragboard.getFiles().stream().filter(FileDropHandler::mayBeAFile).toList()
                : List.of();

        Drop drop = new Drop(
                all.stream().filter(isSupported).toList(),
                all.stream().filter(file -> !isSupported.test(file)).toList());
        // A drop counts as accepted when any file remains, even if all of them are rejected, so
        // the receiver can report them. A drop with no files is completed as not accepted and
        // never passed on.
        boolean accepted = !all.isEmpty();

        if (accepted) {
            onFilesDropped.accept(drop);
        }

        event.setDropCompleted(accepted);
        event.consume();
    }

    /**
     * This applies the same mayBeAFile test as the drop, so the overlay shows only when at least
     * one entry would land in the supported list.
     */
    private List<File> supported(List<File> files) {
        return files.stream().filter(file -> mayBeAFile(file) && isSupported.test(file)).toList();
    }

    /**
     * Whether a dragged entry may be a file: a regular file, or one that
     * {@link TrailingSpaceSegment} finds and whose name has an extension.
     */
    private static boolean mayBeAFile(File file) {
        // Null entries are excluded. An entry that is not a regular file and has no extension
        // never counts as a file.
        return file != null && (file.isFile() || (TrailingSpaceSegment.findTrailingSpaceSegment(file)
                .isPresent() && !FileNames.extension(file.getName()).isEmpty()));
    }

    /**
     * @param visible also unmanages the overlay, so a hidden one does not hold space in the layout of
     *                its host.
     */
    private void setOverlayVisible(boolean visible) {
        if (overlay != null) {
            overlay.setVisible(visible);
            overlay.setManaged(visible);
        }
    }
}
