package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Pane;

import lombok.extern.slf4j.Slf4j;

/**
 * Owns the divider positions of the editor's two-sidebar split. The left and right sidebars each
 * collapse to zero width when hidden; an open sidebar shows one of its panes at a time.
 */
@Slf4j
public class EditorLayout {

    /** A sidebar container with the panes it can show, one at a time. */
    public record Sidebar(Pane container, List<Node> panes) {

        /**
         * List.of copies the panes and throws on a null pane.
         */
        public static Sidebar of(Pane container, Node... panes) {
            return new Sidebar(container, List.of(panes));
        }
    }

    private final SplitPane splitPane;
    private final Sidebar left;
    private final Sidebar right;

    /** @see #lendLeft */
    private record LeftLoan(Node pane, Node behind) {}

    /**
     * The left width is kept in pixels, so a window resize keeps the sidebar's width. The right
     * side is kept as a divider fraction.
     */
    private static final double DEFAULT_LEFT_WIDTH = 470;
    private static final double DEFAULT_LEFT_DIVIDER = 0.4;
    private static final double DEFAULT_RIGHT_DIVIDER = 0.8;
    /**
     * A left position below 0.01 or a right one above 0.99 counts as collapsed and is not
     * remembered, so collapsing never overwrites the saved size.
     */
    private static final double LEFT_COLLAPSED_BELOW = 0.01;
    private static final double RIGHT_COLLAPSED_ABOVE = 0.99;

    private double leftWidthPx = DEFAULT_LEFT_WIDTH;
    private double lastRightDivider = DEFAULT_RIGHT_DIVIDER;

    /**
     * The left sidebar swapped for an overlay's pane, see {@link #lendLeft}; innermost loan last,
     * with the pane beneath its own.
     */
    private final List<LeftLoan> leftLoans = new ArrayList<>();

    /** The left sidebar's own width, captured before the first loan overwrites it. */
    private double widthBeforeLoans = DEFAULT_LEFT_WIDTH;

    /**
     * @param splitPane the two-divider split hosting both sidebars
     * @param left      the left sidebar
     * @param right     the right sidebar
     */
    public EditorLayout(SplitPane splitPane, Sidebar left, Sidebar right) {
        this.splitPane = splitPane;
        this.left = left;
        this.right = right;
    }

    /**
     * Tracks the width the user drags the left divider to and the last open position of the right
     * divider, re-applies the divider positions on resize, and opens or collapses each sidebar.
     */
    public void init(Node leftPane, Node rightPane) {
        // This assumes the split has two dividers. get(1) throws with fewer.
        splitPane.getDividers().get(0).positionProperty().addListener((obs, oldV, newV) -> {
            double newLeft = newV.doubleValue();
            double w = splitPane.getWidth();
            // The width is 0 before the first layout, and storing then would give 0 px. For
            // example, 0.47 of 1000 px is stored as 470 px.
            if (newLeft > LEFT_COLLAPSED_BELOW && w > 0) {
                leftWidthPx = newLeft * w;
            }
        });
        splitPane.getDividers().get(1).positionProperty().addListener((obs, oldV, newV) -> {
            double newRight = newV.doubleValue();
            if (newRight < RIGHT_COLLAPSED_ABOVE) {
                lastRightDivider = newRight;
            }
        });
        splitPane.widthProperty().addListener((o, oldValue, newValue) -> updateDividerPositions());
        splitPane.heightProperty().addListener((o, oldValue, newValue) -> updateDividerPositions());

        openOrCollapse(left, leftPane);
        openOrCollapse(right, rightPane);
    }

    private void openOrCollapse(Sidebar s, Node pane) {
        if (pane == null) {
            collapse(s);
            // show updates the dividers itself, but collapse does not, so this branch updates them
            // here.
            updateDividerPositions();
        } else {
            show(s, pane);
        }
    }

    private double leftDividerPosition() {
        double w = splitPane.getWidth();
        if (w <= 0) {
            return DEFAULT_LEFT_DIVIDER;
        }
        double minPx = left.container().minWidth(-1);
        // For example, with 470 px, a minimum of 200 px and a width of 1000 px, this gives 0.47.
        // At 300 px wide, 470/300 is capped to 1.0.
        return Math.min(Math.max(leftWidthPx, minPx) / w, 1.0);
    }

    private double rightDividerPosition() {
        double w = splitPane.getWidth();
        if (w <= 0) {
            return lastRightDivider;
        }
        double minPx = right.container().minWidth(-1);
        // For example, a minimum of 250 px at 1000 px wide gives maxPos 0.75, so a remembered 0.8
        // becomes 0.75. The floor of 0 covers a minimum wider than the split.
        double maxPos = 1.0 - (minPx / w);
        return Math.max(Math.min(lastRightDivider, maxPos), 0.0);
    }

    /**
     * Toggles {@code pane} inside the left sidebar: hides the sidebar if the pane is visible, shows
     * it (and the sidebar) otherwise.
     */
    public void toggleLeft(Node pane) {
        toggle(left, pane);
    }

    /**
     * Toggles {@code pane} inside the right sidebar: hides the sidebar if the pane is visible, shows
     * it (and the sidebar) otherwise.
     */
    public void toggleRight(Node pane) {
        toggle(right, pane);
    }

    /**
     * Shows {@code pane} in the left sidebar, hiding its other panes, whether or not it was visible.
     */
    public void showLeft(Node pane) {
        show(left, pane);
    }

    /** @return the visible pane of the left sidebar, {@code null} when it is hidden. */
    public Node visibleLeftPane() {
        return left.container().isVisible()
                ? left.panes().stream().filter(Node::isVisible).findFirst().orElse(null)
                : null;
    }

