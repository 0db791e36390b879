package ai.torlavio.solutions.torlavio.sweeper.entity.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the classification run learned about the templates in a file.
 *
 * @param wholeFile whether the trace covers the whole file
 * @param claimed the pages claimed for a template, ordered by page
 * @param unrecognised the 0-based pages no template was found on, distinct and in order
 * @param missing the fields missing on some page
 * @param laid the laid template regions
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record TemplateTrace(boolean wholeFile, List<ClaimedPage> claimed, List<Integer> unrecognised,
                            List<MissingField> missing, List<LaidRegion> laid) {

    /**
     * Used only to report confidences that cannot be shown.
     */
    private static final Logger log = LoggerFactory.getLogger(TemplateTrace.class);

    /**
     * Nulls, as lists or as entries, are dropped, so the accessors never return null and never
     * hold null entries.
     */
    public TemplateTrace {
        // The sort is stable, so pages with the same number keep their order from the input.
        claimed = present(claimed).sorted(Comparator.comparingInt(ClaimedPage::page)).toList();
        // For example, [3, 1, 3] becomes [1, 3].
        unrecognised = present(unrecognised).distinct().sorted().toList();
        missing = present(missing).toList();
        laid = present(laid).toList();
    }

    /**
     * A trace without laid regions.
     */
    public TemplateTrace(boolean wholeFile, List<ClaimedPage> claimed, List<Integer> unrecognised,
                         List<MissingField> missing) {
        // No laid regions means an empty list, not null.
        this(wholeFile, claimed, unrecognised, missing, List.of());
    }

    /**
     * The trace of a whole file, with nothing else in it.
     */
    public static TemplateTrace ofWholeFile() {
        // Claimed pages, unrecognised pages, missing fields and laid regions are all empty.
        return new TemplateTrace(true, List.of(), List.of(), List.of(), List.of());
    }

    /**
     * The 1-based page number shown for a 0-based page.
     */
    public static int shown(int page) {
        // Used only for showing; stored pages stay 0-based.
        return page + 1;
    }

    /**
     * The fields missing on a page.
     */
    public List<MissingField> missingOn(int page) {
        return missing.stream().filter(field -> field.page() == page).toList();
    }

    /**
     * The claimed pages per template code, in the order the templates first appear.
     */
    public Map<String, List<ClaimedPage>> claimedByTemplate() {
        LinkedHashMap<String, List<ClaimedPage>> byCode = new LinkedHashMap<>();
        // A null template code is grouped under a null key like any other.
        claimed.forEach(page -> byCode.computeIfAbsent(page.templateCode(), key -> new ArrayList<>()).add(page));
        return byCode;
    }

    /**
     * The name of a template, from the first claimed page carrying one; the code where no page carries a name.
     */
    public String templateName(String templateCode) {
        // The given code must not be null, or the equals call fails.
        return claimed.stream()
                .filter(page -> templateCode.equals(page.templateCode()) && page.templateName() != null)
                .map(ClaimedPage::templateName)
                .findFirst()
                .orElse(templateCode);
    }

    /**
     * The number of claimed pages per template code.
     */
    public Map<String, Integer> pagesPerTemplate() {
        // The counts follow the same first-appearance order as the grouping.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        claimedByTemplate().forEach((templateCode, pages) -> counts.put(templateCode, pages.size()));
        return counts;
    }

    /**
     * A null list counts as empty.
     */
    private static <T> Stream<T> present(List<T> entries) {
        return entries == null ? Stream.empty() : entries.stream().filter(Objects::nonNull);
    }

    /**
     * One page claimed for a template.
     *
     * @param page the 0-based page
     * @param templateCode the claimed template
     * @param templateName the template's display name; may be absent
     * @param confidence the run's confidence in the claim; what is shown of it is {@link #shownConfidence}
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ClaimedPage(int page, String templateCode, String templateName, double confidence) {

        /**
         * The confidence cut down to two decimal places, or {@code null} where it is not a finite number.
         */
        public BigDecimal shownConfidence() {
            // NaN and the infinities cannot be turned into a BigDecimal, so they give null instead
            // of an exception.
            if (!Double.isFinite(confidence)) {
                log.warn("The trace gives page {} of template '{}' the confidence {}; showing none.",
                        TemplateTrace.shown(page), templateCode, confidence);
                return null;
            }
            // The value is cut down, not rounded, so 0.999 shows as 0.99 and -0.555 as -0.55.
            return BigDecimal.valueOf(confidence).setScale(2, RoundingMode.DOWN);
        }
    }

    /**
     * A field of a template missing on a page.
     *
     * @param page the 0-based page
     * @param templateCode the template of the field
     * @param templateName its display name, as on {@link ClaimedPage}
     * @param fieldCode the field's code within the template
     * @param fieldName its name; may be absent
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record MissingField(int page, String templateCode, String templateName, String fieldCode, String fieldName) {
    }

    /**
     * A template region laid on a page.
     *
     * @param page the 0-based page
     * @param field the field of the region
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record LaidRegion(int page, TemplateField field) {
    }
}
