package com.torlavio.filescanner.ocr;

import com.torlavio.filescanner.filescan.OcrWord;

import java.io.Serializable;
import java.util.List;

/**
 * One field of a template with where it is on the page, in pixels of the page raster.
 *
 * @see #normalizedBox()
 * @see #scaledBox(int, int)
 */
public record OcrFieldRegion(String field, int page, int x, int y, int w, int h, Source source, int pageWidth, int pageHeight, List<String> label, List<OcrWord> words) implements Serializable {
    private static final long serialVersionUID = 1L;

    public OcrFieldRegion {
        label = List.copyOf(label);
        words = List.copyOf(words);
    }

    /**
     * The region was not predicted: it comes from a label or an ordinal.
     */
    public boolean isNotPredicted() {
        // True for both LABEL and ORDINAL.
        return source != Source.PREDICTED;
    }

    /**
     * Прогноз — не с метки.
     */
    public boolean isPredicted() {
        return source == Source.PREDICTED;
    }

    /**
     * У региона нет площади: ширина или высота не положительна.
     */
    public boolean hasNoArea() {
        return w <= 0 || h <= 0;
    }

    /**
     * У региона есть разобранные слова.
     */
    public boolean hasWords() {
        return !words.isEmpty();
    }

    /**
     * Фигура в долях страницы. {@code x, w} делятся на {@code pageWidth}, {@code y, h} — на {@code pageHeight} (не меньше 1).
     *
     * @return массив [x, y, w, h]
     */
    public double[] normalizedBox() {
        // Math.max(1, ...) guards against division by zero when the page size is 0. Example: x=50
        // on pageWidth=200 gives 0.25.
        return new double[]{(double) x / Math.max(1, pageWidth), (double) y / Math.max(1, pageHeight), (double) w / Math.max(1, pageWidth), (double) h / Math.max(1, pageHeight)};
    }

    /**
     * Фигура в пикселях растра размером {@code (width, height)}.
     */
    public int[] scaledBox(int width, int height) {
        double[] norm = normalizedBox();
        // The box is rescaled to a different raster. Example: 0.25 × 800 = 200. Rounding can make
        // the edges drift by 1 pixel.
        return new int[]{(int) Math.round(norm[0] * width), (int) Math.round(norm[1] * height), (int) Math.round(norm[2] * width), (int) Math.round(norm[3] * height)};
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        words.forEach(word -> text.append(word.getWord()).append(' '));
        // LABEL is the default and is left unmarked; other sources are shown in parentheses.
        return field + "@[" + x + "," + y + " " + w + "x" + h + "]" + (source == Source.LABEL ? " " : " (" + source + ") ") + text.toString().trim();
    }

    /**
     * Откуда взято место поля.
     */
    public enum Source {
        /**
         * По подписи поля.
         */
        LABEL,

        /**
         * По порядку.
         */
        ORDINAL,

        /**
         * Предсказано.
         */
        PREDICTED
    }
}
