package ai.torlavio.solutions.torlavio.sweeper.config;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import lombok.experimental.UtilityClass;

/**
 * Rules for text-based document formats. {@link #isAllowed(DocumentType)} is backed by
 * {@link #textFormatsAllowed}.
 */
@UtilityClass
public class TextFormatRules {

    /**
     * Only the four formats below are ever true; any other type, including one missing from the
     * map, counts as not allowed.
     */
    private static final Map<DocumentType, Boolean> textFormatsAllowed = new EnumMap<>(DocumentType.class);

    static {
        textFormatsAllowed.put(DocumentType.TXT, true);
        textFormatsAllowed.put(DocumentType.CSV, true);
        textFormatsAllowed.put(DocumentType.DOCX, true);
        textFormatsAllowed.put(DocumentType.XLSX, true);
    }

    public static boolean isAllowed(DocumentType type) {
        return textFormatsAllowed.getOrDefault(type, false);
    }

    /** True for text-based formats that are not allowed. */
    public static boolean isRestrictedTextFormat(DocumentType type) {
        // This is true only for text-based types outside the four allowed formats.
        return matchesTextRule(type, TextFormatRules::isAllowed);
    }

    /** True for a text-based format that the given rule does not accept. */
    static boolean matchesTextRule(DocumentType type, Predicate<DocumentType> inRules) {
        // Types that are not text-based never match, whatever the rule says.
        return type.isTextBased() && !inRules.test(type);
    }
}
