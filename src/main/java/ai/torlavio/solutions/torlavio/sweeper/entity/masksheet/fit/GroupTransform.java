package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.PagePoint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A move, turn and uniform scale applied to a group of rectangles.
 *
 * <p>Figures that are not finite are replaced by their identity value, as is a scale that is not
 * positive.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GroupTransform(double dx, double dy, double angleDeg, double scale) {

    /** Cosine and sine at 0/90/180/270 degrees. */
    private static final double[] QUARTER_COS = {1, 0, -1, 0};
    private static final double[] QUARTER_SIN = {0, 1, 0, -1};

    /**
     * Below this, two figures count as the same.
     */
    private static final double ROUNDING = 1e-12;

    public GroupTransform {
        // A NaN fails scale > 0, so the check catches it; infinite and not positive scales also
        // become 1.
        if (!(scale > 0) || Double.isInfinite(scale)) scale = 1; // also catches NaN
        dx = Double.isFinite(dx) ? dx : 0;
        dy = Double.isFinite(dy) ? dy : 0;
        angleDeg = Double.isFinite(angleDeg) ? angleDeg : 0;
    }

    public static GroupTransform identity() {
        return new GroupTransform(0, 0, 0, 1);
    }

    /** The same turn and scale, moved further by {@code (dx, dy)}. */
    public GroupTransform movedBy(double dx, double dy) {
        return new GroupTransform(this.dx + dx, this.dy + dy, angleDeg, scale);
    }

    public boolean isIdentity() {
        return dx == 0.0 && dy == 0.0 && angleDeg == 0.0 && scale == 1.0;
    }

    /**
     * Carries the corners onto the page: scaled and turned round the anchor, with heights measured in
     * the page's aspect, then moved. Quarter turns use exact cosines and sines.
     */
    public List<PagePoint> applyTo(List<PagePoint> corners, PagePoint barycentre, double aspect) {
        // Exact quarter turns avoid the small cosine error at 90 degrees that would stop corners
        // lining up.
        return applied(corners, barycentre, aspect, cos(angleDeg), sin(angleDeg));
    }

    /**
     * {@link #applyTo} with plain trigonometry at every angle, quarter turns included.
     */
    public List<PagePoint> applyToAsEarlierVersions(List<PagePoint> corners, PagePoint barycentre, double aspect) {
        // Plain trigonometry even at quarter turns, so 90 degrees gives a cosine near but not
        // equal to 0.
        double rad = Math.toRadians(angleDeg);
        return applied(corners, barycentre, aspect, Math.cos(rad), Math.sin(rad));
    }

    private List<PagePoint> applied(List<PagePoint> corners, PagePoint barycentre, double aspect, double cos, double sin) {
        List<PagePoint> out = new ArrayList<>(corners.size());
        for (PagePoint corner : corners) {
            double cx = (corner.x() - barycentre.x()) * scale;
            // Heights are scaled by aspect before turning, so a turn keeps true page proportions,
            // then divided back after.
            double cy = (corner.y() - barycentre.y()) * aspect * scale;
            double rotX = cx * cos - cy * sin;
            double rotY = cx * sin + cy * cos;

            double x = barycentre.x() + rotX + dx;
            double y = barycentre.y() + rotY / aspect + dy;
            out.add(new PagePoint(x, y));
        }
        return List.copyOf(out);
    }

    /**
     * Folds the angle into [0, 360) and snaps every figure lying within {@link #ROUNDING} of its
     * identity value onto it.
     */
    public GroupTransform tidied() {
        // Java's remainder keeps the sign, so minus 90 gives minus 90 and is lifted to 270.
        double wrapped = angleDeg % 360;
        if (wrapped < 0) wrapped += 360;
        return new GroupTransform(
            snapped(dx, 0),
            snapped(dy, 0),
            snapped(wrapped, 0),
            snapped(scale, 1));
    }

    /** Whether {@code other} is the same placement to within rounding, angles compared modulo 360. */
    public boolean nearly(GroupTransform other) {
        // IEEEremainder brings the angle difference near 0, so 359.9999999999999 and 0 compare as
        // nearly the same.
        return nearly(dx, other.dx) && nearly(dy, other.dy) && nearly(scale, other.scale)
            && nearly(Math.IEEEremainder(angleDeg - other.angleDeg, 360), 0);
    }

    /** Whether two figures agree to within {@link #ROUNDING}. */
    public static boolean nearly(double a, double b) {
        return Math.abs(a - b) < ROUNDING;
    }

    /** The tidy form when the value is nearly it, otherwise the value. */
    private static double snapped(double value, double tidyForm) {
        return nearly(value, tidyForm) ? tidyForm : value;
    }

    /** Exact cos/sin at whole quarter turns, plain trigonometry between them. */
    private static double cos(double angleDeg) {
        int quadrant = quarterTurns(angleDeg);
        return quadrant < 0 ? Math.cos(Math.toRadians(angleDeg)) : QUARTER_COS[quadrant];
    }

    private static double sin(double angleDeg) {
        int quadrant = quarterTurns(angleDeg);
        return quadrant < 0 ? Math.sin(Math.toRadians(angleDeg)) : QUARTER_SIN[quadrant];
    }

    /** The nearest number of quarter turns, from 0 to 3. */
    static int nearestQuarterTurns(double angleDeg) {
        // floorMod folds negative counts into 0 to 3.
        return Math.floorMod(Math.round(angleDeg / 90), 4);
    }

    /**
     * Which quarter turn the angle is exactly, from 0 to 3, or -1 for anything between them.
     */
    static int quarterTurns(double angleDeg) {
        double turns = angleDeg / 90;
        // Only whole multiples of 90 give a quadrant; 90.0000001 gives -1 and uses plain
        // trigonometry.
        return turns == Math.rint(turns) ? Math.floorMod((long) turns, 4) : -1;
    }
}
