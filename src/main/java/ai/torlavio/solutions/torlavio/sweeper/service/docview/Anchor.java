package ai.torlavio.solutions.torlavio.sweeper.service.docview;

/** A place in the document's text: a block and an offset in it. */
public record Anchor(int blockIndex, int offset) {
}
