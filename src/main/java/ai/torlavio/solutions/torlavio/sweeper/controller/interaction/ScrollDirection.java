package ai.torlavio.solutions.torlavio.sweeper.controller.interaction;

/**
 * The two directions a ctrl+scroll gesture can roll the wheel in.
 *
 * @see WheelNotches
 */
public enum ScrollDirection {
    /**
     * UP is chosen for a positive whole step, DOWN for a negative one.
     */
    UP,
    DOWN
}
