/*
 * Keeps one hidden, unmanaged, mouse-transparent badge in the overlay from construction on. show
 * converts a scene point into overlay coordinates, moves the badge there and picks which arrow
 * pairs show from the axis set. hide only makes the badge invisible. Every shape is built around
 * the origin, so the layout position is the circle's centre.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.scroll;

import java.util.Set;

import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;

/**
 * The badge shown where autoscroll started: a circle with a dot, and a pair of arrows for each
 * axis that scrolls.
 */
final class AutoscrollMarker {

    static final String STYLE_CLASS = "autoscroll-marker";

    private static final double RADIUS = 14d;
    private static final double DOT = 2d;
    private static final double ARROW_TIP = 11d;
    private static final double ARROW_BASE = 6d;
    private static final double ARROW_HALF_WIDTH = 4d;

    private static final Color FACE = Color.rgb(255, 255, 255, 0.9);
    private static final Color INK = Color.rgb(60, 60, 60);

    private final Pane overlay;
    private final Group badge = new Group();
    private final Group upDown = new Group(arrow(0, -1), arrow(0, 1));
    private final Group sideways = new Group(arrow(-1, 0), arrow(1, 0));

    AutoscrollMarker(Pane overlay) {
        this.overlay = overlay;
        Circle circle = new Circle(RADIUS, FACE);
        circle.setStroke(INK);
        // Children of a Group paint in list order, so the face circle goes first and the dot and
        // arrows draw over it.
        badge.getChildren().addAll(new Node[]{circle, new Circle(DOT, INK), upDown, sideways});
        badge.getStyleClass().add(STYLE_CLASS);
        // Unmanaged so the overlay's layout pass leaves alone the position that show sets.
        badge.setManaged(false);
        badge.setMouseTransparent(true);
        badge.setVisible(false);
        overlay.getChildren().add(badge);
    }

    void show(Point2D scenePoint, Set<Orientation> axes) {
        Point2D local = overlay.sceneToLocal(scenePoint);
        badge.setLayoutX(local.getX());
        badge.setLayoutY(local.getY());
        upDown.setVisible(axes.contains(Orientation.VERTICAL));
        sideways.setVisible(axes.contains(Orientation.HORIZONTAL));
        badge.setVisible(true);
    }

    void hide() {
        badge.setVisible(false);
    }

    /**
     * Builds a triangle pointing along the unit direction (x, y), with its tip 11 from the centre
     * and its base 6 out, the base corners 4 to each side across the direction. For (0, -1) the
     * tip is (0, -11) and the corners are (4, -6) and (-4, -6), an upward arrow inside the radius
     * of 14.
     */
    private static Polygon arrow(int x, int y) {
        double[] tip = {x * ARROW_TIP, y * ARROW_TIP};
        double[] baseA = {x * ARROW_BASE - y * ARROW_HALF_WIDTH, y * ARROW_BASE - x * ARROW_HALF_WIDTH};
        double[] baseB = {x * ARROW_BASE + y * ARROW_HALF_WIDTH, y * ARROW_BASE + x * ARROW_HALF_WIDTH};
        Polygon arrow = new Polygon(tip[0], tip[1], baseA[0], baseA[1], baseB[0], baseB[1]);
        arrow.setFill(INK);
        return arrow;
    }
}
