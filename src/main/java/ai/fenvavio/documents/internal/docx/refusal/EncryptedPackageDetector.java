package ai.fenvavio.documents.internal.docx.refusal;

import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Cheap up-front detection of an encrypted OOXML package.
 *
 * <p>Encrypted DOCX files are OLE compound files carrying a directory entry
 * named {@code EncryptedPackage}.
 */
public final class EncryptedPackageDetector {

    private EncryptedPackageDetector() {
    }

    /** The magic directory-entry name, UTF-16LE as it sits in the directory sector. */
    private static final byte[] ENCRYPTED_PACKAGE_MARKER =
            "EncryptedPackage\0".getBytes(java.nio.charset.StandardCharsets.UTF_16LE);

    /** Offset where the scan for directory entries starts, in bytes. */
    private static final int SECTOR_SIZE = 512;

    /** The fixed size of one compound-file directory entry, in bytes. */
    private static final int DIRECTORY_ENTRY_SIZE = 128;

    /** Offset of the entry's name-length field. */
    private static final int NAME_LENGTH_OFFSET = 64;

    /** Offset of the entry's object-type field and its stream type value. */
    private static final int TYPE_OFFSET = 66;
    private static final int STREAM_OBJECT_TYPE = 2;

    /**
     * Reports whether the bytes look like an encrypted OOXML package.
     *
     * @param bytes the bytes of the file
     * @return the encrypted-document refusal, or the not-this-format refusal when
     * the marker is absent
     */
    public static ReadRefusal detect(byte[] bytes) {
        // Compound-file fields are little-endian, which the name-length field read depends on.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Slots are tried every 128 bytes from offset 512. A slot is only tried while a whole
        // entry fits, so a file under 640 bytes always gives NOT_THIS_FORMAT.
        for (int entry = SECTOR_SIZE; entry + DIRECTORY_ENTRY_SIZE <= bytes.length; entry += DIRECTORY_ENTRY_SIZE) {
            if (matchesEntry(buffer, entry)) {
                return StandardReadRefusal.ENCRYPTED;
            }
        }
        return StandardReadRefusal.NOT_THIS_FORMAT;
    }

    private static boolean matchesEntry(ByteBuffer buffer, int entry) {
        // The name-length field counts bytes including the terminator. "EncryptedPackage" plus NUL
        // is 17 UTF-16LE characters, which is 34 bytes. The entry must also be a stream.
        if (buffer.getShort(entry + NAME_LENGTH_OFFSET) != ENCRYPTED_PACKAGE_MARKER.length
                || buffer.get(entry + TYPE_OFFSET) != STREAM_OBJECT_TYPE) {
            return false;
        }
        // The name occupies the first bytes of the entry and is compared byte for byte, terminator
        // included.
        for (int i = 0; i < ENCRYPTED_PACKAGE_MARKER.length; i++) {
            if (buffer.get(entry + i) != ENCRYPTED_PACKAGE_MARKER[i]) {
                return false;
            }
        }
        return true;
    }
}
