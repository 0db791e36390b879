package ai.torlavio.solutions.torlavio.sweeper.app.review;

/**
 * Callbacks of a review: {@code opened} runs when the document first appears on screen, and
 * {@code saved} when its changes have been saved.
 */
public record ReviewTrail(Runnable opened, Runnable saved) {}
