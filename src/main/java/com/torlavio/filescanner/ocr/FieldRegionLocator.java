package com.torlavio.filescanner.ocr;

import com.torlavio.filescanner.filescan.OcrWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Locates redaction field regions for an OCR page from a {@link OcrTypeModel} of a template type:
 *
 * <ol>
 *   <li><b>Exact phrase match</b> — the field's phrase words following each other on one line.</li>
 *   <li><b>Ordinal match</b> — for fields carrying a number (see {@link OcrTypeModel#getFillCount}),
 *       a word equal to that number standing clear of its predecessor on a line, between the rows
 *       of the neighbouring numbers; used only when no exact match was found.</li>
 *   <li><b>Predicted</b> — fields found by neither step get a position estimate: the template's
 *       anchors ({@link OcrTypeModel#getAnchor}) of the found fields are fitted by a line against
 *       their rows on the page, and each missing field is placed on the fitted line. Fields with no
 *       anchor, or too few anchored fields to fit, are omitted.</li>
 * </ol>
 *
 * <p>Regions carry the image size of the page, or the OCR page size when the document has none.</p>
 */
@Slf4j
public final class FieldRegionLocator {

    /** Fraction of a row height above the label's top still counted as part of the same row. */
    private static final double ROW_ABOVE_FACTOR = 0.60;

    /** Reach of a label's row below its top, in row heights. */
    private static final double LABEL_REACH_FACTOR = 1.6;
    /** Height of one fill row, in row heights. */
    private static final double ROW_REACH_FACTOR   = 1.6;

    /** Horizontal margin added around located label words, as a fraction of the page width. */
    private static final double MARGIN_FRACTION = 0.15;

    /** Minimum anchored template fields before a prediction is attempted. */
    static final int MIN_POINTS = 3;

    /** Fitted line slopes outside this band are treated as a bad fit. */
    private static final double SLOPE_MIN = 0.80;
    private static final double SLOPE_MAX = 1.25;

    /** Extent of a predicted left-placed band below the predicted row, in row heights. */
    private static final double UNIT_SCALE = 1.0;

    /** No far edge when the page has no image size. */
    private static final int NO_LIMIT = Integer.MAX_VALUE;

    /** A numbered label stands this many word-widths clear of the previous word on its line. */
    private static final double GAP_FACTOR = 2.0;

    private FieldRegionLocator() {
    }


    /**
     * Locates every locatable field of the template.
     *
     * @param document the OCR layer; supplies main text, the OCR page size and the image size
     * @param page     page number
     * @param model    a field list carrying locating metadata
     * @param tag      the template member tag
     * @return the located regions; fields with no region are omitted
     */
	public static List<OcrFieldRegion> locate(final OcrDocument document, final int page,
			final OcrTypeModel model, final String tag) {
        Objects.requireNonNull(document, "OCR document is null");
        Objects.requireNonNull(model, "OCR type model is null");

        final List<OcrRedactionField> fields = model.getRedactions(tag);
        if (fields.isEmpty()) {
            return List.of();
        }

        // Lines are used for phrase and ordinal matching, while the flat word list feeds
        // wordsInside and prediction; only an empty word list ends the call early.
        final List<List<OcrWord>> lines = document.linesOnPage(page);
        final List<OcrWord> pageWords = document.wordsOnPage(page);
        if (pageWords.isEmpty()) {
            return List.of();
        }

        final OcrPageScale scale = document.pageSize(page);    // OCR-pixel space, for locating
        final Optional<OcrPageScale> imageScaleOpt = document.imageSize(page);
        // Regions are sized in image space when the page has an image size, otherwise in OCR
        // space, so box edges clamp to whichever size the caller will draw on.
        final OcrPageScale image = imageScaleOpt.orElse(scale);
        final int pageWidth = scale.width();

        /*
         * Exact phrase matches first — they carry known neighbour positions, which the ordinal
         * step then relies on.
         */
        final Map<String, List<OcrWord>> labels = new LinkedHashMap<>();
        // Fields are visited in template order, and labels keeps that order; when two fields share
        // a phrase, both get the same first run of words.
        for (final OcrRedactionField field : fields) {
            final List<OcrWord> hit = findPhrase(lines, field.phrase());
            if (hit != null) {
                labels.put(field.field(), hit);
            }
        }
        /* What found each field, keyed by field name. */
        final Map<String, OcrFieldRegion.Source> sources = new LinkedHashMap<>();
        labels.keySet().forEach(n -> sources.put(n, OcrFieldRegion.Source.LABEL));
        // Ordinal matching runs after all phrase matches so that the rows of phrase-found numbered
        // fields are already known as bounds; its hits are added to labels only afterwards, so
        // ordinal words never bound each other through labels.
        ordinalMatches(lines, fields, model, tag, labels, scale.height()).forEach((n, word) -> {
            labels.put(n, List.of(word));
            sources.put(n, OcrFieldRegion.Source.ORDINAL);
        });

        final List<OcrFieldRegion> regions = new ArrayList<>();
        for (final OcrRedactionField field : fields) {
            final List<OcrWord> phrase = labels.get(field.field());
            if (phrase == null) {
                continue;
            }

            /*
             * Right-placed fields take the row right of the label, down through the fill rows;
             * the others take the label's width, up through the fill rows above it.
             */
            final int h = lineHeight(lines, phrase);
            // Right-placed boxes are clipped against all other labels, including ordinal ones, so
            // this loop must run after both matching steps.
            final int[] bounds = field.placement() == OcrRedactionField.Placement.RIGHT
                    ? boxRightOfLabel(phrase, labels, image.width(), field.lines(), h)
                    : wordsBox(phrase, pageWidth, image.width(), field.lines(), h);

            regions.add(new OcrFieldRegion(
                    field.field(),
                    page, bounds[0], bounds[1], bounds[2], bounds[3],
                    sources.getOrDefault(field.field(), OcrFieldRegion.Source.LABEL),
                    image.width(), image.height(),
                    phrase.stream().map(OcrWord::getWord).toList(),
                    wordsInside(pageWords, bounds, phrase)
            ));
        }

        /*
         * Predicted regions for the fields no match was found for.
         */
        fillPredicted(fields, labels, model, tag, page, pageWords, scale, image,
                imageScaleOpt.map(OcrPageScale::height).orElse(NO_LIMIT), regions);

        /*
         * Regions with no area are not given to the caller.
         */
        return dropUnlocated(regions, document, model);
    }

    /*
     * Drops the regions with no area, logging one warning per field.
     */
    private static List<OcrFieldRegion> dropUnlocated(List<OcrFieldRegion> regions, OcrDocument document, OcrTypeModel model) {
		final List<OcrFieldRegion> usable = new ArrayList<>();
		for (final OcrFieldRegion region : regions) {
			// A box of zero width or height can come from a label at the image's right edge, a
			// left field at the page top with no fill rows, or a predicted band off the image.
			if (!region.hasNoArea()) {
				usable.add(region);
				continue;
			}
			log.warn("Template {} located field {} on page {} of {} with no area (source {}); no region is given for it",
					model.getCode(), region.field(), region.page(), document.getFileName(), region.source());
		}
		return usable;
    }

    /*
     * Adds predicted regions for unfound fields with a position estimate: the anchors of the found
     * fields are fitted by a line against their rows on the page, and each unfound anchored field is
     * placed on the fitted line. With fewer than MIN_POINTS anchors, or a bad fit, nothing is added.
     */
	private static void fillPredicted(final List<OcrRedactionField> fields, final Map<String, List<OcrWord>> labels,
			final OcrTypeModel model, final String tag, final int page, final List<OcrWord> pageWords,
			final OcrPageScale scale, final OcrPageScale image, final int imageHeight,
			final List<OcrFieldRegion> regions) {
        final List<double[]> points = new ArrayList<>();
        final List<Double> heights = new ArrayList<>();
        for (final Map.Entry<String, List<OcrWord>> entry : labels.entrySet()) {
            final double[] a = model.getAnchor(tag, entry.getKey());
            if (a == null) {
                continue;
            }
            // Rows are normalised by the OCR page height so they share a 0..1 scale with the
            // template anchors; a[1] is taken as the anchor's vertical coordinate.
            final double yScaled = (double) entry.getValue().get(0).getY() / scale.height();
            points.add(new double[]{a[1], yScaled});
            // Heights are collected from every word of each anchored label, not one per label, so
            // long phrases weigh more in the median.
            entry.getValue().forEach(w -> heights.add((double) w.getH()));
        }
        // Ordinal-found fields count as fit points too, since they are in labels.
        if (points.size() < MIN_POINTS) {
            return;
        }
        final double[] line = fitSlope(points);
        if (line == null) {
            return;
        }
        Collections.sort(heights);
        // This takes the upper median; with heights 20, 22, 30, 31 it picks 30.
        final int h = (int) Math.round(heights.get(heights.size() / 2));

        for (final OcrRedactionField field : fields) {
            if (labels.containsKey(field.field())) {
                // A field that is already found gets no predicted region, so it is never located
                // twice.
                continue; // found: anchors are for the unlocated only
            }
            final double[] a = model.getAnchor(tag, field.field());
            if (a == null) {
                continue; // no position known
            }
            // The fitted line maps a template row to a page fraction, which is then scaled to OCR
            // pixels. With a slope of 1.0, an intercept of 0.02, a[1] 0.5 and a height of 2000,
            // predictedY is 1040.
            final int predictedY = (int) Math.round((line[0] * a[1] + line[1]) * scale.height());
            final int[] bounds = field.placement() == OcrRedactionField.Placement.RIGHT
                    ? predictedRightBox(predictedY, h, image.width(), imageHeight, field.lines())
                    : predictedLeftBox(predictedY, h, image.width(), imageHeight, field.lines());
            regions.add(new OcrFieldRegion(
                    field.field(), page, bounds[0], bounds[1], bounds[2], bounds[3],
                    OcrFieldRegion.Source.PREDICTED, image.width(), image.height(), List.of(),
                    wordsInside(pageWords, bounds, List.of())));
        }
    }

    /*
     * Band for a predicted right-placed field: from above the predicted row down through its fill
     * rows, across the whole image width.
     */
    private static int[] predictedRightBox(final int predictedY, final int h, final int imageWidth,
                                           final int imageHeight, final int fills) {
        final int top = (int) Math.round(predictedY - h * LABEL_REACH_FACTOR);
        // fixed band of row heights, plus the fill rows
        final int height = (int) Math.round(h * 4.2 + fills * h * ROW_REACH_FACTOR);
        if (isOutside(top, top + height, imageHeight)) {
            return emptyBox(imageWidth);
        }
        // Top is clamped to 0 but the height is not shortened, so a band that starts above the
        // page can reach past its intended bottom.
        return new int[]{0, Math.max(0, top), imageWidth, height};
    }

    /*
     * Band for a predicted left-placed field: from the fill rows above the predicted row (or the
     * top of the page when it has none) down to just below the row, across the whole image width.
     */
    private static int[] predictedLeftBox(final int predictedY, final int h, final int imageWidth,
                                          final int imageHeight, final int fills) {
        final int bottom = (int) Math.round(predictedY + UNIT_SCALE * h);       // one row height below the predicted row
        final int top = fills == 0 ? 0
                                   : (int) Math.round(predictedY - fills * h * ROW_REACH_FACTOR) - (int) Math.round(UNIT_SCALE * h);
        if (isOutside(top, bottom, imageHeight)) {
            return emptyBox(imageWidth);
        }
        final int ty = Math.max(0, top);
        return new int[]{0, ty, imageWidth, Math.max(0, bottom - ty)};
    }

    /** True when the band lies wholly above the image or at or below its bottom edge. */
    private static boolean isOutside(final int top, final int bottom, final int imageHeight) {
        // Only bands wholly off the image are emptied; a band that is partly outside keeps its
        // overhang below the image bottom.
        return bottom <= 0 || top >= imageHeight;
    }

    private static int[] emptyBox(final int imageWidth) {
        return new int[]{0, 0, imageWidth, 0};
    }

    /**
     * Least-squares line through the points.
     *
     * @return {@code [slope, intercept]}, or null when degenerate or the slope is out of band
     */
	private static double[] fitSlope(final List<double[]> points) {
        double meanX = 0;
        double meanY = 0;
        for (final double[] p : points) {
            meanX += p[0];
            meanY += p[1];
        }
        meanX /= points.size();
        meanY /= points.size();
        double dxy = 0;
        double dxx = 0;
        for (final double[] p : points) {
            final double dx = p[0] - meanX;
            dxy += dx * (p[1] - meanY);
            dxx += dx * dx;
        }
        // All anchors on one template row give no usable slope, so prediction is skipped.
        if (dxx <= 1e-12) {
            return null;
        }
        final double slope = dxy / dxx;
        // The bounds are exclusive. Slopes near 1 mean page rows track template rows at an
        // unchanged scale; anything outside the band gives no prediction.
        if (slope > SLOPE_MIN && slope < SLOPE_MAX) {
            return new double[]{slope, meanY - slope * meanX};
        }
        return null;
    }


    /**
     * Convenience for callers that only want the gaps: the fields of the template that this page
     * did not provide a region for.
     *
     * @return the names of the uncovered fields, in template order
     */
    public static List<String> missingFields(OcrDocument document, int page, OcrTypeModel model, String tag) {
        // This runs the full locate, so a field dropped for having no area also counts as missing.
        return missingFieldNames(locate(document, page, model, tag), model, tag);
    }

	public static List<String> missingFieldNames(final List<OcrFieldRegion> regions, final OcrTypeModel model,
			final String tag) {
        final List<String> missing = new ArrayList<>();
        for (final OcrRedactionField field : model.getRedactions(tag)) {
            // Matching is by name only, so one region with a field's name covers every field
            // sharing that name. This is quadratic in fields and regions.
            if (regions.stream().noneMatch(r -> r.field().equals(field.field()))) {
                missing.add(field.field());
            }
        }
        return missing;
    }

    /*
     * Finds numbered fields by their number: a word equal to the field's number, standing clear of
     * its predecessor on the line, below the row of the nearest lower number and above the row of the
     * nearest higher one; the topmost such word wins. Each match becomes a reference for the fields
     * that follow.
     */
    private static Map<String, OcrWord> ordinalMatches(final List<List<OcrWord>> lines,
            final List<OcrRedactionField> fields, final OcrTypeModel model, final String tag,
            final Map<String, List<OcrWord>> matched, final int matchDivisor) {
        final Map<String, OcrWord> matches = new LinkedHashMap<>();
        final NavigableMap<Integer, Double> refs = new TreeMap<>();
        for (final OcrRedactionField field : fields) {
            // Numbers come from getFillCount; only positive values make a field ordinal.
            final int n = model.getFillCount(tag, field.field());
            final List<OcrWord> labelRow = matched.get(field.field());
            if (n > 0 && labelRow != null) {
                // Phrase-found rows are divided by the OCR page height (matchDivisor), so bounds
                // and candidates compare as page fractions.
                refs.put(n, (double) labelRow.get(0).getY() / matchDivisor);
            }
        }
		for (final OcrRedactionField field : fields) {
			if (matched.containsKey(field.field())) {
				continue; // already matched by its phrase
			}

			final int n = model.getFillCount(tag, field.field());
			if (n <= 0) {
				continue;
			}

			// Both bounds are strict, so a candidate on exactly the same row as a neighbour is
			// rejected.
			final Map.Entry<Integer, Double> below = refs.lowerEntry(n); // nearest lower-numbered row
			final Map.Entry<Integer, Double> above = refs.higherEntry(n);

			OcrWord best = null;
			for (final List<OcrWord> line : lines) {
				for (int i = 0; i < line.size(); i++) {
					final OcrWord word = line.get(i);
					// Integer.toString gives plain digits, so the normalised word must read as
					// exactly that number with no fuzzy tolerance.
					if (!TextMatcher.normalize(word.getWord()).equals(Integer.toString(n))) {
						continue;
					}

					if (!isGapped(line, i)) {
						continue;
					}

					final double y = (double) word.getY() / matchDivisor;
					if (below != null && y <= below.getValue()) {
						continue;
					}

					if (above != null && y >= above.getValue()) {
						continue;
					}

					// Among several candidates between the bounds, the topmost wins; ties keep the
					// first found in line order.
					if (best == null || word.getY() < best.getY()) {
						best = word;
					}
				}
			}

			if (best != null) {
				matches.put(field.field(), best);
				// Recording the hit lets later fields with higher numbers use it as their lower
				// bound, so the fields' template order affects the result.
				refs.put(n, (double) best.getY() / matchDivisor);
			}
		}
        return matches;
    }

    /** Height of the line the phrase sits on: the larger of the phrase's tallest word and the line's median word height. */
    private static int lineHeight(List<List<OcrWord>> lines, List<OcrWord> phrase) {
        // orElse(1) only applies to an empty phrase, which findPhrase never returns.
        final int phraseMax = phrase.stream().mapToInt(OcrWord::getH).max().orElse(1);
        final OcrWord first = phrase.get(0);
		for (final List<OcrWord> line : lines) {
			// contains relies on OcrWord equality; if the phrase's first word is on no line, the
			// phrase height alone is used.
			if (line.contains(first)) {
				return Math.max(phraseMax, medianHeight(line, first.getH()));
			}
		}
        return phraseMax;
    }

    private static int medianHeight(List<OcrWord> line, int fallback) {
        if (line.isEmpty()) {
            return fallback;
        }
        final List<Integer> hs = new ArrayList<>();
        line.forEach(w -> hs.add(w.getH()));
        Collections.sort(hs);
        // This is the upper median for even-sized lines.
        return hs.get(hs.size() / 2);
    }

    /**
     * True when the word stands at least {@linkplain #GAP_FACTOR two word-widths} clear of its
     * predecessor on the line (or is the line's first word).
     */
    private static boolean isGapped(List<OcrWord> line, int index) {
        if (index == 0) {
            return true;
        }
        final OcrWord prev = line.get(index - 1);
        final OcrWord word = line.get(index);
        // With a previous word ending at x 100 and a word 30 wide, the word must start at 160 or
        // later.
        return word.getX() - (prev.getX() + prev.getW()) >= word.getW() * GAP_FACTOR;
    }

    // ---------------------------------------------------------------- matching

    /** First run of consecutive words on a single line whose normalised words match the phrase, in order with tolerance. */
	static List<OcrWord> findPhrase(List<List<OcrWord>> lines, List<String> phrase) {
        if (phrase.isEmpty()) {
            return null;
        }
        for (final List<OcrWord> line : lines) {
            // Matches never span lines. The first line and the leftmost start in list order win,
            // not the best match.
            for (int start = 0; start + phrase.size() <= line.size(); start++) {
                boolean all = true;
                for (int k = 0; k < phrase.size(); k++) {
                    final String uttered = phrase.get(k);
                    final String recognised = TextMatcher.normalize(line.get(start + k).getWord());
                    final int edits = TextMatcher.tolerance(uttered);
                    // When maxEdits gives 0, short phrase words require exact equality.
                    final boolean hit = edits == 0 ? recognised.equals(uttered)
                            : TextMatcher.withinDistance(recognised, uttered, edits);
                    if (!hit) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    // A copy keeps the label independent of the OCR line list.
                    return List.copyOf(line.subList(start, start + phrase.size()));
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- boxes

    /*
     * Right-placed fields: right of the label, from above its row down through the fill rows, up to
     * the nearest other label on the label's row (or the image's right edge).
     */
    private static int[] boxRightOfLabel(List<OcrWord> label, Map<String, List<OcrWord>> labels,
                                         int imageWidth, int fills, int labelHeight) {
        final int labelTop = label.get(0).getY();
        final int top = (int) Math.round(labelTop - labelHeight * ROW_ABOVE_FACTOR);
        final int bottom = (int) Math.round(labelTop + labelHeight * LABEL_REACH_FACTOR
                                            + fills * labelHeight * ROW_REACH_FACTOR);
        final int labelRight = label.stream().mapToInt(w -> w.getX() + w.getW()).max().orElse(0);
        int right = imageWidth;
        for (final List<OcrWord> other : labels.values()) {
            // Identity comparison relies on each labels value being a distinct list; labels shared
            // by two fields with the same phrase are equal but distinct copies.
            if (other == label) {
                continue;
            }
            final OcrWord o = other.get(0);
            final double centreY = o.getY() + o.getH() / 2.0;
            // Only labels whose centre lies on the label's own row, and whose left edge is right
            // of it, limit the width; the fill rows below are ignored here.
            if (centreY >= top && centreY <= labelTop + labelHeight * LABEL_REACH_FACTOR && o.getX() > labelRight) {
                right = Math.min(right, o.getX());
            }
        }
        // If a neighbour starts inside the label's span the width clamps to 0; the height keeps
        // the unclamped top, so it overshoots when top is negative.
        return new int[]{labelRight, Math.max(0, top), Math.max(0, right - labelRight), bottom - top};
    }

    /*
     * Left-placed fields: the label words' span widened by a margin, from the fill rows above the
     * label (or the top of the page when it has none) down to the label's top.
     */
    private static int[] wordsBox(List<OcrWord> label, int pageWidth, int imageWidth, int fills, int labelHeight) {
        final int top = label.stream().mapToInt(OcrWord::getY).min().orElse(0);
        final int left = label.stream().mapToInt(OcrWord::getX).min().orElse(0);
        final int right = label.stream().mapToInt(w -> w.getX() + w.getW()).max().orElse(imageWidth);
        // The margin uses the OCR page width, while x1 clamps to the image width, so mixed scales
        // apply when the two differ.
        final int margin = (int) Math.round(pageWidth * MARGIN_FRACTION);
        final int x0 = Math.max(0, left - margin);
        final int x1 = Math.min(imageWidth, right + margin);
        // With fills 0 the box runs from the page top down to the label.
        final int y0 = fills == 0 ? 0 : Math.max(0, (int) Math.round(top - fills * labelHeight * ROW_REACH_FACTOR));
        return new int[]{x0, y0, x1 - x0, Math.max(0, top - y0)};
    }

    /** Words whose centre lies inside the box, excluding the given ones, top to bottom then left to right. */
    private static List<OcrWord> wordsInside(List<OcrWord> words, int[] box, List<OcrWord> excluded) {
        final List<OcrWord> inside = new ArrayList<>();
        for (final OcrWord word : words) {
            // This is a list contains with equals, so it scans the excluded words once per page
            // word.
            if (excluded.contains(word)) {
                continue;
            }
            final double centreX = word.getX() + word.getW() / 2.0;
            final double centreY = word.getY() + word.getH() / 2.0;
            if (centreX >= box[0] && centreX <= box[0] + box[2] && centreY >= box[1] && centreY <= box[1] + box[3]) {
                inside.add(word);
            }
        }
        // Ties on y are ordered by x; words whose y differs by one pixel sort by row first.
        inside.sort((first, second) -> first.getY() == second.getY()
                ? Integer.compare(first.getX(), second.getX()) : Integer.compare(first.getY(), second.getY()));
        return inside;
    }
}
