package ai.fenvavio.documents.internal.zip;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** Locates the central directory and exposes entry metadata without decompressing any entry data. */
public final class ZipDirectory {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final int EOCD_CD_SIZE_OFFSET = 12;
    private static final int EOCD_CD_OFFSET_OFFSET = 16;
    private static final int EOCD_COMMENT_LEN_OFFSET = 20;
    private static final int MAX_COMMENT_LENGTH = 0xFFFF;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int CENTRAL_FLAGS_OFFSET = 8;
    private static final int CENTRAL_METHOD_OFFSET = 10;
    private static final int CENTRAL_TIME_OFFSET = 12;
    private static final int CENTRAL_DATE_OFFSET = 14;
    private static final int CENTRAL_CRC_OFFSET = 16;
    private static final int CENTRAL_COMPRESSED_SIZE_OFFSET = 20;
    private static final int CENTRAL_UNCOMPRESSED_SIZE_OFFSET = 24;
    private static final int CENTRAL_NAME_LEN_OFFSET = 28;
    private static final int CENTRAL_EXTRA_LEN_OFFSET = 30;
    private static final int CENTRAL_COMMENT_LEN_OFFSET = 32;
    private static final int CENTRAL_LOCAL_OFFSET_OFFSET = 42;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int LOCAL_FLAGS_OFFSET = 6;
    private static final int LOCAL_METHOD_OFFSET = 8;
    private static final int LOCAL_CRC_OFFSET = 14;
    private static final int LOCAL_NAME_LEN_OFFSET = 26;
    private static final int LOCAL_EXTRA_LEN_OFFSET = 28;
    private static final int ENCRYPTED_FLAG = 0x01;
    private static final int DATA_DESCRIPTOR_FLAG = 0x08;   // sizes/crc deferred to a trailing descriptor
    private static final int EXTRA_CHECK_WORDS = 3;
    private static final long ZIP32_MAX = 0xFFFFFFFFL;
    private static final int ZIP16_MAX = 0xFFFF;

    private final ByteBuffer buffer;
    private final List<ZipEntryInfo> entries = new ArrayList<>();
    private final List<Integer> centralOffsets = new ArrayList<>();
    private int centralDirOffset;

