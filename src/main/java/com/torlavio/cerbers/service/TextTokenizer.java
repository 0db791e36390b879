/*
 * Splits one line of text into WordTokens, one per maximal run of letters or digits. Each token
 * records the separator text before and after it, its position and order within the line, and,
 * when a character mapping is given, a source id. Each new token is linked to the one before it.
 * The first token of a call is linked to lastWord from the previous line when that word is
 * supplied, so consecutive calls build one chain.
 */
package com.torlavio.cerbers.service;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.ValidatorSet;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TextTokenizer extends ScannerBase
{

    public TextTokenizer(final DictionaryLanguage language, final ValidatorSet validatorRepo)
    {
        super(language, validatorRepo);
    }

    /**
     * mapping, when given, needs one entry per input character. Word order restarts at 0 on each
     * call, so (line, order) identifies a word.
     */
    public List<WordToken> tokenize(
            final String input,
            final int line,
            final WordToken lastWord,
            final TextType type,
            final List<Integer> mapping,
            final int page,
            final int pageOffset)
    {
        if (mapping != null && mapping.size() != input.length()) {
            throw new IllegalStateException("Character codes size does not match text length");
        }
        final List<WordToken> words = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Separator lead = null;
        int order = 0;
        // Index of the last letter or digit appended; its mapping entry becomes the source id.
        int lastWordIndex = -1;
        int wordStart = -1;

        for (int i = 0; i < input.length(); i++)
        {
            final char ch = input.charAt(i);
            if (Character.isLetterOrDigit(ch))
            {
                if (current.isEmpty()) {
                    wordStart = i;
                }
                // Only the first word of the line computes a lead, and only if it does not start
                // at index 0; later words reuse the previous tail.
                if (current.isEmpty() && lead == null && i > 0)
                {
                    // Reuse the previous word's trailing separator when continuing the same line.
                    if (lastWord != null && lastWord.getLineIndex() == line)
                    {
                        lead = lastWord.getTrailingSeparator();
                    }
                    else
                    {
                        // Reads from the start of the line up to this first letter. For example,
                        // in "  Ala" the lead is the two-space run, which becomes COMPLEX.
                        lead = readSeparator(input, 0, i);
                    }
                }
                current.append(ch);
                lastWordIndex = i;
            }
            else if (!current.isEmpty())
            {
                // Exclusive end: the index of the first character after the word.
                final int wordEnd = i;
                // Reads to the next letter or digit, or to the end of the input. For example, in
                // "Jan-Kowalski" the tail of "Jan" is "-", a HYPHEN, and in "a, b" the tail of "a"
                // is ", ", which is COMPLEX.
                final Separator tail = readSeparator(input, i, input.length());
                final WordToken token = new WordToken(
                        current.toString(),
                        lead,
                        tail,
                        line,
                        order++,
                        type,
                        this.locale
                );
                token.addPosition(new TextPosition(type, line, page, pageOffset, wordStart, wordEnd,
                        current.toString()));
                if (mapping != null) {
                    token.setSourceId(mapping.get(lastWordIndex));
                }
                if (!words.isEmpty()) {
                    WordToken prev = words.get(words.size() - 1);
                    prev.setNext(token);
                    token.setPrevious(prev);
                } else if (lastWord != null) {
                    lastWord.setNext(token);
                    token.setPrevious(lastWord);
                }
                words.add(token);
                current.setLength(0);
                // The next word's lead is this same Separator object, so neighbours share it.
                lead = tail;
                wordStart = -1;
            }
        }

        // A word that runs to the end of the input has no tail separator, and order is used
        // without being incremented.
        if (!current.isEmpty())
        {
            final int wordEnd = input.length();
            final WordToken token = new WordToken(
                    current.toString(),
                    lead,
                    null,
                    line,
                    order,
                    type,
                    this.locale
            );
            token.addPosition(new TextPosition(type, line, page, pageOffset, wordStart, wordEnd,
                    current.toString()));
            if (mapping != null) {
                token.setSourceId(mapping.get(lastWordIndex));
            }
            if (!words.isEmpty()) {
                WordToken prev = words.get(words.size() - 1);
                prev.setNext(token);
                token.setPrevious(prev);
            }
            words.add(token);
        }
        return words;
    }

    /**
     * Only the exact single-character runs " ", "-" and "." get their own types; any other run,
     * such as two spaces or ", ", is COMPLEX and keeps its raw text.
     */
    private static Separator readSeparator(final String input, final int from, final int lineEnd)
    {
        int i = from;
        while (i < lineEnd && !Character.isLetterOrDigit(input.charAt(i)))
        {
            i++;
        }
        final String sep = input.substring(from, i);
        return switch (sep)
        {
            case " " -> new Separator(Separator.Type.SPACE, " ");
            case "-" -> new Separator(Separator.Type.HYPHEN, "-");
            case "." -> new Separator(Separator.Type.DOT, ".");
            default -> new Separator(Separator.Type.COMPLEX, sep);
        };
    }
}
