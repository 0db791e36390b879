package ai.fenvavio.documents.look;

import ai.fenvavio.documents.exception.MaskingException;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * A document's comments, in order, each possibly answering an earlier one. An author is kept only
 * as a number.
 *
 * @param comments the comments in order, each answering an earlier one when it answers at all
 */
public record Comments(List<Comment> comments) {

    /**
     * Refuses a null list, keeps a copy of it, and refuses a comment that answers itself or one
     * listed after it.
     */
    public Comments {
        Objects.requireNonNull(comments, "comments");
        comments = List.copyOf(comments);
        // Each comment is checked against its own place in the list, so a reply may only point
        // backward.
        for (int at = 0; at < comments.size(); at++) {
            checkAnswerOrder(comments.get(at), at);
        }
    }

    /**
     * Refuses a comment that answers itself or one listed after it.
     *
     * @param comment the comment being checked
     * @param at      the comment's place in the list
     */
    static void checkAnswerOrder(Comment comment, int at) {
        OptionalInt answered = comment.inAnswerTo();
        // A comment answering place 2 must itself sit at place 3 or later. An absent answer is
        // never checked.
        if (answered.isPresent() && answered.getAsInt() >= at) {
            throw new MaskingException("A comment answers a comment listed before it");
        }
    }

    /**
     * One comment on the document's text.
     *
     * @param start      where the commented text begins
     * @param end        where the commented text ends, at or after its start
     * @param blocks     the blocks the commented text runs over
     * @param inAnswerTo the place of the comment this one answers, absent when it answers none
     * @param author     the author's number, from 1
     */
    public record Comment(Point start, Point end, BlockSpan blocks, OptionalInt inAnswerTo, int author) {

        /**
         * Refuses null parts, an end before the start, a negative answered place and an author
         * below 1.
         */
        public Comment {
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            Objects.requireNonNull(blocks, "blocks");
            Objects.requireNonNull(inAnswerTo, "inAnswerTo");
            // An end equal to its start passes this check.
            if (end.compareOrder(start) < 0) {
                throw new MaskingException(
                    "A comment's text ends at or after its start");
            }
            // An absent answer reads as 0 here and passes the check.
            if (inAnswerTo.orElse(0) < 0) {
                throw new MaskingException(
                    "The position of the comment a comment answers is 0 or more");
            }
            if (author < 1) {
                throw new MaskingException("A comment's author is numbered from 1");
            }
        }
    }
}
