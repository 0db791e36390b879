package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import java.util.List;

/**
 * The document view's panels: reveals an item, searches the document and approves search matches.
 */
public interface DocumentViewPanels {

    void reveal(TreeNode item);

    SearchResults search(String needle);

    void showMatch(int matchIndex);

    /** {@return how many hits were approved} */
    int approveMatches(List<Integer> matchIndexes);

    /** {@return how many hits were approved} */
    int approveAllMatches();

    /** @return whether the hits view is the one on screen */
    boolean showsHits();
}
