package ai.fenvavio.documents.internal.zip;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Streams an entry's decoded bytes, checking CRC, size and ratio bounds as the data flows past. */
final class ZipEntryStream extends InputStream {

    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int MASK_BYTE = 0xFF;

    private final byte[] compressed;     // the whole archive; never copied
    private final ZipEntryInfo entry;
    private final int dataStart;         // offset of the entry's compressed bytes
    private final int compressedLength;  // compressed bytes available to this entry
    private final Inflater inflater = new Inflater(true);   // headerless, per the raw deflate stream in zip
    private final CRC32 crc = new CRC32();
    private final byte[] singleByte = new byte[1];
    private long produced;               // bytes handed to the reader so far
    private int consumed;                // compressed bytes read so far, for stored entries
    private boolean eof;
    private boolean closed;

    ZipEntryStream(byte[] compressed, ZipEntryInfo entry, int dataStart) {
        this.compressed = compressed;
        this.entry = entry;
        this.dataStart = dataStart;
        // The compressed size was checked against the archive length before this stream is built,
        // so the int cast stays in range.
        this.compressedLength = (int) entry.compressedSize();
        this.inflater.setInput(compressed, dataStart, compressedLength);
    }

    @Override
    public int read() {
        return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & MASK_BYTE;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (length == 0) {
            return 0;
        }
        // Reads are capped at 8 KiB so the ratio check runs at least that often.
        int requested = Math.min(length, BUFFER_SIZE);
        int read = entry.isStored() ? copyStored(buffer, offset, requested) : inflateChunk(buffer, offset, requested);
        if (read > 0) {
            produced += read;
            if (produced > entry.uncompressedSize()) {
                throw new ReadStop(StandardReadRefusal.DAMAGED);
            }
            crc.update(buffer, offset, read);
            checkCompressionRatio();
        }
        // The trailer is checked once, on the call where the data runs out, even if that call also
        // returned bytes.
        if (!eof && streamFinished()) {
            eof = true;
            verifyTrailer();
        }
        return read;
    }

    private int copyStored(byte[] buffer, int offset, int length) {
        int n = Math.min(length, compressedLength - consumed);
        if (n == 0) {
            return -1;
        }
        System.arraycopy(compressed, dataStart + consumed, buffer, offset, n);
        consumed += n;
        return n;
    }

    private int inflateChunk(byte[] buffer, int offset, int length) {
        try {
            int n = inflater.inflate(buffer, offset, length);
            if (n > 0) {
                return n;
            }
            // Zero output without finishing means the deflate stream ended early or needs input it
            // was not given.
            if (inflater.finished()) {
                return -1;
            }
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        } catch (DataFormatException ex) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }

    // Past 100 KiB of output, refuses entries that expand more than a thousandfold.
    private void checkCompressionRatio() {
        long compressedRead = entry.isStored() ? consumed : inflater.getBytesRead();
        // For example, 200 KiB of output from under 205 compressed bytes is refused.
        if (produced > 102400L && (double) compressedRead / produced < 0.001) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }

    private boolean streamFinished() {
        return entry.isStored() ? consumed == compressedLength : inflater.finished();
    }

    private void verifyTrailer() {
        // Leftover input after a finished deflate stream counts as damage.
        if ((entry.isStored() || inflater.getRemaining() <= 0)
                && produced == entry.uncompressedSize() && crc.getValue() == entry.crc()) {
            return;
        }
        throw new ReadStop(StandardReadRefusal.DAMAGED);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            // Releases the inflater's native memory; a second close does nothing.
            inflater.end();
        }
    }
}
