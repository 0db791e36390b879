package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

/**
 * A place inside a block's text: the insertion index between its characters, and the index of the character it is on,
 * negative when it is on none.
 */
record TextPoint(BlockText text, int insertion, int character) {

    /**
     * The block ordinal of the text this point lies in.
     */
    int block() {
        return text.block();
    }

    /**
     * The character index is negative when the point lies on no character.
     */
    boolean onCharacter() {
        return character >= 0;
    }

}
