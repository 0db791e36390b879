/*
 * Builds a reduced copy of a document that keeps only approved annotations, for export. Each page
 * is rebuilt hit by hit. Box and text hits keep only their annotations in the approved state, and
 * a hit with none left is dropped. A normal page left with no hits is omitted, but failed pages
 * are always kept with their reason and detail. Of the structures, only the one with the highest
 * probability is carried over.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.commons.mapper.data.Structure;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ApprovedContentFilter {

    public static DocumentEntity filterApproved(DocumentEntity source) {
        DocumentEntity copy = new DocumentEntity();
        for (PageGroup page : source.getPages()) {
            // A failed page is recreated as a FailedPage so the instanceof check below still
            // recognises it and keeps it even when it has no approved hits.
            PageGroup filteredPage = page instanceof FailedPage failedPage
                    ? new FailedPage(failedPage.getPage(), failedPage.getReason(), failedPage.getDetail())
                    : new PageGroup(page.getPage());
            for (HitGroup hit : page.getHits()) {
                approvedContent(hit)
                        .ifPresent(content -> filteredPage.getHits().add(copyGroup(page, hit, content)));
            }
            // A normal page with no approved hits is left out of the copy, so exporters see no
            // empty pages.
            if (filteredPage instanceof FailedPage || !filteredPage.getHits().isEmpty()) {
                copy.getPages().add(filteredPage);
            }
        }
        // An empty structure list leaves the copy with none, and ties go to whichever maximum the
        // stream reports.
        source.getStructures().stream()
                .max(Comparator.comparingDouble(Structure::getProbability))
                .ifPresent(copy.getStructures()::add);
        return copy;
    }

    /**
     * Returns empty when nothing is approved, and for any content type other than box or text, so
     * such hits never reach the export.
     */
    private static Optional<HitContent<?>> approvedContent(HitGroup hit) {
        if (hit.getContent() instanceof BoxHitContent box) {
            // Approved box annotations also pass through withoutPlaceholder. Collecting into a set
            // merges equal annotations and does not keep the original order.
            Set<BoxAnnotation> approved = filterByState(box.annotations(), BoxAnnotation::getState)
                    .stream()
                    .map(BoxAnnotation::withoutPlaceholder)
                    .collect(Collectors.toSet());
            return approved.isEmpty() ? Optional.empty() : Optional.of(new BoxHitContent(approved));
        }
        if (hit.getContent() instanceof TextHitContent text) {
            Set<TextPositionAnnotation> approved = filterByState(text.annotations(), TextPositionAnnotation::getState);
            return approved.isEmpty() ? Optional.empty() : Optional.of(new TextHitContent(approved));
        }
        return Optional.empty();
    }

    /**
     * Compares by identity with APPROVED, so an item whose state is null is excluded rather than
     * failing.
     */
    private static <T> Set<T> filterByState(Collection<T> items, Function<T, BoxState> state) {
        return items.stream()
                .filter(item -> state.apply(item) == BoxState.APPROVED)
                .collect(Collectors.toSet());
    }

    /**
     * Copies the hit's descriptive fields but swaps in the filtered content and takes the page
     * number from the enclosing page.
     */
    private static HitGroup copyGroup(PageGroup page, HitGroup hit, HitContent<?> content) {
        return HitGroup.builder()
                .page(page.getPage())
                .name(hit.getName())
                .type(hit.getType())
                .content(content)
                .category(hit.getCategory())
                .templateField(hit.getTemplateField())
                .build();
    }
}
