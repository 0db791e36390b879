/*
 * Parses a Word field instruction once into its upper-cased type, its argument spans and up to
 * three named spans (primary value, \l value, \b value), then answers questions about how the
 * field should be handled. The Parser walks the text left to right: the type word, then quoted
 * strings and plain tokens, where a two-character backslash token sets the switch that the next
 * value belongs to. Spans are offsets into the original instruction, so the text getters cut
 * substrings from it. Argument reads go through a view that runs the cancellation callback on each
 * element read.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.PageFields;
import ai.fenvavio.documents.model.PageField;
import ai.fenvavio.documents.model.Range;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** A parsed field instruction. */
final class FieldCode {

    /** A single space. */
    static final String SPACE = " ";

    /** The switch letter of a formatting switch. */
    private static final String FORMAT_FLAG = "*";

    enum Handling { STORED_VALUE, HYPERLINK, NO_ARGUMENTS, ARGUMENTS }

    private final String instruction;
    private final String fieldType;
    /** Argument spans, each read through the cancellation poll. */
    private final List<Range> argumentSpans;
    private final ai.fenvavio.documents.internal.docx.content.ArgumentPlaces argumentRanges;
    private final Optional<Range> primarySpan;
    private final Optional<Range> relevantSpan;

    /**
     * The parser's argument list is copied before being wrapped, so later changes to the parser's
     * list cannot change this field code.
     */
    private FieldCode(Parser p, Runnable pollCancel) {
        this.instruction = p.text;
        this.fieldType = p.type;
        this.argumentSpans = lazyArguments(List.copyOf(p.argumentList), pollCancel);
        this.argumentRanges =
                new ai.fenvavio.documents.internal.docx.content.ArgumentPlaces(argumentSpans);
        this.primarySpan = Optional.ofNullable(p.primarySpan);
        this.relevantSpan = Optional.ofNullable(selectSpan(p));
    }

    private static Range selectSpan(Parser p) {
        // The relevant span depends on the type: the first value for bookmark fields, the \l value
        // for HYPERLINK, the \b value for TOC, INDEX and TOA, the type word itself when FieldTypes
        // takes it as a bookmark name, and none otherwise; a switch that was never given leaves it
        // empty.
        if (BOOKMARK_FIELDS.contains(p.type)) return p.primarySpan;
        if (p.type.equals("HYPERLINK")) return p.hyperlinkSpan;
        if (TOC_FIELDS.contains(p.type)) return p.indexSpan;
        return FieldTypes.isBookmarkName(p.type)
            ? p.typeSpan
            : null;
    }

    static FieldCode parse(String instruction, Runnable pollCancel) {
        Parser p = new Parser(instruction);
        p.parse();
        return new FieldCode(p, pollCancel);
    }

    /** A view of the spans that polls for cancellation on every read. */
    private static List<Range> lazyArguments(List<Range> spans, Runnable pollCancel) {
        // Only get polls; size does not, but iterating or streaming the list reads through get and
        // so polls once per element.
        return new AbstractList<>() {
            @Override public int size() { return spans.size(); }

            @Override public Range get(int i) {
                pollCancel.run();
                return spans.get(i);
            }
        };
    }

    Optional<String> getPrimaryText() {
        // Example: for REF Chapter1 \h the primary span is 4 to 12, giving Chapter1.
        return primarySpan.map(s -> instruction.substring(s.start(), s.end()));
    }

    Optional<String> getRelevantText() {
        return relevantSpan.map(s -> instruction.substring(s.start(), s.end()));
    }

    /** The relevant span, mapped through the argument places. */
    Optional<Range> getRelevantArgument() {
        return relevantSpan.flatMap(argumentRanges::translate);
    }

