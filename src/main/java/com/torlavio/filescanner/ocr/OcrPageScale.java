package com.torlavio.filescanner.ocr;

/** The pixel extent of one page image, needed to normalize word boxes. */
public record OcrPageScale(int width, int height) {

    /** Whether {@code other} is no larger than this page in either dimension. */
    boolean fitsWithin(OcrPageScale other) {
        // For example, 1000x1400 accepts 800x1400 but not 800x1500.
        return other.width <= width && other.height <= height;
    }
}
