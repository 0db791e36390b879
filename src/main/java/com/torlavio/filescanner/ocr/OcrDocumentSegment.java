/*
 * Holds one document inside a file: an inclusive page range, its document type and the type found
 * on each page. code, fullCode and isKnown all read straight from that type, so segments are
 * grouped and matched by their type's codes. Fields are final and the page-type list is copied on
 * construction.
 */
package com.torlavio.filescanner.ocr;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Один документ внутри файла: непрерывный отрезок страниц одного вида.
 */
@Getter
@Accessors(fluent = true)
public final class OcrDocumentSegment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Первая страница документа.
     */
    private final int firstPage;

    /**
     * Последняя страница документа.
     */
    private final int lastPage;

    /**
     * Вид документа, с уверенностью, заполнением и оправданиями.
     */
    private final OcrDocumentType type;

    /**
     * Вид каждой страницы отрезка.
     */
    private final List<OcrPageType> pageTypes;

    public OcrDocumentSegment(int firstPage, int lastPage, OcrDocumentType type,
                              List<OcrPageType> pageTypes) {
        // Equal bounds are allowed, so a one-page segment has firstPage == lastPage.
        if (lastPage < firstPage) {
            throw new IllegalArgumentException("Segment ends before it starts: " + firstPage + ".." + lastPage);
        }
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.type = Objects.requireNonNull(type, "Segment type is null");
        // The copy keeps later changes to the caller's list out of the segment, and List.copyOf
        // also throws on null elements.
        this.pageTypes = List.copyOf(Objects.requireNonNull(pageTypes, "Page types are null"));
    }

    /**
     * Короткий код своей модели.
     */
    public String code() {
        return type.code();
    }

    /**
     * Полный код, с вариантом заполнения.
     */
    public String fullCode() {
        return type.fullCode();
    }

    public boolean isKnown() {
        return type.isKnown();
    }

    public int pageCount() {
        // Both ends count: pages 3..5 give 5 - 3 + 1 = 3.
        return lastPage - firstPage + 1;
    }

    public boolean containsPage(int page) {
        return page >= firstPage && page <= lastPage;
    }

    /**
     * Страницы отрезка с распознанным видом.
     */
    public List<Integer> knownPages() {
        // Page numbers come from each OcrPageType, not from positions in the list, and keep the
        // list's order.
        return pageTypes.stream().filter(OcrPageType::isKnown).map(OcrPageType::page).toList();
    }

    @Override
    public String toString() {
        // A one-page segment prints as "p4", a longer one as "p3-5".
        String pages = firstPage == lastPage ? "p" + firstPage : "p" + firstPage + "-" + lastPage;
        return pages + " " + type;
    }
}
