package com.torlavio.filescanner.ocr;

import java.io.Serializable;

/**
 * Одна причина для решения о модели.
 *
 * @param cue    сработавшая надпись
 * @param weight вклад в оценку
 * @param line   строка внутри страницы, на которой сработала надпись; {@link #SPANS_LINES} у надписи поперёк строк
 * @see OcrDocumentType
 */
public record OcrTypeEvidence(String cue, double weight, int page, int line) implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * {@link #line} у надписи поперёк строк.
     */
    public static final int SPANS_LINES = -1;

    @Override
    public String toString() {
        // Evidence spanning lines shows the page only. Example: "p2" instead of "p2:l7".
        String position = line == SPANS_LINES ? "p" + page : "p" + page + ":l" + line;
        return "'" + cue + "' (" + weight + ") @" + position;
    }
}
