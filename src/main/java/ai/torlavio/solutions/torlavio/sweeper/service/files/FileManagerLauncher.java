/*
 * Opens a directory in the system file manager after creating it; openInBackground runs this on a
 * named daemon thread and logs failures instead of throwing them.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.files;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileManagerLauncher {
    public void openInBackground(
            Path path,
            String threadName) {
        Thread opener = new Thread(() -> {
            try {
                openInFileManager(path);
            } catch (IOException | RuntimeException e) {
                log.error("Could not open {} in the system file manager.", path, e);
            }
        }, threadName);
        // Daemon, so a slow or hanging launch never keeps the JVM alive.
        opener.setDaemon(true);
        opener.start();
    }

    public void openInFileManager(Path path) throws IOException {
        // Creates the directory and any missing parents first, so the file manager gets an
        // existing path.
        Files.createDirectories(path);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // OS names containing "win" launch explorer.exe; others use the AWT Desktop OPEN action,
        // or throw when it is unsupported.
        if (os.contains("win")) {
            new ProcessBuilder("explorer.exe", path.toString()).start();
        } else {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(path.toFile());
            } else {
                throw new UnsupportedOperationException(
                        "Otwieranie lokalizacji nie jest wspierane w tym systemie.");
            }
        }
        log.info("Opened location in the system file manager: {}", path);
    }
}
