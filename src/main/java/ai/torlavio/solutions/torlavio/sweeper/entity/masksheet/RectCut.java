package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One rectangle cut at the page edge, with the pages it was cut on and whether it fell off them entirely.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record RectCut(String rectId, List<Integer> pages, boolean dropped) {

    /**
     * A null page list reads as none, and the copy stops later changes to the caller's list from
     * reaching this record.
     */
    public RectCut {
        pages = pages == null ? List.of() : List.copyOf(pages);
    }

    /** Each page as a rectangle-on-page pair when the rectangle was dropped, otherwise none. */
    @JsonIgnore
    public List<RectOnPage> whollyOff() {
        // Only a dropped rectangle is wholly off its pages; one that was merely cut yields
        // nothing. Left out of JSON as it is derived.
        return dropped ? pages.stream().map(page -> new RectOnPage(rectId, page)).toList() : List.of();
    }
}
