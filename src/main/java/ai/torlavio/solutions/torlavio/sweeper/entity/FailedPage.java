package ai.torlavio.solutions.torlavio.sweeper.entity;

import lombok.Getter;

/**
 * A page that could not be processed: it sits among the {@link PageGroup}s with no hits
 * and carries the reason.
 */
@Getter
public final class FailedPage extends PageGroup {

    /** The marker that flags a failed page as a warning. */
    public static final String WARNING_PREFIX = "⚠ ";

    /**
     * This may be null, in which case describe leaves out the reason.
     */
    private final FailureReason reason;
    /** A human-readable tail with the technical cause, when there is one to add. */
    private final String detail;

    public FailedPage(int page, FailureReason reason, String detail) {
        super(page);
        this.reason = reason;
        this.detail = detail;
    }

    public FailedPage(int page, FailureReason reason) {
        this(page, reason, null);
    }

    /** A human-readable description of the failure, with its reason and detail when present. */
    public String describe() {
        var sb = new StringBuilder("Błąd skanowania – strony nie udało się przetworzyć");
        if (reason != null) sb.append(" (").append(reason.getText()).append(')');
        // A blank detail is left out, and a present one is trimmed before it is appended.
        if (detail != null && !detail.isBlank()) sb.append(": ").append(detail.trim());
        return sb.toString();
    }

    public enum FailureReason {
        OCR("błąd OCR – nie rozpoznano tekstu strony"),
        SCANNER("błąd skanera danych wrażliwych");

        @Getter
        private final String text;

        FailureReason(String text) {
            this.text = text;
        }
    }
}
