package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A rectangle taken out of its page's group and placed on its own.
 *
 * <p>Its figures are normalised the same way as a {@link GroupTransform}'s.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DetachedFromGroup(double dx, double dy, double angleDeg, double scale) implements RectPlacement {

    /**
     * Run through GroupTransform so non-finite figures and a scale that is not positive are
     * replaced the same way.
     */
    public DetachedFromGroup {
        GroupTransform normalised = new GroupTransform(dx, dy, angleDeg, scale);
        dx = normalised.dx();
        dy = normalised.dy();
        angleDeg = normalised.angleDeg();
        scale = normalised.scale();
    }

    /** This placement as a group transform. */
    public GroupTransform asTransform() {
        return new GroupTransform(dx, dy, angleDeg, scale);
    }
}
