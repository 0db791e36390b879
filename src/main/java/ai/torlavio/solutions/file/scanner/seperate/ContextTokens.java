package ai.torlavio.solutions.file.scanner.seperate;

import com.torlavio.cerber.dictionary.context.ContextToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ContextTokens {

    private ContextTokens() {
    }

    /**
     * Adapts a document's tokens to the {@link ContextToken} view, counting lines from line index changes and
     * line breaks in the leading separator, and marking a token as glued to the previous one when its leading
     * separator is a gluing separator.
     */
    public static List<ContextToken> toContextTokens(List<WordToken> tokens) {
        List<ContextToken> content = new ArrayList<>(tokens.size());
        int lineNumber = 0;
        // Seeding with the first token's line keeps the first token from counting as a line change
        // by index alone.
        int previousLine = tokens.isEmpty() ? 0 : tokens.get(0).getLineIndex();
        boolean first = true;
        for (WordToken token : tokens) {
            Separator leading = token.getLeadingSeparator();
            boolean atLineStart = token.getLineIndex() != previousLine
                    || (leading != null && leading.hasLineBreak());
            if (atLineStart) {
                lineNumber++;
            }
            previousLine = token.getLineIndex();
            // The first token and any token starting a line are never glued, even after a gluing
            // separator.
            boolean glued = !first && !atLineStart && leading != null
                    && ContextToken.isGluingSeparator(leading.getContent());
            content.add(new LineContextToken(token, lineNumber, glued));
            first = false;
        }
        return content;
    }

    public record LineContextToken(WordToken token, int lineNumber, boolean glued) implements ContextToken {

        @Override
        public String text() {
            return token.getText();
        }

        @Override
        public String lower() {
            // Lower-casing uses the root locale, unlike the token's own profile, which uses the
            // token's locale.
            return token.getText().toLowerCase(Locale.ROOT);
        }

        @Override
        public boolean gluedToPrevious() {
            return glued;
        }

        @Override
        public int line() {
            return lineNumber;
        }
    }
}
