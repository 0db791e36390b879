/*
 * Holds one page's hit groups, a map of named integer features and its template page; only
 * FailedPage and UncertainPage may extend it, and both collections start empty and mutable.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torlavio.filescanner.ocr.DocumentTemplatePage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public sealed class PageGroup permits FailedPage, UncertainPage {

    @Getter
    @Setter
    private int page;

    @Getter
    @Setter
    private Map<String, Integer> features = new HashMap<>();

    @Getter
    @Setter
    private List<HitGroup> hits = new ArrayList<>();

    /**
     * Kept out of JSON, so a stored page reads back without its template page.
     */
    @Getter
    @Setter
    @JsonIgnore
    private DocumentTemplatePage templatePage;

    public PageGroup(int page) {
        this.page = page;
    }

    /** Whether any hit on this page holds box content. */
    public boolean hasBoxContent() {
        return hits.stream().anyMatch(hit -> hit.getContent() instanceof BoxHitContent);
    }
}
