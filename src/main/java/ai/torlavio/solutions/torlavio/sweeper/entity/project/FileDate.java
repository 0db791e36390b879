package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalQueries;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

/**
 * A file's date as the moment it denotes: the comparable value is an
 * {@link Instant}, stored as its ISO 8601 text.
 *
 * <p>A stored date without a zone is read in the zone the caller gives.
 */
@Slf4j
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class FileDate implements Comparable<FileDate> {

    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    /**
     * Shown in place of a missing date.
     */
    private static final String NONE = "—";

    private final Instant moment;

    public static String stamp() {
        return stamp(Clock.systemUTC());
    }

    public static String stamp(Clock clock) {
        // Instant.toString is ISO 8601 in UTC, e.g. 2024-01-02T03:04:05Z, which read parses back
        // as a zoned value.
        return clock.instant().toString();
    }

    /** The file's last-modified time; the current moment when it cannot be read. */
    public static String lastWritten(Path file) {
        try {
            // Falls back to the current moment, so the result is never null.
            return Files.getLastModifiedTime(file).toInstant().toString();
        } catch (IOException unreadable) {
            log.warn("Could not read when {} was written; it is dated by this moment.", file.getFileName(),
                    unreadable);
            return stamp();
        }
    }

    public static FileDate read(String stored, ZoneId zone) {
        // Null, not a FileDate, for absent text; callers must handle null.
        if (stored == null || stored.isBlank())
            return null;
        try {
            // parseBest tries zoned first, so text with an offset keeps its own zone and the zone
            // argument is used only for text without one.
            var parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(stored, ZonedDateTime::from, LocalDateTime::from);
            var moment = parsed instanceof ZonedDateTime zoned
                    ? zoned.toInstant()
                    : ((LocalDateTime) parsed).atZone(zone).toInstant();
            return new FileDate(moment);
        } catch (DateTimeException unreadable) {
            // Unparseable text is logged and treated as no date, not rethrown.
            log.warn("Could not read the file date '{}'; it is shown as none.", stored);
            return null;
        }
    }

    /** Whether {@code stored} is a date-time without a zone; false for blank
     *  or unreadable text. */
    public static boolean writtenWithoutZone(String stored) {
        if (stored == null || stored.isBlank())
            return false;
        try {
            // Text like 2024-01-02T03:04 has no zone query result, so it gives true.
            return DateTimeFormatter.ISO_DATE_TIME.parse(stored).query(TemporalQueries.zone()) == null;
        } catch (DateTimeException unreadable) {
            return false;
        }
    }

    /** The later of two dates; when one is null, the other. */
    public static FileDate later(FileDate first, FileDate second) {
        if (first == null)
            return second;
        if (second == null)
            return first;
        // On equal moments the first is returned.
        if (first.isBefore(second)) return second;
        return first;
    }

    /** As the dialog shows it: wall-clock time in {@code zone}, a dash for
     *  no date. */
    public static String shown(FileDate date, ZoneId zone) {
        // Formats as dd.MM.yyyy HH:mm in the given zone; the stored instant itself is unchanged.
        return date == null ? NONE : date.moment.atZone(zone).format(SHOWN);
    }

    public String stored() {
        return moment.toString();
    }

    public boolean isBefore(FileDate other) {
        // Throws on a null other, unlike the static helpers.
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(FileDate other) {
        return moment.compareTo(other.moment);
    }

    @Override
    public String toString() {
        return stored();
    }
}
