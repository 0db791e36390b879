package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets an unreadable file aside into the {@code unreadable/} folder beside it, as
 * {@code <name>.<stamp>.<ext>}, so the next write does not overwrite it.
 */
@Slf4j
public final class UnreadableFileQuarantine {

    private static final String UNREADABLE_DIR = "unreadable";
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

    private UnreadableFileQuarantine() {
    }

    /** @return whether the file is out of the way (set aside, or not there at all) */
    public static boolean quarantine(Path file) {
        if (!Files.exists(file)) {
            return true;
        }
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stamped = dot > 0
                ? name.substring(0, dot) + "." + STAMP.format(Instant.now()) + name.substring(dot)
                : name + "." + STAMP.format(Instant.now());
        Path target = file.resolveSibling(UNREADABLE_DIR).resolve(stamped);
        try {
            Files.createDirectories(target.getParent());
            SafeFiles.moveDurably(file, target);
            log.warn("Set the unreadable {} aside as {}.", name, target.getFileName());
            return true;
        } catch (IOException e) {
            log.error("Could not set the unreadable {} aside; it is left where it is.", name, e);
            return false;
        }
    }
}
