package ai.torlavio.solutions.masker.csv;

import ai.torlavio.solutions.masker.CharsetDetector;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/** The structural layout of a CSV document. Detected once; shared by the reader and the writer. */
public record CsvFormat(Charset charset, char separator, String newline) {

    /** Reads the document's charset, field separator and line ending. */
    public static CsvFormat read(Path path) throws IOException {
        // The whole file is read into memory, but charset detection itself samples only the first
        // 4096 bytes.
        var bytes = Files.readAllBytes(path);
        var charset = CharsetDetector.detectCharset(bytes, bytes.length);
        var text = new String(bytes, charset);
        return new CsvFormat(charset, detectSeparator(text), detectNewline(text));
    }

    /**
     * Counts `;`, `,` and tab outside quotes in the first non-blank line: tab wins only when it
     * outnumbers both others, otherwise `;` when it outnumbers `,`, else `,`.
     */
    private static char detectSeparator(String text) {
        var header = firstDataLine(text);
        if (header == null) return ',';

        long semicolons = 0, commas = 0, tabs = 0;
        var inQuotes = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            // A plain toggle, so an escaped quote "" flips twice and leaves the state unchanged,
            // e.g. "a""b" is treated as one quoted field.
            if (c == '"') inQuotes = !inQuotes;
            else if (!inQuotes) {
                if (c == ';') semicolons++;
                else if (c == ',') commas++;
                else if (c == '\t') tabs++;
            }
        }
        // Ties fall to the comma: "a;b,c" has one of each, so ',' wins, and a header without
        // separators also gets ','.
        if (tabs > semicolons && tabs > commas) return '\t';
        return semicolons > commas ? ';' : ',';
    }

    /** The first non-blank physical line, or null when there is none. */
    private static String firstDataLine(String text) {
        int start = 0;
        // Runs to i == n so that a last line with no terminator is still considered.
        for (int i = 0, n = text.length(); i <= n; i++) {
            if (i == n || text.charAt(i) == '\n' || text.charAt(i) == '\r') {
                if (i > start && !text.substring(start, i).isBlank()) {
                    return text.substring(start, i);
                }
                // Skips the \n of a CRLF pair so it does not produce an extra empty line.
                if (i < n && text.charAt(i) == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
            }
        }
        return null;
    }

    /** Detects the line ending used in the document, defaulting to `\n`. */
    private static String detectNewline(String text) {
        int lf = text.indexOf('\n');
        if (lf < 0) return text.indexOf('\r') >= 0 ? "\r" : "\n";
        // Only the first line ending decides the style; mixed endings are all rewritten in that
        // one style.
        return (lf > 0 && text.charAt(lf - 1) == '\r') ? "\r\n" : "\n";
    }
}
