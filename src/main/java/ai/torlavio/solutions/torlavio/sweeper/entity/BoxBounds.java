/*
 * Integer box geometry, used for clamping a box onto a page canvas and for measuring what share of
 * a box other boxes cover. Coverage clips each other box to this one and splits the area into a
 * grid along every clipped edge. It then adds up each cell that any box holds, so overlapping
 * boxes are counted only once.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.util.Collection;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

public record BoxBounds(int x, int y, int width, int height) {

    /**
     * Clamps the position while keeping the size. With canvas width 100, width 30 and x=80, x
     * becomes min(80, 70) = 70. A box wider than the canvas is pinned at 0.
     */
    public BoxBounds shiftedOnto(PageCanvas canvas) {
        return new BoxBounds(
                Math.max(0, Math.min(x, canvas.widthPx() - width)),
                Math.max(0, Math.min(y, canvas.heightPx() - height)),
                width,
                height
        );
    }

    public double shareCoveredBy(Collection<BoxBounds> others) {
        long area = (long) width * height;
        // A zero-area box counts as fully covered.
        if (area == 0) {
            return 1.0;
        }
        // If a box does not overlap this one, clipping gives it a zero or negative size, and the
        // filter drops it.
        var clipped = others.stream()
                .map(this::clip)
                .filter(b -> b.width > 0 && b.height > 0)
                .toList();
        // Split the area into a grid along all box edges and sum the cells covered by any box
        int[] xs = edges(clipped, BoxBounds::x, b -> b.x + b.width);
        int[] ys = edges(clipped, BoxBounds::y, b -> b.y + b.height);
        long covered = 0;
        for (int i = 0; i + 1 < xs.length; i++) {
            for (int j = 0; j + 1 < ys.length; j++) {
                int px = xs[i];
                int py = ys[j];
                // Cells lie between adjacent edges, so each box holds either a whole cell or none
                // of it. Testing the cell's top-left corner against the half-open bounds is
                // enough.
                if (clipped.stream().anyMatch(b -> b.holds(px, py))) {
                    covered += (long) (xs[i + 1] - xs[i]) * (ys[j + 1] - ys[j]);
                }
            }
        }
        return (double) covered / area;
    }

    private BoxBounds clip(BoxBounds other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        int right = Math.min(x + width, other.x + other.width);
        int bottom = Math.min(y + height, other.y + other.height);
        return new BoxBounds(left, top, right - left, bottom - top);
    }

    private boolean holds(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Returns the sorted, distinct start and end coordinates along one axis. These are the grid
     * lines.
     */
    private static int[] edges(
            List<BoxBounds> boxes,
            ToIntFunction<BoxBounds> start,
            ToIntFunction<BoxBounds> end
    ) {
        return boxes.stream()
                .flatMapToInt(b -> IntStream.of(start.applyAsInt(b), end.applyAsInt(b)))
                .distinct()
                .sorted()
                .toArray();
    }
}
