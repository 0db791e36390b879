package ai.fenvavio.documents.internal.docx.changes;

import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Accepts the tracked changes of the story parts: logs what the revision pass removes and
 * merges, and checks afterwards that nothing it removed is still in the tree.
 */
final class ChangeAcceptor implements RevisionLog {

    /**
     * The wrappers checked for nesting inside one of the same kind.
     */
    private static final Set<String> revisionWrappers = Set.of("ins", "del", "moveFrom", "moveTo");

    private final Consumer<ReadRefusal> refusals;
    private final List<Element> removed = new ArrayList<>();

    ChangeAcceptor(Consumer<ReadRefusal> refusals) {
        this.refusals = refusals;
    }

    /**
     * Declares the story types whose changes are accepted. The acceptance runs as the read
     * option's initializer on the package itself, and the tracked-change elements keep their
     * refusal handlers for reads without the option, so the stories get no handler here.
     */
    static void register(FormatBuilder.Builder builder, List<String> storyTypes) {
        // Nothing is registered per story type; see above.
    }

    /** Whether a tree nests a revision inside another of the same kind, which no editor writes. */
    static boolean isDamaged(List<WordTree> trees) {
        for (WordTree tree : trees) {
            for (Element element : tree.getElements()) {
                String name = element.getLocalName();
                // The first element with a same-named ancestor makes the whole list damaged.
                if (revisionWrappers.contains(name) && WordTree.isNamed(element, name)
                        && WordTree.findAncestor(element, name).isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void recordDeletion(Element element) {
        removed.add(element);
    }

    @Override
    public void recordRemoved(Element element) {
        removed.add(element);
    }

    @Override
    public void recordRowRemoved(Element row) {
        removed.add(row);
    }

    @Override
    public void recordParagraph(Element paragraph) {
        // An added paragraph stays in the tree; there is nothing to check for it.
    }

    @Override
    public void recordMerge(Element source, Element target) {
        // Only the source is expected to leave the tree. The target stays.
        removed.add(source);
    }

    /** Refuses the part as damaged when an element the acceptance removed is still in its tree. */
    void finish(WordTree part) {
        Node root = part.getDocument();
        // The list is never cleared, so elements of other parts are skipped by the owner check.
        // Recorded paragraphs and rows never make a part damaged, even when still attached.
        boolean left = removed.stream()
                .anyMatch(element -> element.getOwnerDocument() == root && WordTree.isAttached(element)
                        && !WordTree.isNamed(element, "p") && !WordTree.isNamed(element, "tr"));
        if (left) {
            // Refuses at most once per call, however many elements are left.
            refusals.accept(StandardReadRefusal.DAMAGED);
        }
    }
}
