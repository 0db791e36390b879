package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.model.PageField;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/// Recognises the field instructions that mean a page statistic, and what kind of statistic.
public final class PageFields {

    /// The field instruction words that stand for a statistic, mapped to their kinds.
    private static final Map<String, PageField.Kind> instructionKinds = Map.of(
        "PAGE", PageField.Kind.PAGE_NUMBER,
        "NUMPAGES", PageField.Kind.PAGE_COUNT,
        "SECTIONPAGES", PageField.Kind.SECTION_PAGE_COUNT,
        "NUMWORDS", PageField.Kind.WORD_COUNT,
        "NUMCHARS", PageField.Kind.CHARACTER_COUNT,
        "EDITTIME", PageField.Kind.EDITING_TIME,
        "REVNUM", PageField.Kind.REVISION_NUMBER,
        "FILESIZE", PageField.Kind.FILE_SIZE
    );

    /// The instructions that name a core or extended document property.
    private static final Set<String> propertyInstructions = Set.of("DOCPROPERTY", "INFO");

    /// The statistic properties, by lower-case name, mapped to their kinds.
    private static final Map<String, PageField.Kind> propertyKinds = Map.ofEntries(
        Map.entry("pages", PageField.Kind.PAGE_COUNT),
        Map.entry("numpages", PageField.Kind.PAGE_COUNT),
        Map.entry("words", PageField.Kind.WORD_COUNT),
        Map.entry("numwords", PageField.Kind.WORD_COUNT),
        Map.entry("characters", PageField.Kind.CHARACTER_COUNT),
        Map.entry("characterswithspaces", PageField.Kind.CHARACTER_COUNT),
        Map.entry("numchars", PageField.Kind.CHARACTER_COUNT),
        Map.entry("totaltime", PageField.Kind.EDITING_TIME),
        Map.entry("totaleditingtime", PageField.Kind.EDITING_TIME),
        Map.entry("edittime", PageField.Kind.EDITING_TIME),
        Map.entry("revision", PageField.Kind.REVISION_NUMBER),
        Map.entry("revisionnumber", PageField.Kind.REVISION_NUMBER),
        Map.entry("revnum", PageField.Kind.REVISION_NUMBER),
        Map.entry("filesize", PageField.Kind.FILE_SIZE),
        Map.entry("lines", PageField.Kind.OTHER_STATISTIC),
        Map.entry("paragraphs", PageField.Kind.OTHER_STATISTIC),
        Map.entry("slides", PageField.Kind.OTHER_STATISTIC),
        Map.entry("notes", PageField.Kind.OTHER_STATISTIC),
        Map.entry("hiddenslides", PageField.Kind.OTHER_STATISTIC),
        Map.entry("mmclips", PageField.Kind.OTHER_STATISTIC)
    );

    private PageFields() {
    }

    /// The kind of statistic the field stands for, if any. For a property instruction the kind
    /// comes from the named property, compared case-insensitively.
    public static Optional<PageField.Kind> kindOf(String instruction, Optional<String> property) {
        // The instruction word must match exactly, case included. The property name is lower-cased
        // with Locale.ROOT so the result does not depend on the default locale, which is why every
        // key of propertyKinds is lower-case. A property instruction with no property, or with an
        // unknown one, gives nothing and never falls through to instructionKinds.
        if (propertyInstructions.contains(instruction))
            return property.map((final String name) ->
                propertyKinds.get(name.toLowerCase(Locale.ROOT))
            );

        // Any other instruction is looked up as it stands, and an unknown word gives nothing.
        return Optional.ofNullable(instructionKinds.get(instruction));
    }

    /// True for field instructions that stand for a statistic other than the page number.
    public static boolean isStatistic(String instruction, Optional<String> property) {
        // OTHER_STATISTIC counts as a statistic; only PAGE_NUMBER and the no-kind case are
        // excluded. So `DOCPROPERTY pages` is a statistic while `PAGE` is not.
        return kindOf(instruction, property)
            .filter((final PageField.Kind kind) -> kind != PageField.Kind.PAGE_NUMBER)
            .isPresent();
    }
}
