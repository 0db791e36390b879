package ai.fenvavio.documents.format.handler;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * The paragraph, run and text element names of a format, the inserted text functions keyed by
 * element name, and further run elements mapped to their text elements.
 */
public record ParagraphInsertion(ParagraphNames paragraphs, Map<QName, Function<ElementInfo, String>> inserted,
        Map<QName, QName> otherRuns) {

    public record ParagraphNames(QName paragraph, QName run, QName text) {

        public ParagraphNames {
            Objects.requireNonNull(paragraph, "paragraph");
            Objects.requireNonNull(run, "run");
            Objects.requireNonNull(text, "text");
        }
    }

    /**
     * Both maps are copied, so later changes to the caller's maps do not reach this record;
     * Map.copyOf also rejects null keys and values.
     */
    public ParagraphInsertion {
        Objects.requireNonNull(paragraphs, "paragraphs");
        Objects.requireNonNull(inserted, "inserted");
        Objects.requireNonNull(otherRuns, "otherRuns");

        inserted = Map.copyOf(inserted);
        otherRuns = Map.copyOf(otherRuns);
    }

    /** No further run elements. */
    public ParagraphInsertion(final ParagraphNames paragraphs,
            final Map<QName, Function<ElementInfo, String>> inserted) {
        this(paragraphs, inserted, Map.of());
    }

    public boolean matchesRun(final QName name) {
        // A run is the main run name or any key in otherRuns.
        return paragraphs.run().equals(name) || otherRuns.containsKey(name);
    }

    public boolean matchesText(final QName name) {
        // Text is the main text name or any value in otherRuns, whichever run maps to it.
        return paragraphs.text().equals(name) || otherRuns.containsValue(name);
    }
}
