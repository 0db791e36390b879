/*
 * Writes a masked copy of a text file. With no positions the file is copied as is. Otherwise
 * TextLines reads the lines, their separators and the charset, and positions become spans grouped
 * by 1-based line number. Each line with spans is masked, then every line is re-joined with its
 * own separator and encoded in the charset it was read with.
 */
package ai.torlavio.solutions.masker.text;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.CharsetDetector;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskingStrategy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Masks text files line by line, keeping the original line separators.
 */
@Slf4j
public final class TextFileMasker implements MaskingStrategy {

    @Override
    public void mask(Path source, Path target, List<TextPosition> positions, MaskOptions options) throws IOException {
        if (positions == null || positions.isEmpty()) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("TXT mask end (no positions)");
            return;
        }

        TextLines.TextDocument document = TextLines.readLines(source);
        List<CellSpan> spans = TextLines.toSpans(document.lines(), positions);

        // The configured mask character is passed through CharsetDetector.safeMaskChar with the
        // detected charset before use.
        char maskChar = CharsetDetector.safeMaskChar(options.getMaskChar(), document.charset());
        Map<Integer, List<CellSpan>> byLine = spans.stream()
                .collect(Collectors.groupingBy(CellSpan::row));

        StringBuilder rebuilt = new StringBuilder();
        for (int i = 0; i < document.lines().size(); i++) {
            String line = document.lines().get(i);
            int lineNumber = i + 1;
            List<CellSpan> lineSpans = byLine.get(lineNumber);
            if (lineSpans != null && !lineSpans.isEmpty()) {
                line = applyMask(line, lineSpans, maskChar);
            }
            // Each line gets back its own separator; the last one may be empty, so a file without
            // a final newline stays that way.
            rebuilt.append(line).append(document.separators().get(i));
        }

        Files.write(target, rebuilt.toString().getBytes(document.charset()));
        log.info("TXT mask end");
    }

    /**
     * Offsets arrive clamped to the line with start below end by TextLines.toSpans, so the indices
     * stay inside the array. Whitespace is kept, e.g. "id 42" with span 0..5 and '#' becomes "##
     * ##".
     */
    private static String applyMask(String line, List<CellSpan> spans, char maskChar) {
        char[] chars = line.toCharArray();
        for (CellSpan span : spans) {
            int start = span.startOffset();
            int end = span.endOffset();
            for (int i = start; i < end; i++) {
                if (!Character.isWhitespace(chars[i])) {
                    chars[i] = maskChar;
                }
            }
        }
        return new String(chars);
    }

}
