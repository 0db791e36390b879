/*
 * Mutable viewer position saved with a session. The initial method returns page 0 at zoom 1.0 with
 * no scroll, and unknown JSON keys are ignored on read.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.session;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Viewer state: current page, zoom level and scroll position. */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewState {
    private int currentPage;
    private double zoomLevel;
    private double scrollX;
    private double scrollY;

    public static ViewState initial() {
        return new ViewState(0, 1.0, 0.0, 0.0);
    }
}
