package com.torlavio.filescanner.ocr;

import java.io.Serializable;

/**
 * Страница и найденный на ней вид.
 *
 * @param type вид страницы; {@link OcrDocumentType#UNKNOWN}, если не определён
 */
public record OcrPageType(int page, OcrDocumentType type) implements Serializable {
    /**
     * The type is not null-checked, so isKnown and code throw NullPointerException when it is
     * null.
     */
    private static final long serialVersionUID = 1L;

    public boolean isKnown() {
        return type.isKnown();
    }

    public String code() {
        return type.code();
    }

    /**
     * Полный код, с вариантом заполнения.
     */
    public String fullCode() {
        return type.fullCode();
    }

    @Override
    public String toString() {
        return "p" + page + " " + type;
    }
}
