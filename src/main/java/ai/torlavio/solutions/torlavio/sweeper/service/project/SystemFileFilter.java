package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells hidden, system and temporary files apart from the files a project works on.
 */
public final class SystemFileFilter {

    private static final Logger log = LoggerFactory.getLogger(SystemFileFilter.class);

    /** Names of files the system leaves in folders, in lower case. */
    private static final Set<String> JUNK_NAMES = Set.of("desktop.ini", "thumbs.db");

    private SystemFileFilter() {
    }

    /** Whether the file has an ignored name or is hidden or a system file on disk. */
    public static boolean isIgnored(Path file) {
        return isIgnoredName(file.getFileName().toString()) || isHiddenOnDisk(file);
    }

    /**
     * Whether a folder entry is ignored, using attributes already read for it where they are DOS
     * attributes. In {@code output} only the junk names count among the name rules.
     */
    public static boolean isIgnoredEntry(String directory, Path entry, BasicFileAttributes attributes) {
        String name = entry.getFileName().toString();
        // Inside the output folder, names starting with "." or "~$" are kept.
        if ("output".equals(directory) ? isJunkName(name) : isIgnoredName(name)) {
            return true;
        }
        // Attributes already read are used to avoid a second read from the disk.
        if (attributes instanceof DosFileAttributes dos) {
            return dos.isHidden() || dos.isSystem();
        }
        return isHiddenOnDisk(entry);
    }

    /** Name rules only: names starting with "." or "~$", temporary files and junk names. */
    public static boolean isIgnoredName(String name) {
        return name.startsWith(".") || name.startsWith("~$") || isJunkName(name);
    }

    private static boolean isJunkName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".tmp") || JUNK_NAMES.contains(lower);
    }

    private static boolean isHiddenOnDisk(Path file) {
        try {
            DosFileAttributes attributes = Files.readAttributes(file, DosFileAttributes.class);
            return attributes.isHidden() || attributes.isSystem();
        } catch (UnsupportedOperationException ignored) {
            // Where DOS attributes are missing, the platform's own hidden rule is used.
            return isHiddenByName(file);
        } catch (NoSuchFileException stoleUnderSelf) {
            // A file that is gone is not listed.
            return true;
        } catch (IOException unreadableNotOnThever) {
            log.warn("Could not read the attributes of {}; it is listed.", file.getFileName(), unreadableNotOnThever);
            // Unreadable attributes err toward listing the file.
            return false;
        }
    }

    private static boolean isHiddenByName(Path file) {
        try {
            return Files.isHidden(file);
        } catch (IOException couldNotAnswer) {
            log.warn("Could not tell whether {} is hidden; it is listed.", file.getFileName(), couldNotAnswer);
            return false;
        }
    }
}
