/*
 * Marks a page group as uncertain by type alone, adding no state.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

public final class UncertainPage extends PageGroup {

    public UncertainPage(int page) {
        super(page);
    }
}
