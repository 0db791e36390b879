package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNotices;

import java.util.function.UnaryOperator;

/** Phase of per-file processing, each with its own out-of-memory message for a file name. */
enum FilePhase {
    SCAN(SaveNotices::scanOutOfMemoryMessage),
    PREPARE(SaveNotices::processOutOfMemoryMessage),
    SAVE(SaveNotices::saveOutOfMemoryMessage);

    private final UnaryOperator<String> outOfMemory;

    FilePhase(UnaryOperator<String> outOfMemory) {
        this.outOfMemory = outOfMemory;
    }

    /**
     * Each phase maps a file name to its own out-of-memory text, so reported memory errors show
     * which step failed.
     */
    String outOfMemory(String fileName) {
        return outOfMemory.apply(fileName);
    }
}
