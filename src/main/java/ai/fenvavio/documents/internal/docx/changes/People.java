package ai.fenvavio.documents.internal.docx.changes;

import java.util.List;

/** The people part, which lists the authors of the comments. */
final class People {

    private People() {
    }

    /** Whether no comments part holds a comment any more, so no author needs listing. */
    static boolean isUnused(WordTree people, List<WordTree> commentParts) {
        // Also true when there are no comments parts at all.
        return commentParts.stream().allMatch(part -> part.findByName("comment").isEmpty());
    }
}
