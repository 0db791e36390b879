package com.torlavio.filescanner.ocr;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Поля шаблона на одной странице.
 *
 * @param page                страница, не отрицательная
 * @param templateCode        код шаблона
 * @param confidence          [0, 1]; уверенность в шаблоне
 * @param regions             поля с найденными местами на странице
 * @param fieldsWithoutRegion поля шаблона, для которых место на странице не найдено
 */
public record DocumentTemplatePage(int page, String templateCode, double confidence,
                                   List<OcrFieldRegion> regions, List<String> fieldsWithoutRegion) implements Serializable {
    private static final long serialVersionUID = 1L;

    public DocumentTemplatePage {
        if (page < 0) throw new IllegalArgumentException("Page is negative: " + page);
        Objects.requireNonNull(templateCode, "Template code is null");
        // Written as a negated range test so that NaN also fails: every comparison with NaN is
        // false, so NaN throws instead of passing.
        if (!(confidence >= 0 && confidence <= 1)) {
            throw new IllegalArgumentException("Confidence is not between 0 and 1: " + confidence);
        }
        // List.copyOf makes the stored lists immutable and throws on a null list or a null
        // element.
        regions = List.copyOf(regions);
        fieldsWithoutRegion = List.copyOf(fieldsWithoutRegion);
    }
}
