/*
 * Runs a fixed pipeline that turns an image into black text on white for text recognition. The
 * image is first made single-band gray, and the contrast is stretched and sharpened. Its polarity
 * is then set so that text is dark, before an Otsu threshold reduces it to 0 and 255. A white
 * frame is painted, long dark horizontal and vertical runs are blanked, and a last threshold pass
 * follows. clearBorder and removeLines write into the image they are given, while the other steps
 * build a new image.
 */
package com.torlavio.cerbers.service;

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

import lombok.extern.slf4j.Slf4j;

/**
 * Cleans an image for text recognition: grayscale conversion, contrast
 * rescaling, sharpening, polarity normalization, binarization, border
 * clearing and removal of horizontal and vertical lines.
 */
@Slf4j
public class ImagePreprocessor {

    /**
     * Chooses whether removeLines scans rows (HORIZONTAL) or columns (VERTICAL).
     */
    public enum Direction {
        /** Detects Horizontal Lines */
        HORIZONTAL,

        /** Detects Vertical Lines */
        VERTICAL
    }

    /** Color to fill detected line zones with */
    private static final int FILL_VALUE = 240;

    /**
     * Preprocesses an image for text recognition.
     *
     * @param src a source image (as returned by {@code ImageIO.read}).
     * @return a binarized image
     */
    public static BufferedImage preprocess(final BufferedImage src) {
        if (src == null) {
            throw new IllegalArgumentException("src is null");
        }

        // After this, every step reads only band 0 of 0–255 samples.
        BufferedImage img = toGrayscale(src);
        // RescaleOp clamps to 0–255, so a sample of 100 becomes 115 and 220 becomes 265, clipped
        // to 255.
        img = rescale(img, 1.25f, -10f);
        // A radius of 1 means a 3x3 box blur inside the unsharp mask.
        img = sharpen(img, 1);
        // Runs before thresholding so text ends up dark, as binarize, clearBorder and removeLines
        // expect.
        img = normalizePolarity(img);
        img = binarize(img);
        // Paints a 3-pixel white frame in place, dropping dark scan edges that would otherwise
        // count as lines.
        img = clearBorder(img, 3);
        // Horizontal lines must span at least 10% of the width, vertical ones at least 8% of the
        // height, and both at least 5 times the median short run.
        img = removeLines(img, 0.10, 5.0, Direction.HORIZONTAL);
        img = removeLines(img, 0.08, 5.0, Direction.VERTICAL);
        // removeLines fills lines with FILL_VALUE (240), and this pass makes the output hold only
        // 0 and 255 again.
        img = binarize(img);
        return img;
    }