    /**
     * The archive bytes are wrapped, not copied; all multi-byte fields in zip headers are
     * little-endian.
     */
    private ZipDirectory(byte[] data) {
        this.buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns empty when no end record is found or any central record is malformed or needs zip64;
     * entries are then never partly filled.
     */
    public static Optional<ZipDirectory> open(byte[] data) {
        ZipDirectory central = new ZipDirectory(data);
        return central.parseCentralDirectory() ? Optional.of(central) : Optional.empty();
    }

    public List<ZipEntryInfo> entries() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Reads the encryption bit from the central record flags, not from the local headers.
     */
    boolean hasEncryptedEntries() {
        return centralOffsets.stream().anyMatch(cdOffset -> (readUnsignedShort(cdOffset + CENTRAL_FLAGS_OFFSET)
                & ENCRYPTED_FLAG) != 0);
    }

    boolean allLocalHeadersValid() {
        return centralOffsets.stream().allMatch(this::checkLocalHeader);
    }

    int getCentralDirOffset() {
        return centralDirOffset;
    }

    /**
     * Data starts after the local header's own name and extra lengths, which may differ from the
     * central ones. For example, a header at 100 with a 9-byte name and 4 extra bytes gives 100 +
     * 30 + 9 + 4 = 143.
     */
    long localDataOffset(ZipEntryInfo e) {
        long localOffset = e.localHeaderOffset();
        if (localOffset + LOCAL_HEADER_SIZE > buffer.capacity()
                || buffer.getInt((int) localOffset) != LOCAL_SIGNATURE) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        int nameLen = readUnsignedShort((int) localOffset + LOCAL_NAME_LEN_OFFSET);
        int extraLen = readUnsignedShort((int) localOffset + LOCAL_EXTRA_LEN_OFFSET);
        return localOffset + LOCAL_HEADER_SIZE + nameLen + extraLen;
    }

    private boolean parseCentralDirectory() {
        int endOfCentralDir = findEndOfCentralDir();
        if (endOfCentralDir < 0) {
            return false;
        }
        // A start offset past the buffer comes back as -1, and an end past the buffer as
        // Integer.MAX_VALUE, so the check below fails in both cases.
        centralDirOffset = readCentralDirStart(endOfCentralDir);
        int centralEnd = readCentralDirEnd(endOfCentralDir);
        if (centralDirOffset < 0 || centralEnd > endOfCentralDir) {
            return false;
        }
        int offset = centralDirOffset;
        // Each record must start with the central signature and fit wholly before centralEnd, so a
        // name, extra or comment length can never read past the directory.
        while (offset < centralEnd) {
            if (offset + CENTRAL_HEADER_SIZE > centralEnd
                    || buffer.getInt(offset) != CENTRAL_SIGNATURE
                    || offset + centralRecordLength(offset) > centralEnd) {
                return false;
            }
            ZipEntryInfo entry = readCentralRecord(offset);
            // An all-ones 32-bit value marks a zip64 field kept in the extra data, which this
            // reader does not parse.
            if (entry.compressedSize() == ZIP32_MAX || entry.localHeaderOffset() == ZIP32_MAX) {
                return false;   // zip64 sizes are unsupported
            }
            entries.add(entry);
            centralOffsets.add(offset);
            offset += centralRecordLength(offset);
        }
        return true;
    }

    private boolean checkLocalHeader(int cdOffset) {
        long localOffset = readUnsignedInt(cdOffset + CENTRAL_LOCAL_OFFSET_OFFSET);
        int nameLen = readUnsignedShort(cdOffset + CENTRAL_NAME_LEN_OFFSET);
        // Bounds are checked before any local field is read; the cast to int only happens once the
        // offset is known to lie inside the buffer.
        if (localOffset + LOCAL_HEADER_SIZE + nameLen > buffer.capacity()
                || buffer.getInt((int) localOffset) != LOCAL_SIGNATURE) {
            return false;
        }
        int lhOffset = (int) localOffset;
        int localFlags = readUnsignedShort(lhOffset + LOCAL_FLAGS_OFFSET);
        // The local name length must equal the central one before the name bytes are compared.
        return readUnsignedShort(lhOffset + LOCAL_NAME_LEN_OFFSET) == nameLen
                && Arrays.equals(buffer.array(), lhOffset + LOCAL_HEADER_SIZE, lhOffset + LOCAL_HEADER_SIZE + nameLen,
                        buffer.array(), cdOffset + CENTRAL_HEADER_SIZE, cdOffset + CENTRAL_HEADER_SIZE + nameLen)
                && readUnsignedShort(lhOffset + LOCAL_METHOD_OFFSET) == readUnsignedShort(cdOffset + CENTRAL_METHOD_OFFSET)
                && (localFlags & ENCRYPTED_FLAG) == (readUnsignedShort(cdOffset + CENTRAL_FLAGS_OFFSET) & ENCRYPTED_FLAG)
                && ((localFlags & DATA_DESCRIPTOR_FLAG) != 0 || localNameMatches(lhOffset, cdOffset));
    }

    // Compares crc, compressed size and uncompressed size of the local and central headers.
    private boolean localNameMatches(int lhOffset, int cdOffset) {
        // The crc, compressed size and uncompressed size are three consecutive 4-byte words at the
        // same relative layout in both headers.
        for (int field = 0; field < EXTRA_CHECK_WORDS; field++) {
            if (buffer.getInt(lhOffset + LOCAL_CRC_OFFSET + field * 4)
                    != buffer.getInt(cdOffset + CENTRAL_CRC_OFFSET + field * 4)) {
                return false;
            }
        }
        return true;
    }

    private int readCentralDirStart(int endOfCentralDir) {
        long offset = readUnsignedInt(endOfCentralDir + EOCD_CD_OFFSET_OFFSET);
        // Offsets at or past the end of the buffer are rejected with -1.
        return offset < buffer.capacity() ? (int) offset : -1;
    }

    private int readCentralDirEnd(int endOfCentralDir) {
        long size = readUnsignedInt(endOfCentralDir + EOCD_CD_SIZE_OFFSET);
        // Computed in long so a start plus a size near 4 GiB cannot overflow int; a -1 start only
        // ever yields an end that is rejected.
        long end = readCentralDirStart(endOfCentralDir) + size;
        return end <= buffer.capacity() ? (int) end : Integer.MAX_VALUE;
    }

    private int centralRecordLength(int offset) {
        return CENTRAL_HEADER_SIZE + readUnsignedShort(offset + CENTRAL_NAME_LEN_OFFSET)
                + readUnsignedShort(offset + CENTRAL_EXTRA_LEN_OFFSET)
                + readUnsignedShort(offset + CENTRAL_COMMENT_LEN_OFFSET);
    }

    private ZipEntryInfo readCentralRecord(int offset) {
        int nameLen = readUnsignedShort(offset + CENTRAL_NAME_LEN_OFFSET);
        byte[] nameBytes = new byte[nameLen];
        // Record bounds were checked by the caller before this read.
        buffer.get(offset + CENTRAL_HEADER_SIZE, nameBytes);
        Optional<String> utf8Name = decodeUtf8(nameBytes);
        return new ZipEntryInfo(
                utf8Name.orElseGet(() -> new String(nameBytes, StandardCharsets.ISO_8859_1)),
                readUnsignedShort(offset + CENTRAL_METHOD_OFFSET),
                readUnsignedInt(offset + CENTRAL_CRC_OFFSET),
                readUnsignedInt(offset + CENTRAL_COMPRESSED_SIZE_OFFSET),
                readUnsignedInt(offset + CENTRAL_UNCOMPRESSED_SIZE_OFFSET),
                readUnsignedInt(offset + CENTRAL_LOCAL_OFFSET_OFFSET),
                new ZipEntryInfo.DosDateTime(readUnsignedShort(offset + CENTRAL_DATE_OFFSET),
                        readUnsignedShort(offset + CENTRAL_TIME_OFFSET)),
                utf8Name.isPresent());
    }

    private long readUnsignedInt(int offset) {
        return buffer.getInt(offset) & 0xFFFFFFFFL;
    }

    private static Optional<String> decodeUtf8(byte[] bytes) {
        try {
            return Optional.of(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString());
        } catch (CharacterCodingException ex) {
            return Optional.empty();
        }
    }

    private int readUnsignedShort(int offset) {
        return buffer.getShort(offset) & 0xFFFF;
    }

    private int findEndOfCentralDir() {
        // Scans backward from the last place a 22-byte end record fits; a buffer shorter than 22
        // bytes makes the loop run zero times.
        int firstCandidate = buffer.capacity() - EOCD_SIZE;
        // The trailing comment can be at most 65535 bytes, bounding the search.
        int lastCandidate = Math.max(0, firstCandidate - MAX_COMMENT_LENGTH);
        for (int offset = firstCandidate; offset >= lastCandidate; offset--) {
            if (buffer.getInt(offset) == EOCD_SIGNATURE
                    && offset + EOCD_SIZE + readUnsignedShort(offset + EOCD_COMMENT_LEN_OFFSET) == buffer.capacity()) {
                return offset;
            }
        }
        return -1;
    }
}
