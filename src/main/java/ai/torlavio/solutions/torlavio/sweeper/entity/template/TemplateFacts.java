package ai.torlavio.solutions.torlavio.sweeper.entity.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What is known about which templates stand on the pages of a file.
 *
 * @param wholeFile whether the trace covers the whole file
 * @param pages the facts per page, recognised and unrecognised alike, ordered by page
 */
@Persisted
public record TemplateFacts(boolean wholeFile, List<PageFacts> pages) {

    /**
     * The facts of one page.
     *
     * @param page the 0-based page
     * @param recognised whether a template was claimed for the page
     * @param templateCode the claimed template, where one was claimed
     * @param templateConfidence the shown confidence of the claim
     * @param fieldsWithoutRegion the codes of the fields missing on the page (see {@link TemplateTrace.MissingField})
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record PageFacts(int page, boolean recognised, String templateCode, BigDecimal templateConfidence,
                            List<String> fieldsWithoutRegion) {
    }

    /** This method builds the facts from a trace. */
    public static TemplateFacts of(TemplateTrace trace) {
        // The TreeMap keeps the pages ordered and lets a claimed page stay ahead of an
        // unrecognised entry for the same page.
        Map<Integer, PageFacts> pages = new TreeMap<>();
        // A claimed page carries the fields missing on it; an unrecognised one always carries
        // none.
        trace.claimed().forEach(page -> pages.put(page.page(), new PageFacts(
                page.page(), true, page.templateCode(), page.shownConfidence(),
                fieldCodes(trace.missingOn(page.page())))));
        // For a whole-file trace, only page 0 is listed as unrecognised, unless it was claimed.
        (trace.wholeFile() ? List.of(0) : trace.unrecognised())
                .forEach(page -> pages.putIfAbsent(page, new PageFacts(page, false, null, null, List.of())));
        // The list is copied so the returned facts cannot be changed.
        return new TemplateFacts(trace.wholeFile(), List.copyOf(pages.values()));
    }

    /**
     * The field codes are kept in the order the trace lists the missing fields.
     */
    private static List<String> fieldCodes(List<TemplateTrace.MissingField> missing) {
        return missing.stream().map(TemplateTrace.MissingField::fieldCode).toList();
    }
}
