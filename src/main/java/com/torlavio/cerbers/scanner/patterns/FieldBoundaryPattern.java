package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

/**
 * A token starts a new form field when the separator before it breaks the line, holds a tab, or
 * holds a field divider ('|' or ';'). A colon only ends a label, so it is no boundary.
 */
public final class FieldBoundaryPattern {

    private FieldBoundaryPattern() {
    }

    public static boolean isFieldBoundary(WordToken token) {
        if (token == null) {
            // A null token counts as a boundary.
            return true;
        }
        Separator separator = token.getLeadingSeparator();
        if (separator == null || separator.getContent() == null) {
            // With no separator or no content there is no boundary; hasLineBreak is not checked
            // then.
            return false;
        }
        String content = separator.getContent();
        // The line-break flag and the separator text are both checked; either one is enough.
        return separator.hasLineBreak() || content.indexOf('\n') >= 0 || content.indexOf('\r') >= 0
                || content.indexOf('\t') >= 0 || content.indexOf('|') >= 0 || content.indexOf(';') >= 0;
    }
}
