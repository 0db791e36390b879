/*
 * Turns a scanned page into a two-valued grayscale image for OCR by running a fixed chain of
 * steps, each taking the previous step's result. Most steps build a new image. whiteBorders and
 * fillGaps instead write into the raster of the image they receive and return that same instance.
 * They only ever receive images created by earlier steps, so the caller's image is never written.
 * Binarization runs twice: once before the dark-run filling, and once after it, because the
 * filling adds a grey value.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Prepares a scanned page image for OCR.
 *
 * <p>
 * The pipeline works on an 8-bit grayscale, raises the contrast, sharpens, inverts inverted scans, Otsu-binarizes, paints the page borders white,
 * fills the long dark gaps along rows and then columns and binarizes once more.
 */
@Slf4j
@UtilityClass
public final class ImagePreprocessor {

	/** Fill value written into long dark gaps (a light grey, not pure white). */
	private static final int FILL_VALUE = 240;

	/** Preprocesses a source page image and returns a new preprocessed {@link BufferedImage}. */
	public static BufferedImage preprocess(final BufferedImage src) {

		// A null page cannot be processed, so it is turned away here rather than failing inside
		// the first step.
		if (src == null) {
			throw new IllegalArgumentException("src is null");
		}

		// The order matters. Later steps read only band 0 as the whole pixel value, so grayscale
		// must come first. The border and gap steps test for exactly 0, so they need the binarized
		// image.
		BufferedImage img = src;
		img = toGrayscale(img);
		img = rescale(img, 1.25f, -10f);
		img = unsharpMask(img, 1);
		img = invertIfDark(img);
		img = otsuBinarize(img);
		img = whiteBorders(img, 3);
		// horizontal gaps, then vertical gaps
		img = fillGaps(img, 0.10, 5.0, Direction.HORIZONTAL);
		// The vertical pass sees the 240 written by the horizontal pass as non-black, so filled
		// pixels split the dark runs it measures in each column.
		img = fillGaps(img, 0.08, 5.0, Direction.VERTICAL);
		// Afterwards every pixel is 0 or 255 again, so the 240 gap fill does not survive in the
		// result.
		img = otsuBinarize(img);
		return img;
	}

	/* ------------------------------------------------------------- steps */

	private static BufferedImage toGrayscale(final BufferedImage in) {

		// An image that is already byte gray is returned as the same instance, with no copy.
		if (in.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			return in;
		}
		final ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
		final BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		op.filter(in, out);
		return out;
	}

