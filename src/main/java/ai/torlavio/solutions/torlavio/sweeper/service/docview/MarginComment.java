package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import java.util.List;

/**
 * A comment shown in the margin: the blocks it holds, its reply depth and its
 * author number.
 */
public record MarginComment(List<Integer> block, int depth, int author) {

    public MarginComment {
        // The list is copied, so later changes to the caller's list do not reach the record. A
        // null list or a null element throws here.
        List<Integer> part = List.copyOf(block);

        // Depth 0 is a top-level comment and authors are numbered from 1.
        if (part.isEmpty() || depth < 0 || author < 1) {
            throw new IllegalArgumentException(
                "A comment in the margin has a block, a depth of 0 or more and " +
                    "an author from 1"
            );
        }

        block = part;
    }

    /** A comment with a depth above 0 is a reply. */
    public boolean isIndented() {
        return depth > 0;
    }
}
