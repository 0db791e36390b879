package ai.fenvavio.documents.internal.txt;

import java.util.function.BooleanSupplier;

/**
 * Checks whether all bytes from 0x80 up are allowed by at least one of two one-byte tables.
 */
final class HighByteChecker {
    private static final int HIGH_BYTE_START = 0x80;

    private final boolean[] winAllowed;
    private final boolean[] isoAllowed;

    HighByteChecker(boolean[] win, boolean[] iso) {
        // The tables are copied so later changes to the given arrays cannot change the check.
        this.winAllowed = win.clone();
        this.isoAllowed = iso.clone();
    }

    /**
     * @param bytes  source bytes
     * @param start  first byte position to check
     * @param cancel the inquiry polled during the check
     * @return {@code true} if there is at least one high byte and all high bytes fit one of the tables
     */
    boolean fitsAnyTable(byte[] bytes, int start, BooleanSupplier cancel) {
        boolean winOk = true;
        boolean isoOk = true;
        boolean sawHigh = false;
        // The loop ends early once a high byte fits neither table, as the answer can no longer be
        // true.
        for (int i = start; i < bytes.length && (winOk || isoOk); i++) {
            CancelPoll.checkpoint(i, cancel);
            int unit = bytes[i] & 0xFF;
            if (unit >= HIGH_BYTE_START) {
                winOk &= winAllowed[unit];
                isoOk &= isoAllowed[unit];
                sawHigh = true;
            }
        }
        // Bytes all below 0x80 give false, so pure ASCII is not claimed as one-byte text.
        return sawHigh && (winOk || isoOk);
    }
}