    private static BufferedImage toGrayscale(final BufferedImage src) {
        final ColorConvertOp op = new ColorConvertOp(
                ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
        final BufferedImage gray = new BufferedImage(
                src.getWidth(), src.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        op.filter(src, gray);
        return gray;
    }

    private static BufferedImage rescale(final BufferedImage src, final float scale, final float offset) {
        final RescaleOp op = new RescaleOp(scale, offset, null);
        // The output keeps the source type, so a gray image stays gray.
        final BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        op.filter(src, out);
        return out;
    }

    private static BufferedImage sharpen(final BufferedImage src, final int radius) {
        // Unsharp Masking: sharpened = 1.5 * original - 0.5 * blurred
        if (radius <= 0) {
            return src;
        }
        // The box blur gives the local average that the mask subtracts.
        final BufferedImage blurred = blur(src, radius);
        final BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        final Raster srcRaster = src.getRaster();
        final Raster blurRaster = blurred.getRaster();
        final WritableRaster outRaster = out.getRaster();
        final int w = src.getWidth();
        final int h = src.getHeight();
        // The two row buffers are reused for every row, which avoids one allocation per row.
        final int[] srcRow = new int[w];
        final int[] blurRow = new int[w];
        for (int y = 0; y < h; y++) {
            srcRaster.getSamples(0, y, w, 1, 0, srcRow);
            blurRaster.getSamples(0, y, w, 1, 0, blurRow);
            for (int x = 0; x < w; x++) {
                // 1.5 * src - 0.5 * blur  ==  src + 0.5 * (src - blur)
                final int value = (int) Math.round(1.5 * (srcRow[x] & 0xFF) - 0.5 * (blurRow[x] & 0xFF));
                // The result can range from about -127 to 382, so it is clamped. Writing into
                // srcRow is fine because the row is read again on the next pass.
                srcRow[x] = clamp(value);
            }
            outRaster.setSamples(0, y, w, 1, 0, srcRow);
        }
        return out;
    }

    private static BufferedImage blur(final BufferedImage src, final int radius) {
        if (radius <= 0) {
            return src;
        }
        // For radius 1 this gives a 3x3 kernel of nine weights, each 1/9.
        final int size = radius * 2 + 1;
        final float[] kernel = new float[size * size];
        Arrays.fill(kernel, 1f / (size * size));

        final Kernel blurKernel = new Kernel(size, size, kernel);
        // EDGE_NO_OP copies the edge pixels the kernel cannot cover unchanged, so the image keeps
        // its size.
        final ConvolveOp blurOp = new ConvolveOp(blurKernel, ConvolveOp.EDGE_NO_OP, null);
        final BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
        blurOp.filter(src, out);
        return out;
    }

    private static BufferedImage binarize(final BufferedImage src) {

        final int w = src.getWidth();
        final int h = src.getHeight();

        // --- Step 1: Read all pixels ---
        final Raster srcRaster = src.getRaster();

        // --- Step 2: Compute histogram ---
        final int[] histogram = new int[256];
        final int[] pixelRow = new int[w];

        for (int y = 0; y < h; y++) {
            srcRaster.getSamples(0, y, w, 1, 0, pixelRow);
            for (final int intensity : pixelRow) {
                // The mask keeps the index in 0–255.
                histogram[intensity & 0xFF]++;
            }
        }

        // --- Step 3: Otsu threshold ---
        final int total = w * h;
        // Sum of all intensities, needed for the foreground mean at each candidate threshold.
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * histogram[i];
        }

        long sumB = 0;
        int wB = 0;     // Background weight
        int wF;         // Foreground weight
        // Starting below zero lets the first valid threshold win.
        double maxVariance = -1;
        // This value is kept only if the loop sets nothing. In an all-200 image, wB is 0 until t =
        // 200, wF then drops to 0 and the loop breaks, so 128 stays and every pixel turns white.
        int optimalThreshold = 128;

        for (int t = 0; t < 256; t++) {
            // wB counts pixels at or below t, and wF the pixels above it.
            wB += histogram[t];
            if (wB == 0) {
                continue;
            }
            wF = total - wB;
            // Once every pixel is background, no split is left to score.
            if (wF == 0) {
                break;
            }

            sumB += (long) t * histogram[t];

            final double meanB = (double) sumB / wB;
            final double meanF = (double) (sum - sumB) / wF;

            // Inter-class variance
            final double variance = (double) wB * wF * (meanB - meanF) * (meanB - meanF);

            // The strict comparison keeps the lowest t among equal variances.
            if (variance > maxVariance) {
                maxVariance = variance;
                optimalThreshold = t;
            }
        }

        // --- Step 4: Apply threshold, write result ---
        final BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        // Pixels above the threshold turn white and pixels equal to it or below turn black.
        final WritableRaster outRaster = out.getRaster();
        for (int y = 0; y < h; y++) {
            srcRaster.getSamples(0, y, w, 1, 0, pixelRow);
            for (int x = 0; x < w; x++) {
                final int intensity = pixelRow[x] & 0xFF;
                // Foreground (dark text) = black, background = white
                pixelRow[x] = intensity > optimalThreshold ? 255 : 0;
            }
            outRaster.setSamples(0, y, w, 1, 0, pixelRow);
        }

        return out;
    }

    /**
     * Writes into src and returns it, so callers get the same object back.
     */
    private static BufferedImage clearBorder(final BufferedImage src, final int borderThickness) {
        final int w = src.getWidth();
        final int h = src.getHeight();

        if (borderThickness <= 0) {
            return src;
        }

        // Caps the frame at half of each side so the opposite bands stay inside the image:
        // thickness 3 on a 5x4 image becomes 2.
        final int t = Math.min(borderThickness, Math.min(w / 2, h / 2));

        final WritableRaster raster = src.getRaster();
        final int[] whiteRow = new int[w];
        Arrays.fill(whiteRow, 255);

        // Top border
        for (int y = 0; y < t; y++) {
            raster.setSamples(0, y, w, 1, 0, whiteRow);
        }
        // Bottom border
        for (int y = h - t; y < h; y++) {
            raster.setSamples(0, y, w, 1, 0, whiteRow);
        }

        // Left and Right borders (column by column)
        final int[] whiteCol = new int[h];
        Arrays.fill(whiteCol, 255);
        for (int x = 0; x < t; x++) {
            raster.setSamples(x, 0, 1, h, 0, whiteCol);
        }
        for (int x = w - t; x < w; x++) {
            raster.setSamples(x, 0, 1, h, 0, whiteCol);
        }

        return src;
    }

    /**
     * Removes horizontal or vertical dark lines from a binary image in place.
     * Lines are runs of consecutive pixels with intensity 0 that are at least
     * as long as the larger of the image size times {@code minStripRatio} and
     * the median short run times {@code factor}, and never shorter than 10
     * pixels. The inner pixels of each line are set to {@link #FILL_VALUE}.
     *
     * @param src           binary image (text = 0, background = 255)
     * @param minStripRatio minimum line length as a fraction of the image size;
     *                      runs longer than this fraction (30% at most) are left
     *                      out of the median
     * @param factor        multiplier of the median run length
     * @param direction     HORIZONTAL scans rows, VERTICAL scans columns
     * @return the same image
     */
    private static BufferedImage removeLines(final BufferedImage src,
            final double minStripRatio, final double factor, final Direction direction) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final WritableRaster raster = src.getRaster();

        // The first pass gathers the lengths of short dark runs, such as letter strokes, to learn
        // the usual run length.
        final List<Integer> stripLengths = new ArrayList<>();
        if (direction == Direction.HORIZONTAL) {
            final int[] row = new int[w];
            // Runs longer than this are left out of the median; for a width of 1000 and ratio 0.10
            // the limit is 100, with 3 as a floor for tiny images.
            final int maxStripLen = Math.max(3, (int) (w * Math.min(0.3, minStripRatio))); // Longer runs are left out of the median

            for (int y = 0; y < h; y++) {
                raster.getSamples(0, y, w, 1, 0, row);
                int consecutiveDark = 0;
                for (int x = 0; x < w; x++) {
                    // Only exact 0 counts as dark, so this relies on the input already being
                    // binarized.
                    final boolean isDark = (row[x] & 0xFF) == 0;
                    if (isDark) {
                        consecutiveDark++;
                    } else {
                        if (consecutiveDark > 0 && consecutiveDark <= maxStripLen) {
                            stripLengths.add(consecutiveDark);
                        }
                        consecutiveDark = 0;
                    }
                }
                // Also records a run that reaches the right edge of the row.
                if (consecutiveDark > 0 && consecutiveDark <= maxStripLen) {
                    stripLengths.add(consecutiveDark);
                }
            }
        } else {
            final int[] col = new int[h];
            final int maxStripLen = Math.max(3, (int) (h * Math.min(0.3, minStripRatio))); // Longer runs are left out of the median

            for (int x = 0; x < w; x++) {
                raster.getSamples(x, 0, 1, h, 0, col);
                int consecutiveDark = 0;
                for (int y = 0; y < h; y++) {
                    final boolean isDark = (col[y] & 0xFF) == 0;
                    if (isDark) {
                        consecutiveDark++;
                    } else {
                        if (consecutiveDark > 0 && consecutiveDark <= maxStripLen) {
                            stripLengths.add(consecutiveDark);
                        }
                        consecutiveDark = 0;
                    }
                }
                if (consecutiveDark > 0 && consecutiveDark <= maxStripLen) {
                    stripLengths.add(consecutiveDark);
                }
            }
        }

        // With no short runs, the median is 1.
        final int medianStrip = median(stripLengths);
        final int dimension = direction == Direction.HORIZONTAL ? w : h;
        // Lines are at least `factor` times the median run and a fraction of the image size, but never under 10 pixels
        int minLineWidth = Math.max((int) (dimension * minStripRatio), (int) Math.ceil(medianStrip * factor));

        // For width 1000, ratio 0.10 and median 4, the limit is max(100, 20) = 100. Tiny images
        // still need runs of 10 pixels.
        if (minLineWidth < 10) {
            minLineWidth = 10;
        }

        if (direction == Direction.HORIZONTAL) {
            final int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                raster.getSamples(0, y, w, 1, 0, row);
                int stripStart = -1;
                int stripLen = 0;
                for (int x = 0; x < w; x++) {
                    final boolean isDark = (row[x] & 0xFF) == 0;
                    if (isDark) {
                        if (stripStart < 0) {
                            stripStart = x;
                        }
                        stripLen++;
                    } else {
                        // A run ends at the first non-dark pixel, and only long runs are filled.
                        if (stripLen >= minLineWidth) {
                            // Fills the inside only, leaving the first and last pixel dark: a
                            // 100-pixel run starting at x = 50 fills 51 to 148.
                            for (int i = stripStart + 1; i < stripStart + stripLen - 1; i++) {
                                row[i] = FILL_VALUE;
                            }
                        }
                        stripStart = -1;
                        stripLen = 0;
                    }
                }
                // A line that reaches the right edge never meets a light pixel, so it is handled
                // after the loop.
                if (stripLen >= minLineWidth) {
                    for (int i = stripStart + 1; i < stripStart + stripLen - 1; i++) {
                        row[i] = FILL_VALUE;
                    }
                }
                // The whole row is written back, including any filled pixels.
                raster.setSamples(0, y, w, 1, 0, row);
            }
        } else {
            // The same two-stage fill as for rows, applied top to bottom along each column.
            final int[] col = new int[h];
            for (int x = 0; x < w; x++) {
                raster.getSamples(x, 0, 1, h, 0, col);
                int stripStart = -1;
                int stripLen = 0;
                for (int y = 0; y < h; y++) {
                    final boolean isDark = (col[y] & 0xFF) == 0;
                    if (isDark) {
                        if (stripStart < 0) {
                            stripStart = y;
                        }
                        stripLen++;
                    } else {
                        if (stripLen >= minLineWidth) {
                            for (int i = stripStart + 1; i < stripStart + stripLen - 1; i++) {
                                col[i] = FILL_VALUE;
                            }
                        }
                        stripStart = -1;
                        stripLen = 0;
                    }
                }
                if (stripLen >= minLineWidth) {
                    for (int i = stripStart + 1; i < stripStart + stripLen - 1; i++) {
                        col[i] = FILL_VALUE;
                    }
                }
                raster.setSamples(x, 0, 1, h, 0, col);
            }
        }

