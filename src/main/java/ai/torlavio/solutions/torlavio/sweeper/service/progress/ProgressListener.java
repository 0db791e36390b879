package ai.torlavio.solutions.torlavio.sweeper.service.progress;

/**
 * A receiver of the progress reports of a pass over one file.
 */
public interface ProgressListener {

    /** A listener that ignores every report. */
    ProgressListener NO_OP = new ProgressListener() {
        // Both callbacks are empty, so passing this listener costs nothing and no null check is
        // needed where a listener is optional.
        @Override
        public void onStarted(String fileName) {
        }

        @Override
        public void onPage(String fileName, int page, int total) {
        }
    };

    /** A pass over {@code fileName} is starting. */
    void onStarted(String fileName);

    /**
     * Page {@code page} of {@code total} is under way on {@code fileName}.
     */
    void onPage(String fileName, int page, int total);
}
