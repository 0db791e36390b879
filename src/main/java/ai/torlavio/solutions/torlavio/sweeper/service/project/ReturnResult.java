package ai.torlavio.solutions.torlavio.sweeper.service.project;

/** Result of returning one file from {@code review/} to {@code queue/}. */
public sealed interface ReturnResult {

    /** The file returned; carries the name it got in {@code queue/}. */
    record Returned(String newFileName) implements ReturnResult {
    }

    /** The file did not return; carries why. */
    record Rejected(ProjectOperationOutcome outcome) implements ReturnResult {
    }
}
