package ai.fenvavio.documents.look;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * The sections of a document, each with its page layout and the headers and footers it carries.
 *
 * @param sections  the document's sections in order
 * @param titlePage whether the document has a title page
 */
public record Pages(List<Section> sections, boolean titlePage) {

    /**
     * Refuses a null list and keeps a copy of it.
     *
     * @param sections  the document's sections in order
     * @param titlePage whether the document has a title page
     */
    public Pages {
        // The kept list is an unmodifiable copy, so later changes to the caller's list do not
        // reach it. Null sections are refused.
        Objects.requireNonNull(sections, "sections");
        sections = List.copyOf(sections);
    }

    /**
     * A span of blocks with its page layout and its headers and footers.
     *
     * @param startBlock     the index of the first block the section holds
     * @param endBlock       the index that ends the section
     * @param page           the page's size, margins and orientation
     * @param headers        the section's headers
     * @param footers        the section's footers
     * @param differentFirst whether the first page carries different headers and footers
     */
    public record Section(int startBlock, int endBlock, PageLayout page, List<HeaderFooter> headers,
        List<HeaderFooter> footers, boolean differentFirst) {

        /**
         * Refuses the null parts and keeps copies of the lists.
         *
         * @param startBlock     the index of the first block the section holds
         * @param endBlock       the index that ends the section
         * @param page           the page's size, margins and orientation
         * @param headers        the section's headers
         * @param footers        the section's footers
         * @param differentFirst whether the first page carries different headers and footers
         */
        public Section {
            // The block bounds are not checked here, so they need not be ordered.
            Objects.requireNonNull(page, "page");
            Objects.requireNonNull(headers, "headers");
            Objects.requireNonNull(footers, "footers");
            headers = List.copyOf(headers);
            footers = List.copyOf(footers);
        }

        /**
         * A section running over every block, with a default page layout and at most one default
         * header and one default footer.
         *
         * @param header the header part, absent for none
         * @param footer the footer part, absent for none
         * @return the whole-document section
         */
        public static Section withHeaderFooter(Optional<String> header,
            Optional<String> footer) {
            // Integer.MAX_VALUE as the end makes the section reach every block, whatever the
            // body's length.
            return new Section(0, Integer.MAX_VALUE, PageLayout.defaults(), header
                .map(part -> List.of(new HeaderFooter(Pages.Variant.DEFAULT, part)))
                .orElse(List.of()), footer
                .map(part -> List.of(new HeaderFooter(Pages.Variant.DEFAULT, part)))
                .orElse(List.of()), false);
        }

        /**
         * The page's size, margins and orientation.
         */
        @Override
        public PageLayout page() {
            return page;
        }
    }

    /**
     * A page's size, margins and orientation, each size absent when the format gives none.
     *
     * @param width     the page's width, absent when none is given
     * @param height    the page's height, absent when none is given
     * @param landscape whether the page is in landscape orientation
     * @param margins   the page's margins
     */
    public record PageLayout(OptionalInt width, OptionalInt height, boolean landscape,
        Margins margins) {

        /**
         * Refuses the null parts.
         *
         * @param width     the page's width, absent when none is given
         * @param height    the page's height, absent when none is given
         * @param landscape whether the page is in landscape orientation
         * @param margins   the page's margins
         */
        public PageLayout {
            Objects.requireNonNull(width, "width");
            Objects.requireNonNull(height, "height");
            Objects.requireNonNull(margins, "margins");
        }

        /**
         * A page with every size absent, not in landscape, and default margins.
         *
         * @return the default page layout
         */
        public static PageLayout defaults() {
            // A page with no sizes given falls back to portrait.
            return new PageLayout(OptionalInt.empty(), OptionalInt.empty(), false, Margins.defaults());
        }

        /**
         * The page's width, absent when none is given.
         */
        @Override
        public OptionalInt width() {
            return width;
        }

        /**
         * The page's height, absent when none is given.
         */
        @Override
        public OptionalInt height() {
            return height;
        }

        /**
         * Whether the page is in landscape orientation.
         */
        @Override
        public boolean landscape() {
            return landscape;
        }

        /**
         * The page's margins.
         */
        @Override
        public Margins margins() {
            return margins;
        }
    }

    /**
     * A page's margins and its header and footer distances, each absent when the format omits it.
     *
     * @param top    the top margin
     * @param right  the right margin
     * @param bottom the bottom margin
     * @param left   the left margin
     * @param header the header distance
     * @param footer the footer distance
     */
    public record Margins(OptionalInt top, OptionalInt right, OptionalInt bottom, OptionalInt left,
        OptionalInt header, OptionalInt footer) {

        /**
         * Refuses the null parts.
         *
         * @param top    the top margin
         * @param right  the right margin
         * @param bottom the bottom margin
         * @param left   the left margin
         * @param header the header distance
         * @param footer the footer distance
         */
        public Margins {
            Objects.requireNonNull(top, "top");
            Objects.requireNonNull(right, "right");
            Objects.requireNonNull(bottom, "bottom");
            Objects.requireNonNull(left, "left");
            Objects.requireNonNull(header, "header");
            Objects.requireNonNull(footer, "footer");
        }

        /**
         * Margins with every part absent.
         *
         * @return the margins whose every part is absent
         */
        public static Margins defaults() {
            return new Margins(OptionalInt.empty(), OptionalInt.empty(), OptionalInt.empty(),
                OptionalInt.empty(), OptionalInt.empty(), OptionalInt.empty());
        }

        /**
         * The top margin.
         */
        @Override
        public OptionalInt top() {
            return top;
        }

        /**
         * The right margin.
         */
        @Override
        public OptionalInt right() {
            return right;
        }

        /**
         * The bottom margin.
         */
        @Override
        public OptionalInt bottom() {
            return bottom;
        }

        /**
         * The left margin.
         */
        @Override
        public OptionalInt left() {
            return left;
        }

        /**
         * The header distance.
         */
        @Override
        public OptionalInt header() {
            return header;
        }

        /**
         * The footer distance.
         */
        @Override
        public OptionalInt footer() {
            return footer;
        }
    }

    /**
     * A header or footer and the variant it is marked with.
     *
     * @param variant which pages it stands on
     * @param part    the part holding it
     */
    public record HeaderFooter(Variant variant, String part) {

        /**
         * Refuses the null parts.
         */
        public HeaderFooter {
            Objects.requireNonNull(variant, "variant");
            Objects.requireNonNull(part, "part");
        }

        /**
         * Names the variant, leaving out the part.
         */
        @Override
        public String toString() {
            // The part name is left out of the text form.
            return "HeaderFooter[" + variant + "]";
        }
    }

    /**
     * Which pages a header or footer stands on.
     */
    public enum Variant {
        /**
         * The default pages.
         */
        DEFAULT,
        /**
         * The first page.
         */
        FIRST,
        /**
         * The even pages.
         */
        EVEN
    }
}
