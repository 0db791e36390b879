package ai.fenvavio.documents.internal.txt;

/**
 * Width of a single code unit of a text encoding and the reading of such a unit from
 * a block of bytes. In UTF-16 each unit is made of two bytes, so a lone trailing byte
 * gives no unit.
 */
enum CodeUnits {
    /** One byte is one unit. */
    SINGLE_BYTE(1) {
        @Override
        int unitAt(byte[] bytes, int at) {
            // Masking with 0xFF turns the signed Java byte into 0..255, so byte 0xE9 gives 233
            // rather than -23.
            return bytes[at] & 0xFF;
        }
    },
    /** Two bytes per unit, low byte first. */
    UTF_16_LITTLE_ENDIAN(2) {
        @Override
        int unitAt(byte[] bytes, int at) {
            // The unit needs the byte at at+1 as well, so the check stops a lone trailing byte
            // from being read past the end; bytes 0x41 0x00 give 0x0041.
            return at + 1 < bytes.length ? (bytes[at] & 0xFF) | ((bytes[at + 1] & 0xFF) << 8) : NO_UNIT;
        }
    },
    /** Two bytes per unit, high byte first. */
    UTF_16_BIG_ENDIAN(2) {
        @Override
        int unitAt(byte[] bytes, int at) {
            // Bytes 0x00 0x41 give 0x0041, the mirror of the little endian case.
            return at + 1 < bytes.length ? ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF) : NO_UNIT;
        }
    };

    /** Indicator that there is no full unit left. */
    static final int NO_UNIT = -1;

    private final int width;

    CodeUnits(int width) {
        this.width = width;
    }

    /**
     * Width of one unit in bytes.
     *
     * @return amount of bytes per unit
     */
    int width() {
        return width;
    }

    /**
     * Returns the unit starting at the given byte position, or {@link #NO_UNIT} if fewer than
     * {@link #width()} bytes remain there.
     *
     * @param bytes source bytes
     * @param at    first byte position of the unit
     * @return the read unit or {@link #NO_UNIT}
     */
    abstract int unitAt(byte[] bytes, int at);
}
