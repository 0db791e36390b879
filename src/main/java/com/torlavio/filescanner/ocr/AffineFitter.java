package com.torlavio.filescanner.ocr;

import java.util.Arrays;
import java.util.List;

/**
 * Per-axis linear fit mapping one point list onto another.
 */
public final class AffineFitter {
	/**
	 * Fewest point pairs for a fit.
	 */
	public static final int MIN_POINTS = 4;

	private AffineFitter() {
	}

	/**
	 * One fit per axis: {@code x2 = scaleX*x1 + offsetX}, {@code y2 = scaleY*y1 + offsetY},
	 * with the median point residual recorded as the diagnostic.
	 */
	public record Fit(double scaleX, double scaleY, double offsetX, double offsetY, double residual, int count) {
		/**
		 * True only when enough points were fitted and the residual is finite.
		 */
		public boolean isValid() {
			return count >= MIN_POINTS && Double.isFinite(residual);
		}
	}

	/**
	 * Fits matched point pairs: element {@code i} of {@code p1} corresponds to element {@code i} of
	 * {@code p2} (both at least {@link #MIN_POINTS}); points map 1 -&gt; 2.
	 */
	public static Fit fit(final List<double[]> p1, final List<double[]> p2) {
		// Extra points in the longer list are ignored; pairing is by index only.
		final int n = Math.min(p1.size(), p2.size());
		if (n < MIN_POINTS) {
			// Too few pairs give an identity fit with a NaN residual, so isValid is false.
			return new Fit(1, 1, 0, 0, Double.NaN, n);
		}

		double mx1 = 0, my1 = 0, mx2 = 0, my2 = 0;
		for (int i = 0; i < n; i++) {
			mx1 += p1.get(i)[0];
			my1 += p1.get(i)[1];
			mx2 += p2.get(i)[0];
			my2 += p2.get(i)[1];
		}
		mx1 /= n;
		my1 /= n;
		mx2 /= n;
		my2 /= n;

		double cxx = 0, cyy = 0, vx = 0, vy = 0;
		for (int i = 0; i < n; i++) {
			final double dx1 = p1.get(i)[0] - mx1;
			final double dy1 = p1.get(i)[1] - my1;
			// Each axis is fitted on its own with no cross terms, so rotation or shear cannot be
			// represented.
			cxx += dx1 * (p2.get(i)[0] - mx2);
			cyy += dy1 * (p2.get(i)[1] - my2);
			vx += dx1 * dx1;
			vy += dy1 * dy1;
		}
		// A degenerate axis keeps a scale of 1 and only shifts by the mean difference.
		final double sx = vx > 1e-12 ? cxx / vx : 1; // unit scale when the axis is degenerate
		final double sy = vy > 1e-12 ? cyy / vy : 1;
		final double ox = mx2 - sx * mx1;
		final double oy = my2 - sy * my1;

		final double[] residuals = new double[n];
		for (int i = 0; i < n; i++) {
			residuals[i] = Math.hypot(sx * p1.get(i)[0] + ox - p2.get(i)[0], sy * p1.get(i)[1] + oy - p2.get(i)[1]);
		}
		Arrays.sort(residuals);
		// The upper median residual resists a few bad pairs; with 4 pairs it is the third
		// smallest.
		return new Fit(sx, sy, ox, oy, residuals[residuals.length / 2], n);
	}
}
