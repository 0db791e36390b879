/*
 * Filters rectangle-on-page pairs down to those a mask sheet fit leaves visible, logging and
 * dropping any pair that is null or has no id.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One rectangle on one page.
 */
public record RectOnPage(String rectId, int page) {

    private static final Logger log = LoggerFactory.getLogger(RectOnPage.class);

    /**
     * The rectangles the fit does not hide on their page, dropping any without an id.
     */
    public static Set<RectOnPage> notHiddenBy(MaskSheetFit fit, Set<RectOnPage> rects) {
        if (rects == null) return Set.of();
        // The id check runs first, so the fit is never asked about a null pair or id; the result
        // cannot be modified.
        return rects.stream()
            .filter(rect -> namesARectangle(rect) && !fit.isHiddenOn(rect.page(), rect.rectId()))
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Null counts as unnamed here too, and is logged the same way.
     */
    private static boolean namesARectangle(RectOnPage rect) {
        if (rect != null && rect.rectId() != null) return true;

        log.warn("Dropping an unticked rectangle the saved record holds without an id: {}", rect);
        return false;
    }
}
