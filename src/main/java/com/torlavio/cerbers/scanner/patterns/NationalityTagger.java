/*
 * Marks nationality words that follow a citizenship or nationality keyword. For each keyword token
 * it walks forward along the next links, looks each following token up in the dictionary, and tags
 * the first one with a positive nationality score.
 */
package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Wykrywa narodowość po słowach kluczowych i dopisuje ją jako kategorię profilu.
 *
 * <p>Po wykryciu słowa „obywatel”/„narodowość” skanuje do 6 kolejnych tokenów, szukając słowa,
 * które w słowniku ma niezerowy score {@link DictionaryEntry.ScoreType#NATIONALITY}.
 * Pierwszy pasujący token dostaje kategorię {@link WordCategory#NATIONALITY}.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class NationalityTagger {

    private static final Set<String> NATIONALITY_WORDS = Set.of(
            "obywatelstwo", "obywatel", "narodowość", "narodowosc", "obyw", "obywat", "narod"
    );

    public static void markNationality(List<WordToken> tokens, WordDictionary dictionary) {
        for (WordToken token : tokens) {
            if (!NATIONALITY_WORDS.contains(token.getText().toLowerCase())) {
                continue;
            }
            WordToken cursor = token.getNext();
            int steps = 0;
            // The steps counter runs from 0 to 5, so at most six tokens after the keyword are
            // tried.
            while (steps <= 5 && cursor != null) {
                if (cursor.getText() != null && hasNationalityScore(cursor.getText(), dictionary)) {
                    cursor.getProfile().setCategoryPresent(WordCategory.NATIONALITY, true);
                    cursor.getProfile().setScore(WordCategory.NATIONALITY, 1.0);
                    // Only the first match is tagged. A later keyword in the list starts its own
                    // scan.
                    break;
                }
                cursor = cursor.getNext();
                steps++;
            }
        }
    }

    private static boolean hasNationalityScore(String text, WordDictionary dictionary) {
        // The lookup uses the root-locale lower case of the text. A missing entry, or a score of
        // zero or below, counts as no match.
        DictionaryEntry entry = dictionary.getEntry(text.toLowerCase(Locale.ROOT));
        return entry != null && entry.getScore(DictionaryEntry.ScoreType.NATIONALITY) > 0.0F;
    }
}
