/*
 * Repairs the fields of one story after changes are accepted. The constructor fixes the story's
 * element list and each element's index in it. scanFields then walks that list once, in order.
 * Simple fields are judged on their own; complex fields are tracked with a stack of frames that
 * collect instruction text between begin and separate. At each field's end, outcomeFor classifies
 * the field from its first two instruction tokens. For any outcome other than KEEP, the field's
 * result runs are removed and the story is marked changed; RECALCULATE also sets w:dirty on the
 * field element.
 */
package ai.fenvavio.documents.internal.docx.changes;

import ai.fenvavio.documents.internal.docx.shared.PageFields;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Field repair of a story: fields whose cached results may be stale lose their result runs and, where they are
 * recalculated, get the dirty flag.
 */
final class StaleFields {

    private enum Outcome { KEEP, CLEAR, RECALCULATE }

    /**
     * Compared with the local name of the story's root element.
     */
    private static final Set<String> HEADER_FOOTER_NAMES = Set.of("hdr", "ftr");
    private static final String DIRTY_ATTR = "w:dirty";
    private static final String STYLEREF_NAME = "STYLEREF";
    /**
     * Only the first two instruction tokens matter: the field name and one optional argument.
     */
    private static final int MAX_INSTRUCTION_ARGS = 2;

    private final WordTree story;
    private final boolean isHeaderOrFooter;
    /**
     * Fixed at construction; the scan and removeResultRuns keep indexing this list even after
     * elements are removed from the story.
     */
    private final List<Element> storyElements;

    /**
     * One open complex field; separator stays null until a separate marker is seen, and
     * instruction text is collected only while it is null.
     */
    private static final class FieldFrame {
        private final Element begin;
        private final StringBuilder instruction = new StringBuilder();
        private Element separator;

        FieldFrame(Element begin) { this.begin = begin; }
    }

    /**
     * Maps each story element to its index in storyElements, so removeResultRuns can turn the
     * separate and end markers into an index range.
     */
    private final Map<Element, Integer> positions = new IdentityHashMap<>();

    private StaleFields(WordTree story) {
        this.story = story;
        this.isHeaderOrFooter = HEADER_FOOTER_NAMES.contains(story.getRootElement().getLocalName());
        this.storyElements = story.getElements();
        for (int i = 0; i < storyElements.size(); i++) {
            positions.put(storyElements.get(i), i);
        }
    }

    static void processStory(WordTree story) {
        new StaleFields(story).scanFields();
    }

    /** Recalculates the fields classified as such, clears STYLEREF fields in headers and footers and keeps the
     *  rest. */
    private Outcome outcomeFor(String instruction) {
        List<String> args = splitInstruction(instruction);
        if (args.isEmpty()) {
            return Outcome.KEEP;
        }
        // Uppercased with Locale.ROOT, so "styleref" and "STYLEREF" are treated the same.
        String name = args.getFirst().toUpperCase(Locale.ROOT);
        if (isRecalcField(name, args)) {
            return Outcome.RECALCULATE;
        }
        // STYLEREF is cleared only in header or footer stories, and only when it was not already
        // classified for recalculation.
        return isHeaderOrFooter && STYLEREF_NAME.equals(name) ? Outcome.CLEAR : Outcome.KEEP;
    }

    private static boolean isRecalcField(String name, List<String> args) {
        // The argument is present only when exactly two tokens were found; a lone field name
        // passes an empty Optional.
        Optional<String> argument = args.size() == MAX_INSTRUCTION_ARGS
                ? Optional.of(args.getLast()) : Optional.empty();
        return PageFields.isStatistic(name, argument);
    }

