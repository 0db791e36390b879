package ai.fenvavio.documents.internal.docx.changes;

import org.w3c.dom.Element;

/** Receives what accepting the revisions of a tree does to it, element by element. */
interface RevisionLog {

    /** A deletion, or content removed with it, leaves the tree. */
    void recordDeletion(Element element);

    /** Revision markup is removed while its content stays. */
    void recordRemoved(Element element);

    /** A table row is removed because its deletion was accepted. */
    void recordRowRemoved(Element row);

    /** A paragraph is added so its container still ends with one. */
    void recordParagraph(Element paragraph);

    /** A paragraph whose mark was deleted is joined into the one after it. */
    void recordMerge(Element source, Element target);
}
