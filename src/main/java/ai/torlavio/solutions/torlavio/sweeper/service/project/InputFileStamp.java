package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Whether a file on disk is the file a record was stamped from. A stamp is
 * {@code size/lastModified/creationTime} of the file, in millis.
 *
 * <p>A missing stamp cannot be compared. A file whose attributes fail to read
 * is warned about once, until they can be read again.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class InputFileStamp {

    private static final long HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    /** The paths whose attributes failed to read since their last successful read. */
    private static final Set<Path> unreadablePaths = ConcurrentHashMap.newKeySet();

    /** How a stamp relates to the one recorded. */
    public enum Match {
        /** One of the stamps is missing. */
        NOT_COMPARED,
        /** The stamps are equal. */
        SAME_FILE,
        /**
         * Same size, modification time shifted by exactly one hour and creation
         * time shifted by the same amount.
         */
        SAME_FILE_AFTER_CLOCK_CHANGE,
        /** Same size and modification time, another creation time. */
        SAME_FILE_NEW_CREATION_TIME,
        /** The stamps do not match. */
        ANOTHER_FILE
    }

    /** Whether the stamps show another file. */
    public static boolean isAnotherFile(String recordStamp, String pathStamp) {
        return compare(recordStamp, pathStamp) == Match.ANOTHER_FILE;
    }

    /** Whether the stamps were compared and show the same file. */
    public static boolean isSameFile(String recordStamp, String pathStamp) {
        var match = compare(recordStamp, pathStamp);
        return match != Match.NOT_COMPARED && match != Match.ANOTHER_FILE;
    }

    public static Match compare(String recordStamp, String pathStamp) {
        if (recordStamp == null || pathStamp == null) {
            return Match.NOT_COMPARED;
        }
        if (recordStamp.equals(pathStamp)) {
            return Match.SAME_FILE;
        }
        long[] record = parseStamp(recordStamp);
        long[] disk = parseStamp(pathStamp);
        // Size is compared first; a different size, or a stamp that does not parse, is always
        // another file.
        if (record.length == 0 || disk.length == 0 || record[0] != disk[0]) {
            return Match.ANOTHER_FILE;
        }
        // Only the creation time differs here, since equal strings returned earlier.
        if (record[1] == disk[1]) {
            return Match.SAME_FILE_NEW_CREATION_TIME;
        }
        return isClockShift(record, disk) ? Match.SAME_FILE_AFTER_CLOCK_CHANGE : Match.ANOTHER_FILE;
    }

    /**
     * Builds the stamp {@code <size>/<lastModified>/<creationTime>} of the file,
     * times in millis; {@code null} when its attributes cannot be read.
     */
    public static String stampOf(Path path) {
        // The normalized absolute path is the key, so one file reached by different relative paths
        // is warned about once.
        Path identity = path.toAbsolutePath().normalize();
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            // A successful read clears the mark, so a later failure warns again.
            unreadablePaths.remove(identity);
            return attributes.size()
                    + "/" + attributes.lastModifiedTime().toMillis()
                    + "/" + attributes.creationTime().toMillis();
        } catch (IOException e) {
            // add returns false while the path is already marked, which limits the warning to one
            // per run of failures.
            if (unreadablePaths.add(identity)) {
                log.warn("Could not read the attributes of {}; it is not told from another file of its name until they can be read again.",
                        path.getFileName(), e);
            }
            return null;
        }
    }

    private static boolean isClockShift(long[] record, long[] disk) {
        long offset = disk[1] - record[1];
        // Both times must move by the same one hour; for example modification 1000 to 3601000 with
        // creation 500 to 3600500 matches, but a creation shift of 0 does not.
        return Math.abs(offset) == HOUR_MILLIS && disk[2] - record[2] == offset;
    }

    private static long[] parseStamp(String stamp) {
        // The stamp has no spaces or other separators; anything but three numbers parses to an
        // empty array, which compare treats as another file.
        String[] parts = stamp.split("/");
        if (parts.length != 3) {
            return new long[0];
        }
        try {
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1]),
                    Long.parseLong(parts[2])};
        } catch (NumberFormatException e) {
            return new long[0];
        }
    }
}
