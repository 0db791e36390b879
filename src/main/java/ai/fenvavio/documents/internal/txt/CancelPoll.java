package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.internal.read.ReadStop;

import java.util.function.BooleanSupplier;

/**
 * Cancellation polling and buffer size shared by the txt scans.
 */
final class CancelPoll {
    /** Number of bytes between two cancellation polls. */
    static final int CHECK_STEP = 65536;
    /** Size of the char buffers used for decoding. */
    static final int COPY_BUFFER_SIZE = 65536;

    private CancelPoll() {
    }

    /**
     * Polls for cancellation when the index is at a step border.
     *
     * @param index  the current position of the scan
     * @param cancel the inquiry consulted for cancellation
     */
    static void checkpoint(int index, BooleanSupplier cancel) {
        // Polls at indices 0, 65536, 131072 and so on; a scan that starts between them polls at
        // the next multiple.
        if (index % CHECK_STEP == 0) {
            ReadStop.checkCancelled(cancel);
        }
    }
}
