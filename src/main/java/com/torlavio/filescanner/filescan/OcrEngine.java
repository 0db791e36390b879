/*
 * Runs Tesseract OCR on one image and returns the page text together with each recognized word,
 * its bounding box and its confidence. recognize creates a fresh native handle on every call and
 * releases it in a finally block, so collectWords may only run between setImage and dispose.
 */
package com.torlavio.filescanner.filescan;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;

@Slf4j
public class OcrEngine extends Tesseract {
    /**
     * Rejects a null text or word list and keeps an unmodifiable copy of the words; List.copyOf
     * also rejects null elements.
     */
    public record PageResult(String text, List<OcrWord> words) {
        public PageResult(String text, List<OcrWord> words) {
            this.text = Objects.requireNonNull(text, "Page text is null");
            this.words = List.copyOf(Objects.requireNonNull(words, "Page words are null"));
        }
    }

    public PageResult recognize(BufferedImage image, String imagePath, int page) throws TesseractException {
        Objects.requireNonNull(image, "Image is null");
        init();
        setVariables();
        try {
            setImage(image);
            // A null path becomes an empty string, and a null text result becomes empty page text.
            String text = getOCRText(imagePath == null ? "" : imagePath, 1);
            return new PageResult(text == null ? "" : text, collectWords(page));
        } catch (IOException e) {
            throw new TesseractException(e);
        } finally {
            dispose();
        }
    }

    private List<OcrWord> collectWords(int page) {
        List<OcrWord> words = new ArrayList<>();
        // A null iterator means there are no results and gives an empty list.
        ITessAPI.TessResultIterator resultIterator = getAPI().TessBaseAPIGetIterator(getHandle());
        if (resultIterator == null) {
            return words;
        }
        try {
            // The page iterator comes from the result iterator, so moving it word by word also
            // moves the text and confidence reads.
            ITessAPI.TessPageIterator pageIterator = getAPI().TessResultIteratorGetPageIterator(resultIterator);
            getAPI().TessPageIteratorBegin(pageIterator);
            do {
                Pointer text = getAPI().TessResultIteratorGetUTF8Text(resultIterator, ITessAPI.TessPageIteratorLevel.RIL_WORD);
                // Inside a do-while, continue jumps to the Next call, so skipped words still
                // advance the iterator.
                if (text == null) {
                    continue;
                }
                String value;
                try {
                    value = text.getString(0);
                } finally {
                    getAPI().TessDeleteText(text);
                }
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }
                float confidence = getAPI().TessResultIteratorConfidence(resultIterator, ITessAPI.TessPageIteratorLevel.RIL_WORD);
                IntBuffer left = IntBuffer.allocate(1);
                IntBuffer top = IntBuffer.allocate(1);
                IntBuffer right = IntBuffer.allocate(1);
                IntBuffer bottom = IntBuffer.allocate(1);
                getAPI().TessPageIteratorBoundingBox(pageIterator, ITessAPI.TessPageIteratorLevel.RIL_WORD, left, top, right, bottom);
                int x1 = left.get();
                int y1 = top.get();
                // Width and height come from the box corners: left 10, top 5, right 45 and bottom
                // 25 give a width of 35 and a height of 20.
                words.add(new OcrWord(value.trim(), page, x1, y1, right.get() - x1, bottom.get() - y1, confidence));
            } while (getAPI().TessPageIteratorNext(pageIterator, ITessAPI.TessPageIteratorLevel.RIL_WORD) == 1);
        } finally {
            getAPI().TessResultIteratorDelete(resultIterator);
        }
        return words;
    }

}