    static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || c == '"';
    }

    List<Range> argumentsIn(Range within) {
        return argumentRanges.spansWithin(within);
    }

    boolean isSetOrAsk() {
        return fieldType.equals("SET") || fieldType.equals("ASK");
    }

    Handling getHandling() {
        // Checks run in order, so a stored-value field wins over HYPERLINK and argument counting;
        // for example INFO CreateDate is STORED_VALUE because its primary text, lowercased, is a
        // date property name.
        if (STORED_VALUE_FIELDS.contains(fieldType) || isStoredValueInfo()) return Handling.STORED_VALUE;
        if (fieldType.equals("HYPERLINK")) return Handling.HYPERLINK;
        return argumentSpans.isEmpty() ? Handling.NO_ARGUMENTS : Handling.ARGUMENTS;
    }

    /** Whether this field shows a document property. */
    boolean isDocumentProperty() {
        return DOCUMENT_PROPERTY_FIELDS.contains(fieldType);
    }

    /** The property a document property field names, if it names one directly. */
    Optional<String> getPropertyName() {
        // Only DOCPROPERTY names its property directly; INFO and DOCVARIABLE also keep a primary
        // span but return empty here.
        return fieldType.equals("DOCPROPERTY") ? getPrimaryText() : Optional.empty();
    }

    /** Whether this {@code INFO} or {@code DOCPROPERTY} field names a stored date or time. */
    private boolean isStoredValueInfo() {
        return INFO_FIELDS.contains(fieldType)
                && getPrimaryText().filter(s -> DATE_PROPERTY_NAMES.contains(
                s.toLowerCase(Locale.ROOT))).isPresent();
    }

    boolean isComputed() {
        return FIELDS_WITH_RESULTS.contains(fieldType) || isFormula() || FieldTypes.isBookmarkName(fieldType);
    }

    boolean isFormula() {
        // readType keeps everything up to the first whitespace, backslash or quote, so a formula
        // such as =A1+2 arrives whole as the type.
        return fieldType.startsWith("=");
    }

    List<Range> getArguments() {
        return argumentSpans;
    }

    Optional<PageField.Kind> getKind() {
        return PageFields.kindOf(fieldType, getPrimaryText());
    }

    @Override
    public String toString() {
        return "FieldCode[" + argumentSpans.size() + " arguments]";
    }

    /** Splits a field instruction into its type, arguments and spans. */
    private static final class Parser {
        private final String text;
        private final List<Range> argumentList = new ArrayList<>();
        private String type = "";
        private Range typeSpan;
        private Range primarySpan;
        private Range hyperlinkSpan;
        private Range indexSpan;
        /**
         * The letter of the switch whose value comes next, or 0 when the next value is unswitched;
         * assignSpan resets it after each value.
         */
        private char switchLetter;
        /**
         * Set after a \* switch so the following token is tested against the formatting keywords.
         */
        private boolean formatSwitch;
        private int position;

        Parser(String text) {
            this.text = text;
        }

        void parse() {
            position = skipWhitespace(position);
            readType();
            position = skipWhitespace(position);
            while (position < text.length()) {
                boolean quoted = text.charAt(position) == '"';
                // A token starting with a quote runs to its closing quote, or to the end of the
                // text if it never closes; any other token runs to the next whitespace.
                int end = quoted ? findQuoteEnd(position) : findTokenEnd(position);
                if (quoted) {
                    // The closing quote is trimmed only if one was found, so an unclosed value
                    // runs to the end; for an empty pair of quotes the value span is empty and
                    // adds no argument.
                    boolean closed = end - 1 > position && text.charAt(end - 1) == '"';
                    readQuoted(position + 1, closed ? end - 1 : end);
                } else {
                    readSwitch(text.substring(position, end), position, end);
                }
                position = end;
                position = skipWhitespace(position);
            }
        }

        private void readType() {
            int end = position;
            // The type word stops at whitespace, a backslash or a quote, so INFO"x" still yields
            // the type INFO.
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))
                    && text.charAt(end) != '\\' && text.charAt(end) != '"') end++;
            type = text.substring(position, end).toUpperCase(Locale.ROOT);
            typeSpan = new Range(position, end);
            // When the type word is itself a bookmark name that is not hidden, it also counts as
            // an argument.
            if (FieldTypes.isBookmarkName(type)
                    && !BookmarkHandler.isHiddenName(text.substring(position, end)))
                addArgument(position, end);
            position = end;
        }

        private void readSwitch(String value, int start, int end) {
            // Only a token of exactly a backslash and one character is a switch; longer backslash
            // tokens are read as values.
            if (value.length() == 2 && value.charAt(0) == '\\') {
                char letter = value.charAt(1);
                // The letter is checked lowercased against the type's list: for REF, \h leaves
                // switchLetter at 0, while \x makes the next token its value.
                formatSwitch = FORMAT_FLAG.indexOf(letter) >= 0;
                // a switch that takes no value leaves the next token unswitched
                switchLetter = SWITCH_ALLOWED.getOrDefault(type, "").indexOf(Character.toLowerCase(letter)) >= 0
                    ? (char) 0
                    : letter;
                return;
            }
            boolean afterSwitch = formatSwitch;
            formatSwitch = false;
            // After \* a token is an argument only if it is not a known formatting keyword, so \*
            // MERGEFORMAT adds nothing; otherwise a token is an argument unless it is a property
            // field's primary name or a hidden bookmark name.
            boolean counted = afterSwitch
                ? !FORMATTING_SWITCHES.contains(value.toLowerCase(Locale.ROOT))
                : !isPrimaryOpen() && !BookmarkHandler.isHiddenName(value);
            if (counted) addArgument(start, end);
            assignSpan(start, end);
        }

        private void readQuoted(int start, int end) {
            formatSwitch = false;
            if (!isPrimaryOpen()) addArgument(start, end);
            assignSpan(start, end);
        }

        /** Whether the next plain token is a property field's own primary argument. */
        private boolean isPrimaryOpen() {
            // For DOCPROPERTY Title the token Title becomes the primary span but not an argument,
            // since the property name is not argument text.
            return switchLetter == (char) 0 && primarySpan == null
                && PROPERTY_FIELDS.contains(type);
        }

        private void assignSpan(int start, int end) {
            Range span = new Range(start, end);
            // Each span kind takes its first value only; later values of the same kind leave it
            // unchanged, and a value after any other switch fills nothing.
            if (switchLetter == (char) 0 && primarySpan == null) {
                primarySpan = span;
            } else if ((switchLetter == 'l' || switchLetter == 'L')
                    && hyperlinkSpan == null) {
                hyperlinkSpan = span;
            } else if ((switchLetter == 'b' || switchLetter == 'B')
                    && indexSpan == null) {
                indexSpan = span;
            }
            switchLetter = (char) 0;
        }

        private void addArgument(int start, int end) {
            if (start >= end) return;
            Range last = argumentList.isEmpty() ? null : argumentList.getLast();
            // Arguments separated only by whitespace merge into one span: in REF a b, if both
            // tokens are counted, the spans 4 to 5 and 6 to 7 become 4 to 7.
            if (last != null && text.substring(last.end(), start).isBlank()) {
                argumentList.set(argumentList.size() - 1, new Range(last.start(), end));
            } else {
                argumentList.add(new Range(start, end));
            }
        }

        private int skipWhitespace(int from) {
            int i = from;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            return i;
        }

        private int findQuoteEnd(int start) {
            for (int i = start + 1; i < text.length(); i++) {
                char c = text.charAt(i);
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    return i + 1;
                }
            }
            return text.length();
        }

        private int findTokenEnd(int start) {
            int i = start;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
            return i;
        }
    }

    /** Values a formatting switch takes. */
    private static final Set<String> FORMATTING_SWITCHES = Set.of(
            "mergeformat", "charformat", "upper", "lower", "firstcap", "caps",
            "arabic", "arabicdash", "alphabetic", "roman", "cardtext", "dollartext",
            "hex", "ordtext", "ordinal", "circlenum", "sbchar", "dbchar", "dbnum1",
            "dbnum2", "dbnum3", "dbnum4", "gb1", "gb2", "gb3", "gb4", "chinesenum1",
            "chinesenum2", "chinesenum3", "kanjinum1", "kanjinum2", "kanjinum3",
            "zodiac1", "zodiac2", "zodiac3", "iroha", "aiueo", "ganada", "chosung",
            "hebrew1", "hebrew2", "arabicabjad", "arabicalpha", "hindiarabic",
            "hindicardtext", "hindiletter1", "hindiletter2", "hindivowel", "thaiarabic",
            "thaicardtext", "thailetter", "bahttext", "vietcardtext");

    private static final int MIN_ARGS = 2;

    private static final char QUOTE = '"';
    private static final char ESCAPE = '\\';

    /** Fields whose result is a stored value. */
    private static final Set<String> STORED_VALUE_FIELDS =
            Set.of(
                    "CREATEDATE",
                    "SAVEDATE",
                    "PRINTDATE",
                    "INCLUDETEXT",
                    "INCLUDE",
                    "DATABASE",
                    "LINK",
                    "DDE",
                    "DDEAUTO",
                    "RD");

    private static final Set<String> INFO_FIELDS = Set.of("INFO", "DOCPROPERTY");

    /** Property names that reduce to a stored date or time. */
    private static final Set<String> DATE_PROPERTY_NAMES = Set.of(
            "createdate", "savedate", "printdate", "createtime", "lastsavedtime", "lastprinted");

    /** Fields whose primary argument names a property. */
    private static final Set<String> PROPERTY_FIELDS =
            Set.of("DOCPROPERTY", "DOCVARIABLE", "INFO");

    /** Fields that show a document property. */
    private static final Set<String> DOCUMENT_PROPERTY_FIELDS =
            Set.of(
                    "AUTHOR",
                    "LASTSAVEDBY",
                    "DOCPROPERTY",
                    "INFO",
                    "TITLE",
                    "SUBJECT",
                    "DOCVARIABLE",
                    "KEYWORDS",
                    "COMMENTS",
                    "TEMPLATE",
                    "CITATION",
                    "BIBLIOGRAPHY");

    /** Per field, the switch letters that take no value. */
    private static final Map<String, String> SWITCH_ALLOWED = Map.ofEntries(
            Map.entry("HYPERLINK", "mn"),
            Map.entry("TOC", "huwxz"),
            Map.entry("REF", "fhnprtw"),
            Map.entry("PAGEREF", "hp"),
            Map.entry("NOTEREF", "fhp"),
            Map.entry("TOA", "fh"));

    /** Fields whose result is computed. */
    private static final Set<String> FIELDS_WITH_RESULTS =
            Set.of("TOC", "INDEX", "TOA", "REF", "STYLEREF", "AUTOTEXT", "AUTOTEXTLIST", "GLOSSARY");

    /** Fields whose argument names bookmarks. */
    private static final Set<String> BOOKMARK_FIELDS =
            Set.of("REF", "PAGEREF", "NOTEREF", "SET", "ASK", "GOTOBUTTON");

    /** Fields whose {@code \b} switch value is the relevant span. */
    private static final Set<String> TOC_FIELDS = Set.of("TOC", "INDEX", "TOA");

}
