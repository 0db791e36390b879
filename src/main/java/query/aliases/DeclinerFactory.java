/*
 * Picks a Declension by search word type: first and middle names get first-name rules, last and
 * second last names get last-name rules, each call building a new instance.
 */
package query.aliases;

import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;

import query.aliases.api.Declension;
import query.aliases.declension.FirstNameDeclension;
import query.aliases.declension.LastNameDeclension;

public class DeclinerFactory {
    public Declension getDecliner(String word, SearchWordType wordType) {
        // The word is only checked here; neither decliner receives it.
        if (word == null) throw new IllegalArgumentException("Word is null");
        if (word.isBlank()) throw new IllegalArgumentException("Word is blank");
        return switch (wordType) {
            case FIRSTNAME:
            case MIDDLE_NAME:
                yield new FirstNameDeclension();
            case LASTNAME:
            case SECOND_LASTNAME:
                yield new LastNameDeclension();
            default:
                throw new IllegalArgumentException("Illegal wordType");
        };
    }
}
