package com.torlavio.ai.binding;

public final class BoundState {

    private final BoundNode node;
    private final String state;
    private final int index;

    /**
     * The index must match the position in the node's outcome list, since queries use it to
     * address the state.
     */
    BoundState(BoundNode node, String state, int index) {
        this.node = node;
        this.state = state;
        this.index = index;
    }

    public BoundNode getNode() {
        return node;
    }

    public String getState() {
        return state;
    }

    /**
     * Position of the state in its node's outcome list, for use inside the binding package;
     * code elsewhere speaks {@link #getState()}.
     */
    int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return node.getLabel() + "=" + state;
    }
}
