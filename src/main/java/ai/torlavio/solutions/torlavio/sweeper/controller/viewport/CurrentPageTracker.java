/*
 * Tracks which page counts as current, with -1 meaning none. jumpedTo sets it directly and drops
 * any hold. revealed sets it with a hold that DocumentLayout may honour on later scrolls. update
 * recomputes it on each refresh and drops the hold once the layout no longer reports the result as
 * coming from it.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.CurrentPage;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.Hold;
import ai.torlavio.solutions.torlavio.sweeper.controller.viewport.DocumentLayout.Scroll;

final class CurrentPageTracker {

    private int page = -1;

    private Hold hold;

    int page() {
        return page;
    }

    void jumpedTo(int target) {
        page = target;
        hold = null;
    }

    void revealed(Hold revealedHold) {
        page = revealedHold.page();
        hold = revealedHold;
    }

    void update(DocumentLayout layout, Scroll scroll) {
        if (layout.pageCount() == 0) {
            reset();
            return;
        }
        CurrentPage current = hold == null ? layout.currentPage(scroll, page) : layout.currentPage(scroll, page, hold);
        if (!current.fromHold()) {hold = null;}
        page = current.page();
    }

    void reset() {
        page = -1;
        hold = null;
    }
}