	private static BufferedImage rescale(final BufferedImage in, final float scale, final float offset) {

		// Maps each sample to v * 1.25 - 10, clipped to the byte range. For example, 100 becomes
		// 115, 200 becomes 240, and any input of 212 or more becomes 255.
		final RescaleOp op = new RescaleOp(scale, offset, null);
		// The output takes the input's type, which is byte gray after toGrayscale.
		final BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), in.getType());
		op.filter(in, out);
		return out;
	}

	private static BufferedImage unsharpMask(final BufferedImage src, final int sharpeningRadius) {

		if (sharpeningRadius <= 0) {
			return src;
		}
		final BufferedImage blurred = boxBlur(src, sharpeningRadius);
		final BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		final Raster srcRaster = src.getRaster();
		final Raster blurRaster = blurred.getRaster();
		final WritableRaster outRaster = out.getRaster();
		final var w = src.getWidth();
		final var h = src.getHeight();
		final int[] srcPixel = new int[w];
		final int[] blurPixel = new int[w];
		for (var y = 0; y < h; y++) {
			srcRaster.getSamples(0, y, w, 1, 0, srcPixel);
			blurRaster.getSamples(0, y, w, 1, 0, blurPixel);
			for (var x = 0; x < w; x++) {
				// This equals src + 0.5 * (src - blur), which pushes pixels away from their
				// neighbourhood mean. For src 250 and blur 150 it gives 300, so the clamp below is
				// needed.
				final var v = (1.5 * (srcPixel[x] & 0xFF)) - (0.5 * (blurPixel[x] & 0xFF));
				srcPixel[x] = clamp((int) Math.round(v));
			}
			outRaster.setSamples(0, y, w, 1, 0, srcPixel);
		}
		return out;
	}

	private static BufferedImage boxBlur(final BufferedImage src, final int radius) {

		if (radius <= 0) {
			return src;
		}
		// With radius 1 this is a 3x3 kernel, and each weight is 1/9.
		final var size = (radius * 2) + 1;
		final var data = new float[size * size];
		Arrays.fill(data, 1.0f / (size * size));
		final var kernel = new Kernel(size, size, data);
		// EDGE_NO_OP copies edge pixels that the kernel cannot cover, so blur equals src there.
		// The unsharp mask then leaves those edge pixels unchanged.
		final var op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		final BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
		return op.filter(src, out);
	}

	/** Classic Otsu image binarization. */
	private static BufferedImage otsuBinarize(final BufferedImage src) {

		final var w = src.getWidth();
		final var h = src.getHeight();
		final Raster raster = src.getRaster();

		final int[] histogram = new int[256];
		final int[] rowBuf = new int[w];
		for (var y = 0; y < h; y++) {
			raster.getSamples(0, y, w, 1, 0, rowBuf);
			for (final int p : rowBuf) {
				histogram[p & 0xFF]++;
			}
		}

		final var total = w * h;
		long sum = 0;
		for (var t = 0; t < 256; t++) {
			sum += (long) t * histogram[t];
		}

		long sumB = 0;
		var wB = 0;
		var maxVariance = -1.0d;
		var threshold = 128;

		// Tries each threshold t, where background is the values up to t and foreground the values
		// above it. It keeps the t with the largest weighted between-class variance, and the
		// strict > keeps the first maximum. Once the foreground is empty, no later t can have one,
		// so the loop breaks. On a uniform image it breaks at the first occupied value and the
		// default 128 stays.
		for (var t = 0; t < 256; t++) {
			wB += histogram[t];
			if (wB == 0) {
				continue;
			}
			final var wF = total - wB;
			if (wF == 0) {
				break;
			}
			sumB += (long) t * histogram[t];
			final var meanB = (double) sumB / wB;
			final var meanF = (double) (sum - sumB) / wF;
			final var betweenVariance = (double) wB * wF * (meanB - meanF) * (meanB - meanF);
			if (betweenVariance > maxVariance) {
				maxVariance = betweenVariance;
				threshold = t;
			}
		}

		final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		final WritableRaster outRaster = out.getRaster();
		final int[] line = new int[w];
		for (var y = 0; y < h; y++) {
			raster.getSamples(0, y, w, 1, 0, line);
			for (var x = 0; x < w; x++) {
				final var v = line[x] & 0xFF;
				// Values equal to the threshold count as background and become black.
				line[x] = v > threshold ? 255 : 0;
			}
			outRaster.setSamples(0, y, w, 1, 0, line);
		}
		return out;
	}

	private static BufferedImage whiteBorders(final BufferedImage src, final int size) {

		final var width = src.getWidth();
		final var height = src.getHeight();
		if (size <= 0) {
			return src;
		}
		// The band is capped at half of each dimension. For example, width 5, height 4 and size 3
		// give a band of 2.
		final var s = Math.min(size, Math.min(width / 2, height / 2));
		// Writes straight into the input's raster, so the returned image is the argument itself.
		final WritableRaster r = src.getRaster();

		final int[] whiteRow = new int[width];
		Arrays.fill(whiteRow, 0xFF);
		for (var i = 0; i < s; i++) {
			r.setSamples(0, i, width, 1, 0, whiteRow);
		}
		for (var i = height - s; i < height; i++) {
			r.setSamples(0, i, width, 1, 0, whiteRow);
		}

		final int[] whiteCol = new int[height];
		Arrays.fill(whiteCol, 0xFF);
		for (var i = 0; i < s; i++) {
			r.setSamples(i, 0, 1, height, 0, whiteCol);
		}
		for (var i = width - s; i < width; i++) {
			r.setSamples(i, 0, 1, height, 0, whiteCol);
		}
		return src;
	}

	/* -------------------------------------------------------- gap filling */

	/**
	 * Threshold-based gap filling: dark runs along rows (horizontal) or columns (vertical) that are at least a threshold long get
	 * {@link #FILL_VALUE}.
	 */
	private static BufferedImage fillGaps(final BufferedImage src, final double imagePercentBreak, final double medianStep, final Direction direction) {

		final var w = src.getWidth();
		final var h = src.getHeight();
		final WritableRaster raster = src.getRaster();

		// First pass - find the median gap size.
		final List<Integer> gapsSizes = new ArrayList<>();
		if (direction == Direction.HORIZONTAL) {
			final int[] row = new int[w];
			// The fraction is capped at 0.3 and the result is at least 3. A width of 1000 with
			// 0.10 gives 100.
			final var gapMaxSize = Math.max(3, (int) (w * Math.min(0.3, imagePercentBreak)));
			for (var y = 0; y < h; y++) {
				raster.getSamples(0, y, w, 1, 0, row);
				int gap = 0;
				for (var x = 0; x < w; x++) {
					if ((row[x] & 0xFF) == 0) {
						gap++;
					} else {
						if (gap > 0 && gap <= gapMaxSize) {
							gapsSizes.add(gap);
						}
						gap = 0;
					}
				}
				if (gap > 0 && gap <= gapMaxSize) {
					gapsSizes.add(gap);
				}
			}
		} else {
			final int[] col = new int[h];
			final var gapMaxSize = Math.max(3, (int) (h * Math.min(0.3, imagePercentBreak)));
			for (var x = 0; x < w; x++) {
				raster.getSamples(x, 0, 1, h, 0, col);
				int gap = 0;
				for (var y = 0; y < h; y++) {
					if ((col[y] & 0xFF) == 0) {
						gap++;
					} else {
						if (gap > 0 && gap <= gapMaxSize) {
							gapsSizes.add(gap);
						}
						gap = 0;
					}
				}
				if (gap > 0 && gap <= gapMaxSize) {
					gapsSizes.add(gap);
				}
			}
		}

		final var mostCommonGap = medianRunLength(gapsSizes);
		final var size = direction == Direction.HORIZONTAL ? w : h;
		// The run length to fill is the larger of size * fraction and ceil(median * step), and at
		// least 10. For a width of 1000, fraction 0.10 and median 4, this is max(100, 20) = 100.
		var minGapToFill = (int) (size * imagePercentBreak);
		minGapToFill = Math.max(minGapToFill, (int) Math.ceil(mostCommonGap * medianStep));
		if (minGapToFill < 10) {
			minGapToFill = 10;
		}

		// Second pass - fill the too-large gaps.
		if (direction == Direction.HORIZONTAL) {
			final int[] row = new int[w];
			for (var y = 0; y < h; y++) {
				raster.getSamples(0, y, w, 1, 0, row);
				var prevPixelBlack = false;
				var gapBeginX = -1;
				var gap = 0;
				for (var x = 0; x < w; x++) {
					if ((row[x] & 0xFF) == 0) {
						if (!prevPixelBlack) {
							prevPixelBlack = true;
							gapBeginX = x;
						}
						gap++;
					} else {
						if (prevPixelBlack) {
							prevPixelBlack = false;
							if (gap >= minGapToFill) {
								// A run starts at gapBeginX and ends at gapBeginX + gap - 1. Only
								// its interior is filled, so both end pixels stay black. A run of
								// 100 from x = 50 fills 51 through 148.
								for (var xx = gapBeginX + 1; xx < gapBeginX + gap - 1; xx++) {
									row[xx] = FILL_VALUE;
								}
							}
						}
						gap = 0;
					}
				}
				// A dark run that reaches the end of the row never meets a light pixel, so it is
				// checked here after the loop.
				if (prevPixelBlack && gap >= minGapToFill) {
					for (var xx = gapBeginX + 1; xx < gapBeginX + gap - 1; xx++) {
						row[xx] = FILL_VALUE;
					}
				}
				// The row is written back into the same raster, so the row scans see the filled
				// values.
				raster.setSamples(0, y, w, 1, 0, row);
			}
		} else {
			final int[] col = new int[h];
			for (var x = 0; x < w; x++) {
				raster.getSamples(x, 0, 1, h, 0, col);
				var prevPixelBlack = false;
				var gapBeginY = -1;
				var gap = 0;
				for (var y = 0; y < h; y++) {
					if ((col[y] & 0xFF) == 0) {
						if (!prevPixelBlack) {
							prevPixelBlack = true;
							gapBeginY = y;
						}
						gap++;
					} else {
						if (prevPixelBlack) {
							prevPixelBlack = false;
							if (gap >= minGapToFill) {
								// Same interior-only fill as for rows: the first and last pixel of
								// the run stay black.
								for (var yy = gapBeginY + 1; yy < gapBeginY + gap - 1; yy++) {
									col[yy] = FILL_VALUE;
								}
							}
						}
						gap = 0;
					}
				}
				if (prevPixelBlack && gap >= minGapToFill) {
					for (var yy = gapBeginY + 1; yy < gapBeginY + gap - 1; yy++) {
						col[yy] = FILL_VALUE;
					}
				}
				raster.setSamples(x, 0, 1, h, 0, col);
			}
		}

		return src;
	}

	private static int medianRunLength(final List<Integer> runs) {

		// With no short runs, the median counts as 1. With step 5.0 this gives 5, so the width
		// fraction or the floor of 10 decides the fill length.
		if (runs == null || runs.isEmpty()) {
			return 1;
		}
		final var sorted = new int[runs.size()];
		for (var i = 0; i < sorted.length; i++) {
			sorted[i] = runs.get(i);
		}
		Arrays.sort(sorted);
		// For an even count this takes the upper middle value. For example, [2, 3, 5, 8] gives 5.
		return sorted[sorted.length / 2];
	}

	/**
	 * Sometimes the colors are inverted and writing is white on a black background; invert such images for better OCR.
	 */
	private static BufferedImage invertIfDark(final BufferedImage src) {

		final Raster raster = src.getRaster();
		final var w = src.getWidth();
		final var h = src.getHeight();
		long lightSum = 0L;
		final int[] row = new int[w];
		for (var y = 0; y < h; y++) {
			raster.getSamples(0, y, w, 1, 0, row);
			for (final int v : row) {
				// Counts pixels above 127, so avg is the fraction of light pixels rather than a
				// mean brightness.
				if ((v & 0xFF) > 127) {
					lightSum++;
				}
			}
		}
		final var avg = (double) lightSum / (w * h);
		// When fewer than half the pixels are light, the page is treated as light-on-dark and
		// inverted. For example, 40% light pixels triggers the inversion.
		if (avg < 0.5d) {
			final WritableRaster out = raster.createCompatibleWritableRaster();
			final int[] inv = new int[w];
			for (var y = 0; y < h; y++) {
				raster.getSamples(0, y, w, 1, 0, inv);
				for (var x = 0; x < w; x++) {
					inv[x] = 255 - (inv[x] & 0xFF);
				}
				out.setSamples(0, y, w, 1, 0, inv);
			}
			final BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			result.setData(out);
			// The inverted branch returns a binarized image, while the other branch returns the
			// sharpened gray input. The next otsuBinarize step handles both.
			return otsuBinarize(result);
		}
		return src;
	}

	private static int clamp(final int v) {
		return Math.max(0, Math.min(255, v));
	}

	/**
	 * Chooses whether fillGaps scans rows or columns, and so which dimension sets its run lengths.
	 */
	public enum Direction {
		HORIZONTAL, VERTICAL
	}
}
