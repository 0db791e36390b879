/*
 * Decides whether a preview section has no visible text. A text block is judged by its body. A
 * table block counts only when every cell in every row is blank, so a table with no rows counts as
 * blank.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;

import java.util.Collection;

final class BlankContent {

    private BlankContent() {
    }

    static boolean isBlank(MaskPreview.TextBlock section) {
        return isBlankText(section.body());
    }

    static boolean isBlank(MaskPreview.TableBlock section) {
        return section.rows().stream().flatMap(Collection::stream).allMatch(BlankContent::isBlankText);
    }

    // Null, empty, or nothing but whitespace and space characters (which includes non-breaking spaces).
    private static boolean isBlankText(String text) {
        return text == null
                || text.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c));
    }
}