    /**
     * Shows {@code pane} in the left sidebar for the span of an overlay, remembering what was
     * visible until it is given back. Nestable, so an overlay that opens while another holds the
     * sidebar becomes the current loan and the earlier one comes back when it does.
     */
    public void lendLeft(Node pane) {
        if (leftLoans.isEmpty()) {
            // Only the outermost loan captures the width, so nested loans restore the sidebar's
            // own width rather than a loaned one.
            widthBeforeLoans = leftWidthPx;
        }
        // The pane behind is read before showLeft changes visibility. Reversing these lines would
        // record the lent pane as its own background.
        leftLoans.add(new LeftLoan(pane, visibleLeftPane()));
        showLeft(pane);
    }

    /**
     * Gives a loaned pane back, restoring the pane and width the sidebar had before it.
     *
     * @return whether the pane had really been loaned.
     */
    public boolean giveBackLeft(Node pane) {
        // The last loan of the pane is retired, so a pane lent twice gives back its innermost loan
        // first.
        int index = lastLoanOf(pane);
        if (index < 0) {
            log.warn("A left sidebar pane was given back that was not lent; the sidebar is left as it is.");
            return false;
        }
        LeftLoan retiring = leftLoans.remove(index);
        // Retiring a loan below the innermost one leaves the sidebar untouched. For example, with
        // loans [A over X, B over A], giving back A leaves [B over X], and giving back B later
        // restores X.
        if (index < leftLoans.size()) {
            // An overlay is still lending. The pane this one borrowed over becomes the current
            // loan, so it surfaces again when the one above it ends.
            LeftLoan above = leftLoans.get(index);
            leftLoans.set(index, new LeftLoan(above.pane(), retiring.behind()));
        } else {
            if (leftLoans.isEmpty()) {
                // The width is restored only when the last loan ends, and before restoreLeft, so
                // show computes the divider from it.
                leftWidthPx = widthBeforeLoans;
            }
            restoreLeft(retiring.behind());
        }
        return true;
    }

    /** @return whether the left sidebar currently shows a pane an overlay is lending over it. */
    public boolean isLeftLent() {
        return !leftLoans.isEmpty();
    }

    /** @return the index of the last loan of {@code pane}, {@code -1} when there is none. */
    private int lastLoanOf(Node pane) {
        for (int i = leftLoans.size() - 1; i >= 0; i--) {
            if (leftLoans.get(i).pane() == pane) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts back {@code pane} saved from {@link #visibleLeftPane()}, collapsing the sidebar when
     * nothing was open. Restored directly rather than toggled.
     */
    public void restoreLeft(Node pane) {
        if (pane == null) {
            collapseLeft();
            return;
        }
        show(left, pane);
    }

    /** Hides the left sidebar and all its panes. */
    public void collapseLeft() {
        collapse(left);
        updateDividerPositions();
    }

    /** Hides the right sidebar and all its panes. */
    public void collapseRight() {
        collapse(right);
        updateDividerPositions();
    }

    private void toggle(Sidebar s, Node targetPane) {
        if (targetPane.isVisible()) {
            collapse(s);
            updateDividerPositions();
        } else {
            show(s, targetPane);
        }
    }

    private void show(Sidebar s, Node targetPane) {
        s.container().setVisible(true);
        s.container().setManaged(true);
        for (Node pane : s.panes()) {
            boolean show = pane == targetPane;
            pane.setVisible(show);
            // managed=false on a hidden pane: it also contributes nothing to the layout.
            pane.setManaged(show);
        }
        updateDividerPositions();
    }

    private void collapse(Sidebar s) {
        s.container().setVisible(false);
        s.container().setManaged(false);
        for (Node pane : s.panes()) {
            pane.setVisible(false);
            pane.setManaged(false);
        }
    }

    /**
     * Derives both divider positions from the sidebars' visibility: a collapsed sidebar pins its
     * divider to 0 (or 1), an open one reserves at least the sidebar's minimum width.
     */
    private void updateDividerPositions() {
        // The positions are read before setDividerPositions below replaces them.
        double[] positions = splitPane.getDividerPositions();
        boolean leftVisible = left.container().isVisible();
        boolean rightVisible = right.container().isVisible();

        double leftPos = leftVisible ? leftDividerPosition() : 0.0;
        double rightPos = rightVisible ? rightDividerPosition() : 1.0;

        // While the right sidebar is hidden, its remembered position is taken from the split's
        // current second divider, unless that divider is already collapsed.
        if (!rightVisible && positions.length > 1 && positions[1] < RIGHT_COLLAPSED_ABOVE) {
            lastRightDivider = positions[1];
        }

        splitPane.setDividerPositions(leftPos, rightPos);

        setDividerDraggable(0, leftVisible);
        if (splitPane.getDividers().size() > 1) {
            setDividerDraggable(1, rightVisible);
        }
    }

    /**
     * Disables dragging on the divider bordering a collapsed sidebar by toggling mouse transparency on
     * its looked-up {@code .split-pane-divider} node. Deferred with {@code runLater}.
     */
    private void setDividerDraggable(int dividerIndex, boolean draggable) {
        // The lookup runs later, on the FX thread. If it finds fewer divider nodes than
        // dividerIndex needs, nothing changes.
        Platform.runLater(() -> {
            // The looked-up divider nodes are taken to be in the same order as the dividers.
            Set<Node> dividerNodes = splitPane.lookupAll(".split-pane-divider");
            int i = 0;
            for (Node node : dividerNodes) {
                if (i++ == dividerIndex) {
                    node.setMouseTransparent(!draggable);
                    break;
                }
            }
        });
    }
}
