package ai.torlavio.solutions.torlavio.sweeper.service.template;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.AppliedTemplate;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.DocumentTemplates;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;

import com.torlavio.filescanner.ocr.DocumentTemplatePage;
import com.torlavio.filescanner.ocr.OcrFieldRegion;
import com.torlavio.filescanner.ocr.TemplateDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Lays the regions that document templates located onto a scanned document and records the template trace, page group by page group.
 * <p/>
 * A page one of the project's templates claims gets its located fields laid as regions and its remaining fields listed as missing; a page no
 * template claims counts as unrecognised. A file that is not a binary document claims no page and is traced as a whole file.
 *
 * @see TemplateTrace
 * @see TemplateLoader
 */
@Slf4j
@RequiredArgsConstructor
public class DocumentTemplateApplier {

    /**
     * The loaded template definitions, read on each application.
     */
    private final Supplier<List<TemplateDefinition>> templatesSupplier;

    /**
     * Applies the project's templates to the document and records the resulting trace on it.
     *
     * @param document the scanned document
     * @param recognisedPath the path of the recognised file
     * @param templates the project's document-template settings
     * @return the template trace recorded on the document and whether a review is forced
     */
    public TemplateOutcome apply(DocumentEntity document, String recognisedPath, DocumentTemplates templates) {
        // A path that is not binary is treated as plain text, so no page is claimed and the trace
        // covers the whole file.
        var outcome = applyTemplates(document, templates, !DocumentTypes.isBinaryPath(recognisedPath));
        // The trace is set even when templates are off, which records null on the document.
        document.setTemplateTrace(outcome.getTrace());
        return outcome;
    }

    private TemplateOutcome applyTemplates(DocumentEntity document, DocumentTemplates templates, boolean plainText) {
        if (!templates.enabled()) {
            return TemplateOutcome.empty();
        }
        // Templates are read once per file and the index is rebuilt each time, so its
        // once-per-code warnings repeat once per file.
        var index = TemplateIndex.of(this.templatesSupplier.get());
        var claimedPages = new ArrayList<TemplateTrace.ClaimedPage>();
        var unrecognizedPages = new ArrayList<Integer>();
        var missing = new ArrayList<TemplateTrace.MissingField>();
        var laid = new ArrayList<TemplateTrace.LaidRegion>();
        var coveredPins = 0;
        // The page groups are copied first, because laying regions adds to the document while the
        // loop runs.
        for (var group : List.copyOf(document.getPages())) {
            var claims = plainText
                    ? java.util.Optional.<AppliedTemplate>empty()
                    : templates.claiming(group);
            if (claims.isPresent()) {
                var page = group.getTemplatePage();
                var template = index.templateName(page.templateCode());
                claimedPages.add(new TemplateTrace.ClaimedPage(group.getPage(), page.templateCode(), template, page.confidence()));
                var fromRegions = layRegions(document, group, index);
                laid.addAll(fromRegions);
                var laidFields = fromRegions.stream().map(field -> field.field().fieldCode()).collect(Collectors.toSet());
                missing.addAll(missingFieldsOf(group.getPage(), page, laidFields, template, index));
                // Findings under a claimed page are rejected by the claiming template's rule;
                // unclaimed pages use the unrecognised-pages rule.
                coveredPins += claims.get().findings().rejectOn(group);
            } else {
                unrecognizedPages.add(group.getPage());
                coveredPins += templates.unrecognisedPages().rejectOn(group);
            }
        }
        // The sort is stable, so fields stay in the template's order within each page.
        missing.sort(Comparator.comparingInt(TemplateTrace.MissingField::page));
        var trace = plainText
                ? TemplateTrace.ofWholeFile()
                : new TemplateTrace(false, claimedPages, unrecognizedPages, missing, laid);
        // The decision looks only at the counts of claimed and unrecognised pages, so a plain-text
        // file has no claimed pages and every page counted as unrecognised.
        var forceReview = templates.unrecognisedPages().forcesReview(claimedPages.size(), unrecognizedPages.size());
        log.info("Templates claimed pages {} of this file and left {} unrecognised; laid {} region(s), left {} field(s) without one, rejected {} finding(s){}.",
                trace.pagesPerTemplate(), unrecognizedPages.size(), laid.size(), missing.size(), coveredPins,
                forceReview ? ", and forced a review" : "");
        return new TemplateOutcome(trace, forceReview);
    }

    /**
     * Lays each region a claimed page located as a template region on the document; a region with no area is skipped with a warning.
     *
     * @return this page's laid regions and fields
     */
    private static List<TemplateTrace.LaidRegion> layRegions(DocumentEntity document, PageGroup group, TemplateIndex index) {
        var page = group.getTemplatePage();
        var laid = new ArrayList<TemplateTrace.LaidRegion>();
        for (var found : page.regions()) {
            // A region with no area is not added to the laid set, so missingFieldsOf lists its
            // field as missing.
            if (found.hasNoArea()) {
                log.warn("Template '{}' located field '{}' on page {} with no area; no rectangle laid for it, and the field counts as one without a region.",
                        page.templateCode(), found.field(), TemplateTrace.shown(group.getPage()));
                continue;
            }
            var field = new TemplateField(page.templateCode(), found.field());
            document.addTemplateRegion(group.getPage(),
                    new BoxBounds(found.x(), found.y(), found.w(), found.h()), field,
                    index.fieldName(page.templateCode(), found.field()));
            laid.add(new TemplateTrace.LaidRegion(group.getPage(), field));
        }
        return laid;
    }

    /**
     * The page's template fields that got no laid region, in the template's field order.
     *
     * @param laid the field codes laid out for the page
     * @return this page's missing fields
     */
    private static List<TemplateTrace.MissingField> missingFieldsOf(int page, DocumentTemplatePage templatePage, Set<String> laid,
            String template, TemplateIndex index) {
        // Fields located without an area are added to the expected ones, so they count as missing
        // even when the template does not expect them; the LinkedHashSet drops duplicates.
        return Stream.concat(templatePage.fieldsWithoutRegion().stream(), templatePage.regions().stream().map(OcrFieldRegion::field))
                .filter(code -> !laid.contains(code))
                .collect(Collectors.toCollection(LinkedHashSet::new)).stream()
                .sorted(index.fieldOrder(templatePage.templateCode()))
                .map(code -> new TemplateTrace.MissingField(page, templatePage.templateCode(), template, code,
                        index.fieldName(templatePage.templateCode(), code)))
                .toList();
    }
}
