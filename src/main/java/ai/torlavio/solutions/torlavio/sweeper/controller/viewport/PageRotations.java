package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import java.util.HashMap;
import java.util.Map;

/** How far each page of the document is turned, in degrees. */
final class PageRotations {

    private final Map<Integer, Integer> byPage = new HashMap<>();

    /** Forgets every page. */
    void reset() {
        byPage.clear();
    }

    /** Every page of a document of {@code pageCount} starts out unturned. */
    void seed(int pageCount) {
        byPage.clear();
        for (int page = 0; page < pageCount; page++) {
            byPage.put(page, 0);
        }
    }

    /** The page's rotation in degrees. */
    int of(int page) {
        return byPage.getOrDefault(page, 0);
    }

    /** Turns a page a quarter-turn more and returns where it stands. */
    int rotate(int page) {
        // Always one of 0, 90, 180 or 270 for a page that was rotated from 0. For example, 270
        // turns to 0.
        int degrees = (of(page) + 90) % 360;
        byPage.put(page, degrees);
        return degrees;
    }

    /** A copy of every page's rotation. */
    Map<Integer, Integer> all() {
        return new HashMap<>(byPage);
    }

    /** Restores saved rotations, only for pages this document has. */
    void restore(Map<Integer, Integer> saved) {
        // Pages outside the seeded range are dropped, so restoring before seed keeps nothing.
        saved.forEach((page, degrees) -> {
            if (byPage.containsKey(page)) {
                byPage.put(page, degrees);
            }
        });
    }
}
