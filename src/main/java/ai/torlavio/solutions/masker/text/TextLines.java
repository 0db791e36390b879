package ai.torlavio.solutions.masker.text;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.CharsetDetector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Shared text-file model that used by both TXT masking and TXT preview extraction.
 */
@UtilityClass
public final class TextLines {

    /**
     * lines and separators are parallel lists of equal size; separators.get(i) follows
     * lines.get(i), and the last one may be empty.
     */
    public record TextDocument(Charset charset, List<String> lines, List<String> separators) {
    }

    /**
     * Splits text data into lines while preserving original line separators.
     *
     * @param source source file path
     * @return parsed document model
     * @throws IOException on read failure
     */
    public static TextDocument readLines(Path source) throws IOException {
        Charset charset = CharsetDetector.detectCharset(source);
        String content = new String(Files.readAllBytes(source), charset);

        List<String> lines = new ArrayList<>();
        List<String> separators = new ArrayList<>();

        int lineStart = 0;
        int i = 0;
        int len = content.length();

        // "\r\n", lone "\r" and lone "\n" each end a line; for "a\r\nb\rc" the lines are a, b, c
        // with separators "\r\n", "\r", "".
        while (i < len) {
            char c = content.charAt(i);
            if (c == '\n') {
                lines.add(content.substring(lineStart, i));
                separators.add("\n");
                lineStart = i + 1;
                i++;
                continue;
            }

            if (c == '\r') {
                lines.add(content.substring(lineStart, i));
                if (i + 1 < len && content.charAt(i + 1) == '\n') {
                    separators.add("\r\n");
                    i += 2;
                } else {
                    separators.add("\r");
                    i++;
                }
                lineStart = i;
                continue;
            }

            i++;
        }

        // Text after the last separator becomes a final line with an empty separator; a file
        // ending in a separator adds no empty trailing line, and an empty file yields no lines.
        if (lineStart < len) {
            lines.add(content.substring(lineStart));
            separators.add("");
        }

        return new TextDocument(charset, lines, separators);
    }

    /**
     * Maps line-based text positions (1-based line number and in-line offsets) to per-line cell spans.
     *
     * @param lines file lines
     * @param positions line-based text positions
     * @return per-line spans with original indices preserved
     */
    public static List<CellSpan> toSpans(List<String> lines, List<TextPosition> positions) {
        // Positions pointing outside the file or empty after clipping are dropped silently; the
        // span keeps the position's list index i so callers can match it back.
        List<CellSpan> spans = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            TextPosition pos = positions.get(i);
            int line = pos.getContainerIdx();
            int lineIndex = line - 1;
            if (lineIndex < 0 || lineIndex >= lines.size()) {
                continue;
            }
            String text = lines.get(lineIndex);
            // Offsets are clamped to the line, e.g. start -3, end 50 on a 10-char line gives span
            // 0..10.
            int start = Math.max(0, pos.getStartOffset());
            int end = Math.min(pos.getEndOffset(), text.length());
            if (start >= end) {
                continue;
            }
            spans.add(new CellSpan(i, 0, line, -1, start, end, text.substring(start, end),
                    pos.getTextType()));
        }
        return spans;
    }

}
