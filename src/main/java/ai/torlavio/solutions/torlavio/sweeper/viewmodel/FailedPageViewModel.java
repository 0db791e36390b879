package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;

import lombok.Getter;

/**
 * A hit group model of a page that failed; it always stays selected.
 */
public final class FailedPageViewModel extends HitGroupModel {

    /**
     * The description of the failed page.
     */
    @Getter
    private final String pageDescription;

    public FailedPageViewModel(FailedPage failedPage, String label, NameResolver nameResolver) {
        super(failedPage, label, nameResolver);
        this.pageDescription = failedPage.describe();
    }

    /**
     * Keeps the page selected regardless of its children.
     */
    @Override
    public void refreshSelection() {
        // Overrides the child-driven recount, so child selection changes never deselect a failed
        // page.
        setSelected(true);
    }
}