    /** The field instruction tokens, split at blanks, backslashes and quotes; only the first
     *  {@value #MAX_INSTRUCTION_ARGS} tokens are kept. */
    private static List<String> splitInstruction(String instruction) {
        List<String> args = new ArrayList<>(MAX_INSTRUCTION_ARGS);
        StringBuilder current = new StringBuilder();
        // The loop stops once two tokens are collected; for example, " PAGE \* MERGEFORMAT" yields
        // ["PAGE", "*"] and the rest is never read.
        for (int i = 0; i < instruction.length() && args.size() < MAX_INSTRUCTION_ARGS; i++) {
            char c = instruction.charAt(i);
            if (Character.isWhitespace(c) || c == '\\' || c == '"') {
                if (!current.isEmpty()) {
                    args.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        // Adds a token that runs to the end of the instruction with no trailing separator.
        if (!current.isEmpty() && args.size() < MAX_INSTRUCTION_ARGS) {
            args.add(current.toString());
        }
        return args;
    }

    /**
     * Complex fields nest through the stack, so instruction text always goes to the innermost open
     * field.
     */
    private void scanFields() {
        Deque<FieldFrame> stack = new ArrayDeque<>();
        for (Element element : storyElements) {
            if (WordTree.isNamed(element, "fldSimple")) {
                handleSimpleField(element);
            } else if (WordTree.isNamed(element, "fldChar")) {
                handleComplexField(element, stack);
            } else if (WordTree.isNamed(element, "instrText")
                    && !stack.isEmpty() && stack.peek().separator == null) {
                stack.peek().instruction.append(element.getTextContent());
            }
        }
    }

    private void handleSimpleField(Element element) {
        Outcome outcome = outcomeFor(WordTree.getAttribute(element, "instr"));
        if (outcome != Outcome.KEEP) {
            // Only the direct child runs of the simple field are removed.
            story.childElements(element).stream()
                    .filter(c -> WordTree.isNamed(c, "r"))
                    .forEach(story::remove);
            applyOutcome(element, outcome);
        }
    }

    /** Recalculated fields additionally get the dirty flag; the story is marked changed either way. */
    private void applyOutcome(Element element, Outcome outcome) {
        if (outcome == Outcome.RECALCULATE) {
            // The attribute is set in the main WordprocessingML namespace with the w prefix.
            element.setAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", DIRTY_ATTR,
                    "true");
        }
        story.markChanged();
    }

    private void handleComplexField(Element element, Deque<FieldFrame> stack) {
        String type = WordTree.getAttribute(element, "fldCharType");
        if ("begin".equals(type)) {
            stack.push(new FieldFrame(element));
        } else if ("separate".equals(type) && !stack.isEmpty()) {
            stack.peek().separator = element;
        } else if ("end".equals(type) && !stack.isEmpty()) {
            FieldFrame frame = stack.pop();
            Outcome outcome = outcomeFor(frame.instruction.toString());
            if (outcome != Outcome.KEEP) {
                // The outcome is applied to the begin marker even when removeResultRuns finds no
                // separator and removes nothing.
                removeResultRuns(frame, element);
                applyOutcome(frame.begin, outcome);
            }
        }
    }

    /** Removes the runs between the separator and the end of a complex field. */
    private void removeResultRuns(FieldFrame frame, Element end) {
        if (frame.separator == null) {
            return;
        }
        // Both ends are excluded: if the separator's run is at index 10 and the end's run at 14,
        // only indices 11 to 13 are visited.
        int from = positions.get(runOf(frame.separator));
        int to = positions.get(runOf(end));
        for (int i = from + 1; i < to; i++) {
            story.poll();
            Element child = storyElements.get(i);
            // Only run elements inside the range are removed; other elements there stay.
            if (WordTree.isNamed(child, "r")) {
                story.remove(child);
            }
        }
    }

    /**
     * A marker inside a run stands for that run; otherwise the marker itself is used as the
     * position.
     */
    private static Element runOf(Element markerPosition) {
        return WordTree.isNamed(markerPosition.getParentNode(), "r")
                ? (Element) markerPosition.getParentNode() : markerPosition;
    }
}
