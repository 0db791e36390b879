/*
 * Carries the outcome of exporting one processed document and copies it onto the file's index
 * record. fromEntity collects the values from a DocumentEntity, and applyTo writes the review
 * name, masked counts, template areas, save report and archive id to a ProjectFileRecord. The
 * shorter constructor leaves the save report null and the metadata outcome empty.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.MetadataOutcome;
import ai.torlavio.solutions.torlavio.sweeper.entity.SaveReport;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record ExportResult(
        String reviewName,
        Map<String, Integer> maskedCounts,
        Integer templateAreas,
        long rejectedCount,
        List<TemplateTrace.LaidRegion> removedRegions,
        String archiveId,
        SaveReport saveReport,
        Optional<MetadataOutcome> metadataOutcome) {

    public ExportResult(
            String reviewName,
            Map<String, Integer> maskedCounts,
            Integer templateAreas,
            long rejectedCount,
            List<TemplateTrace.LaidRegion> removedRegions,
            String archiveId) {
        this(reviewName, maskedCounts, templateAreas, rejectedCount, removedRegions,
                archiveId, null, Optional.empty());
    }

    /**
     * Copies maskedCounts into an unmodifiable map that keeps insertion order, and removedRegions
     * through List.copyOf, so later changes to the caller's collections do not show here. A null
     * metadataOutcome is refused, and callers pass Optional.empty() instead.
     */
    public ExportResult {
        maskedCounts = Collections.unmodifiableMap(new LinkedHashMap<>(maskedCounts));
        removedRegions = List.copyOf(removedRegions);
        Objects.requireNonNull(metadataOutcome, "metadataOutcome");
    }

    public static ExportResult fromEntity(DocumentEntity document, String reviewName, String archiveId) {
        return new ExportResult(
                reviewName,
                document.maskedCountsForRecord(),
                document.templateAreasForRecord(),
                document.rejectedCount(),
                document.removedTemplateRegions(),
                archiveId,
                document.saveReport(),
                document.getMetadataOutcome());
    }

    public ProjectFileRecord applyTo(ProjectFileRecord record) {
        // The review transition comes first and the outcome fields are layered on it. archiveId is
        // applied only when present, so a null leaves the record's archive id as finishedInReview
        // returned it.
        var done = record.finishedInReview(reviewName)
                .withAnonymizationOutcome(maskedCounts)
                .withTemplateAreas(templateAreas)
                .withSaveReport(saveReport);
        return archiveId == null ? done : done.withArchiveId(archiveId);
    }

    public boolean hasTemplateAreas() {
        // A null count is kept apart from zero. templateAreaCount reads null as 0, so null and 0
        // both give 0 there.
        return templateAreas != null;
    }

    public int templateAreaCount() {
        return templateAreas == null ? 0 : templateAreas;
    }
}
