package ai.fenvavio.documents.internal.zip;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.zip.ZipEntry;

/** Picks names and timestamps for writing zip entries by those of the entries already present. */
public final class ZipEntryFactory {

    private final boolean allUtf8;
    private final boolean preserveTimes;

    private ZipEntryFactory(List<ZipEntryInfo> entries, boolean preserveTimes) {
        // With no entries, allUtf8 is true and UTF-8 is used.
        this.allUtf8 = entries.stream().allMatch(ZipEntryInfo::utf8);
        this.preserveTimes = preserveTimes;
    }

    /** Entries keep their original DOS timestamps. */
    public static ZipEntryFactory forUtf8(List<ZipEntryInfo> existingEntries) {
        return new ZipEntryFactory(existingEntries, true);
    }

    /** All entries get the DOS epoch timestamp. */
    public static ZipEntryFactory forLegacy(List<ZipEntryInfo> existingEntries) {
        return new ZipEntryFactory(existingEntries, false);
    }

    public Charset charset() {
        return allUtf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    public ZipEntry entryForInfo(ZipEntryInfo info) {
        boolean nameNeedsUtf8 = !info.utf8();
        // Names that were not read as UTF-8 are already ISO-8859-1 strings and are kept as read;
        // UTF-8 names in a mixed archive are re-encoded so their bytes pass through the ISO-8859-1
        // charset unchanged.
        String name = allUtf8 || nameNeedsUtf8 ? info.name() : toLatin1(info.name());
        LocalDateTime timestamp = preserveTimes ? info.dosTime().toLocalDateTime() : ZipEntryInfo.DosDateTime.DOS_EPOCH;
        return newZipEntry(name, timestamp);
    }

    public ZipEntry entryForName(String name) {
        return newZipEntry(allUtf8 ? name : toLatin1(name), ZipEntryInfo.DosDateTime.DOS_EPOCH);
    }

    private static ZipEntry newZipEntry(String name, LocalDateTime timestamp) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTimeLocal(nudgeFromEpoch(timestamp));
        return entry;
    }

    private static String toLatin1(String name) {
        // Each UTF-8 byte becomes one char, so writing with ISO-8859-1 reproduces the UTF-8 bytes.
        return new String(name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    // A timestamp exactly at the DOS epoch is moved one millisecond later.
    private static LocalDateTime nudgeFromEpoch(LocalDateTime timestamp) {
        // This keeps the DOS epoch from being written as an exact epoch value; the extra
        // millisecond is below DOS two-second precision.
        return timestamp.equals(ZipEntryInfo.DosDateTime.DOS_EPOCH)
                ? timestamp.plus(1, ChronoUnit.MILLIS)
                : timestamp;
    }
}
