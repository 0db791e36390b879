/*
 * Builds one page section per sectPr from the handler callbacks, keeping all progress in a
 * SectionState stored in the conversion context. apply opens a SectionProperties when none is
 * open. afterElement fills it from the direct children of sectPr: page size, margins, header and
 * footer references and the title page flag. beforeElement closes it and emits a Pages.Section
 * covering block ordinals from nextPageIndex to the last block. Nested starts while a section is
 * open are counted in skipDepth, so only the matching close ends the section.
 */
package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.Units;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.Pages;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.SilentExit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.namespace.QName;

/**
 * Reads page geometry and the section model.
 *
 * <p>The end of each {@code sectPr} yields one {@link Pages.Section} covering the blocks since the
 * previous section, with its page layout and header/footer file references.</p>
 */
public final class SectionReader implements ElementHandler {

    /**
     * {@code w:sectPr} - the section settings.
     */
    public static final QName SECT_PR = WordNames.wordQName("sectPr");

    private static final QName TYPE = WordNames.wordQName("type");

    /**
     * Mutable properties of the open section.
     */
    private static final class SectionProperties {
        /**
         * References collect in document order; each one that resolves adds one entry.
         */
        private final List<Pages.HeaderFooter> headerRefs = new ArrayList<>();
        private final List<Pages.HeaderFooter> footerRefs = new ArrayList<>();
        private OptionalInt pageWidth = OptionalInt.empty();
        private OptionalInt pageHeight = OptionalInt.empty();
        private boolean landscape;
        /**
         * Starts from the defaults and is replaced whole whenever a pgMar child is read.
         */
        private Pages.Margins margins = Pages.Margins.defaults();
        private boolean titlePage;
    }

    private static final class SectionState {
        /**
         * Null when no section is open; apply sets it and beforeElement clears it.
         */
        private SectionProperties current;
        /**
         * Count of nested starts not yet closed; while above zero, afterElement ignores elements
         * and beforeElement only decrements it.
         */
        private int skipDepth;
        /**
         * First block ordinal of the next section; after a section ending at block 4 it is 5.
         */
        private int nextPageIndex;
    }

    private final StateKey<SectionState> SECTIONS_KEY = StateKey.of("sections of the part");

    private SectionState state(ConversionContext context) {
        return context.getOrCreateState(SECTIONS_KEY, SectionState::new);
    }

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        SectionState state = state(context);
        if (state.current == null) {
            state.current = new SectionProperties();
        } else {
            // A settings element nested in the open sectPr is skipped
            state.skipDepth++;
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
        }
    }

    @Override
    public void afterElement(ElementInfo element, ConversionContext context) {
        SectionState state = state(context);
        SectionProperties current = state.current;
        if (current == null || state.skipDepth > 0) {
            return;
        }
        // Accept only direct children of the open sectPr
        if (element.parent().filter(SECT_PR::equals).isEmpty()) {
            return;
        }

        // Only the local part is compared here; the namespace was checked only for the parent.
        switch (element.qualifiedName().getLocalPart()) {
            case "pgSz" -> {
                current.pageWidth = dimension(element, "w");
                current.pageHeight = dimension(element, "h");
                // Only the exact value landscape sets the flag, and a later pgSz overwrites width,
                // height and orientation together.
                current.landscape = element.attributeValue(WordNames.wordQName("orient"))
                        .filter("landscape"::equals).isPresent();
            }
            case "pgMar" -> current.margins = new Pages.Margins(
                    dimension(element, "top"),
                    dimension(element, "right"),
                    dimension(element, "bottom"),
                    dimension(element, "left"),
                    dimension(element, "header"),
                    dimension(element, "footer"));
            case "headerReference" ->
                    // There may be several headers
                    readHeaderOrFooter(element, context).ifPresent(current.headerRefs::add);
            case "footerReference" ->
                    // There may be several footers
                    readHeaderOrFooter(element, context).ifPresent(current.footerRefs::add);
            // The flag follows the value both ways, so a disabled value sets it back to false.
            case "titlePg" ->
                    current.titlePage = BorderParser.isEnabled(element.attributeValue(WordNames.valName));
            default -> {
            }
        }
    }

    private static OptionalInt dimension(ElementInfo element, String attribute) {
        // Parses the w:-namespaced attribute as an integer and scales the result with
        // Units.scaleByFiftieths.
        return Units.scaleByFiftieths(BorderParser.parseInt(element.attributeValue(WordNames.wordQName(attribute))));
    }

    /**
     * Creates a header or footer reference from an element, empty if the reference cannot be resolved.
     */
    private static Optional<Pages.HeaderFooter> readHeaderOrFooter(ElementInfo element,
                                                                   ConversionContext context) {
        // Uses findRelationshipById; an empty result at any step (no id, unknown relationship,
        // unresolvable target) drops the whole reference.
        Optional<String> targetFile = element.attributeValue(WordNames.relationshipIdName)
                .flatMap(relation -> PackageRelationships.findRelationshipById(element, relation, context))
                .flatMap(context.packageReader()::resolveTarget);
        // A missing or unrecognised type falls back to DEFAULT, so only first and even are told
        // apart.
        Pages.Variant type = switch (element.attributeValue(TYPE).orElse("default")) {
            case "first" -> Pages.Variant.FIRST;
            case "even" -> Pages.Variant.EVEN;
            default -> Pages.Variant.DEFAULT;
        };
        return targetFile.map(partName -> new Pages.HeaderFooter(type, partName));
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        SectionState state = state(context);
        if (state.skipDepth > 0) {
            // Closing a nested element undoes one increment from apply and leaves the open section
            // untouched.
            state.skipDepth--;
            return;
        }
        SectionProperties current = state.current;
        // Cleared before the empty check, so a dropped section's properties never carry into the
        // next sectPr.
        state.current = null;

        // Set the end position of the current section to the last emitted block
        int endPosition = context.currentModel().currentBlock().map(BlockRef::ordinal)
                .orElse(context.currentModel().getBlockCount() - 1);

        // Don't save empty sections
        if (endPosition < state.nextPageIndex) {
            // Example: after a section ending at block 4, nextPageIndex is 5; if the current block
            // is still 4, these properties are discarded. With no blocks at all, the fallback is
            // -1, which also ends here.
            return;
        }

        Pages.PageLayout layout = new Pages.PageLayout(current.pageWidth, current.pageHeight,
                current.landscape, current.margins);
        context.currentModel().getLookBuilder().addSection(new Pages.Section(
                state.nextPageIndex, endPosition, layout,
                current.headerRefs, current.footerRefs, current.titlePage));
        // Example: a section ending at block 9 moves nextPageIndex to 10, where the next section
        // begins.
        state.nextPageIndex = endPosition + 1;
    }
}
