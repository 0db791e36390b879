/*
 * Each rotation supplies three transforms: PDF box to screen rectangle, box in rotated page space
 * back to unrotated page space, and a direction delta. For 90 and 270, width and height swap in
 * both box transforms. The box transforms within each rotation are inverses when scale is 1 and
 * offsets are 0, as the worked values below show.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.box;

import javafx.geometry.Point2D;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Converts annotation coordinates between PDF space and screen space for
 * each supported rotation angle. Each enum constant owns the transforms
 * for one rotation so the math for that rotation lives in one place.
 *
 * <p>{@link CoordinateMapper} selects the strategy via {@link #fromDegrees(int)}.
 */
@RequiredArgsConstructor
@Getter
public enum RotationStrategy {

    DEG_0(0) {
        @Override public ScreenRect toScreen(Point2D p, Point2D s, PageViewport v) {
            final double x = v.offsetX() + p.getX() * v.scale();
            final double y = v.offsetY() + p.getY() * v.scale();
            final double sw = s.getX() * v.scale();
            final double sh = s.getY() * v.scale();
            return new ScreenRect(x, y, sw, sh);
        }
        @Override public ScreenRect toUnrotatedPdfBox(Point2D p, Point2D s, PageViewport v) {
            return new ScreenRect(p.getX(), p.getY(), s.getX(), s.getY());
        }
        @Override public Point2D towardUnrotatedDirection(double dx, double dy) {
            return new Point2D(dx, dy);
        }
    },

    DEG_90(90) {
        @Override public ScreenRect toScreen(Point2D p, Point2D s, PageViewport v) {
            // Example at scale 1, offsets 0, pageHeight 600, p=(50,100), s=(30,20): x = 600 - 100
            // - 20 = 480, y = 50, size 20x30.
            final double x = v.offsetX() + v.pageHeight() - p.getY() * v.scale() - s.getY() * v.scale();
            final double y = v.offsetY() + p.getX() * v.scale();
            final double sw = s.getY() * v.scale();
            final double sh = s.getX() * v.scale();
            return new ScreenRect(x, y, sw, sh);
        }
        @Override public ScreenRect toUnrotatedPdfBox(Point2D p, Point2D s, PageViewport v) {
            final double nx = p.getY();
            // Inverse of the screen example above: p=(480,50), s=(20,30) give nx=50, ny = 600 - 20
            // - 480 = 100 and size 30x20, which is the original box.
            final double ny = v.pageHeight() - s.getX() - p.getX();
            return new ScreenRect(nx, ny, s.getY(), s.getX());
        }
        @Override public Point2D towardUnrotatedDirection(double dx, double dy) {
            // A screen delta (1,0) becomes (0,-1) in the unrotated page.
            return new Point2D(dy, -dx);
        }
    },

    DEG_180(180) {
        @Override public ScreenRect toScreen(Point2D p, Point2D s, PageViewport v) {
            // Both axes are mirrored across the page, so the far corner of the box becomes its new
            // origin.
            final double x = v.offsetX() + v.pageWidth()  - p.getX() * v.scale() - s.getX() * v.scale();
            final double y = v.offsetY() + v.pageHeight() - p.getY() * v.scale() - s.getY() * v.scale();
            final double sw = s.getX() * v.scale();
            final double sh = s.getY() * v.scale();
            return new ScreenRect(x, y, sw, sh);
        }
        @Override public ScreenRect toUnrotatedPdfBox(Point2D p, Point2D s, PageViewport v) {
            // Example: pageWidth 400, pageHeight 600, p=(10,20), s=(30,40) give nx = 400 - 10 - 30
            // = 360, ny = 600 - 20 - 40 = 540, and the size is unchanged.
            final double nx = v.pageWidth()  - p.getX() - s.getX();
            final double ny = v.pageHeight() - p.getY() - s.getY();
            return new ScreenRect(nx, ny, s.getX(), s.getY());
        }
        @Override public Point2D towardUnrotatedDirection(double dx, double dy) {
            return new Point2D(-dx, -dy);
        }
    },

    DEG_270(270) {
        @Override public ScreenRect toScreen(Point2D p, Point2D s, PageViewport v) {
            final double x = v.offsetX() + p.getY() * v.scale();
            // Example at scale 1, offsets 0, pageWidth 400, p=(50,100), s=(30,20): x = 100, y =
            // 400 - 50 - 30 = 320, size 20x30.
            final double y = v.offsetY() + v.pageWidth() - p.getX() * v.scale() - s.getX() * v.scale();
            final double sw = s.getY() * v.scale();
            final double sh = s.getX() * v.scale();
            return new ScreenRect(x, y, sw, sh);
        }
        @Override public ScreenRect toUnrotatedPdfBox(Point2D p, Point2D s, PageViewport v) {
            // Inverse of the screen example above: p=(100,320), s=(20,30) give nx = 400 - 320 - 30
            // = 50, ny = 100 and size 30x20, which is the original box.
            final double nx = v.pageWidth() - p.getY() - s.getY();
            final double ny = p.getX();
            return new ScreenRect(nx, ny, s.getY(), s.getX());
        }
        @Override public Point2D towardUnrotatedDirection(double dx, double dy) {
            // A screen delta (1,0) becomes (0,1) in the unrotated page.
            return new Point2D(-dy, dx);
        }
    };

    /**
     * Exposed through the generated getter; fromDegrees matches on literals and does not read this
     * field.
     */
    private final int degrees;

    /** Normalises any integer angle (including negatives) to one of 0/90/180/270 and returns the matching enum. */
    public static RotationStrategy fromDegrees(int deg) {
        // The double modulo brings negative angles into 0..359, so -90 becomes 270 and 450 becomes
        // 90. Any angle that is not a multiple of 90, such as 45, throws.
        return switch (((deg % 360) + 360) % 360) {
            case 0   -> DEG_0;
            case 90  -> DEG_90;
            case 180 -> DEG_180;
            case 270 -> DEG_270;
            default  -> throw new IllegalArgumentException("Unsupported rotation: " + deg);
        };
    }

    public abstract ScreenRect toScreen(Point2D pdfPos, Point2D pdfSize, PageViewport viewport);

    public abstract ScreenRect toUnrotatedPdfBox(Point2D pdfPos, Point2D pdfSize, PageViewport viewport);

    /** Maps a delta in screen coordinates to one in the un-rotated PDF coordinate system. */
    public abstract Point2D towardUnrotatedDirection(double dx, double dy);
}
