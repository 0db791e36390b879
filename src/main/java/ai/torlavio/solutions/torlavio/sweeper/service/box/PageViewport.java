package ai.torlavio.solutions.torlavio.sweeper.service.box;

/**
 * Rendering context for coordinate transformations.
 * Carries everything needed to convert between PDF space and screen space.
 *
 * @param offsetX         Canvas X offset (page position in canvas)
 * @param offsetY         Canvas Y offset
 * @param scale           Zoom scale factor
 * @param pageWidth       Page width
 * @param pageHeight      Page height
 * @param rotationDegrees Page rotation in degrees
 */
public record PageViewport(double offsetX, double offsetY, double scale, double pageWidth, double pageHeight, int rotationDegrees) {
}
