package ai.fenvavio.documents.internal.zip;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Month;

/** Metadata of one zip entry as read from the central directory. */
public record ZipEntryInfo(String name, int method, long crc, long compressedSize,
        long uncompressedSize, long localHeaderOffset, DosDateTime dosTime, boolean utf8) {

    private static final int METHOD_STORED = 0;
    private static final int METHOD_DEFLATED = 8;

    public boolean isStored() {
        return method == METHOD_STORED;
    }

    public boolean isDeflated() {
        return method == METHOD_DEFLATED;
    }

    @Override
    public String toString() {
        // The name is left out of the text.
        return "ZipEntryInfo[method " + method + ", " + compressedSize + " bytes]";
    }

    public record DosDateTime(int date, int time) {

        private static final int DOS_BASE_YEAR = 1980;
        public static final LocalDateTime DOS_EPOCH = LocalDateTime.of(DOS_BASE_YEAR, Month.JANUARY, 1, 0, 0);

        public LocalDateTime toLocalDateTime() {
            try {
                // Date bits are year-since-1980 (7), month (4), day (5); time bits are hour (5),
                // minute (6), seconds/2 (5). For example, date 0x5A21 gives 2025-01-01.
                return LocalDateTime.of(
                        (date >> 9) + DOS_BASE_YEAR,
                        (date >> 5) & 0xF,
                        date & 0x1F,
                        time >> 11,
                        (time >> 5) & 0x3F,
                        (time & 0x1F) * 2);
            } catch (DateTimeException ex) {
                // Out-of-range fields such as month 0 fall back to the DOS epoch instead of
                // failing.
                return DOS_EPOCH;
            }
        }
    }
}
