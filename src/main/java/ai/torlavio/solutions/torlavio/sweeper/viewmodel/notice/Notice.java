package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

/**
 * A notice: its title and its message text.
 */
public record Notice(String title, String message) {}