        return src;
    }

    private static int median(final List<Integer> values) {
        if (values == null || values.isEmpty()) {
            // Returns 1 for no runs, so the median term becomes 1 times the factor and the fixed
            // limits decide.
            return 1;
        }
        final int[] arr = new int[values.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = values.get(i);
        }
        Arrays.sort(arr);
        // For an even count this takes the upper middle value: [2, 3, 5, 8] gives 5.
        return arr[arr.length / 2];
    }

    private static BufferedImage normalizePolarity(final BufferedImage src) {
        final Raster raster = src.getRaster();
        final int w = src.getWidth();
        final int h = src.getHeight();

        long sum = 0;
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            raster.getSamples(0, y, w, 1, 0, row);
            for (final int pix : row) {
                // Counts bright pixels instead of summing intensity, so the mean becomes the
                // bright fraction.
                if ((pix & 0xFF) > 127) {
                    sum++;
                }
            }
        }

        // If 40% of pixels are bright, the image is treated as light text on dark and is inverted.
        final double mean = (double) sum / (w * h);

        // If fewer than half of the pixels are bright, invert the image.
        if (mean < 0.5) {
            // The inversion goes into a new raster, leaving the source image untouched.
            final WritableRaster newRaster = raster.createCompatibleWritableRaster();
            final int[] tempRow = new int[w];
            for (int y = 0; y < h; y++) {
                raster.getSamples(0, y, w, 1, 0, tempRow);
                for (int x = 0; x < w; x++) {
                    tempRow[x] = 255 - (tempRow[x] & 0xFF);
                }
                newRaster.setSamples(0, y, w, 1, 0, tempRow);
            }
            final BufferedImage inverted = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            inverted.setData(newRaster);
            // This branch returns an image that is already binarized. The other branch returns the
            // gray image, which binarize then thresholds.
            return binarize(inverted);
        }

        return src;
    }

    /**
     * Keeps sharpened values inside the 0–255 byte range.
     */
    private static int clamp(final int value) {
        return Math.max(0, Math.min(255, value));
    }
}
