/*
 * Tests Polish name declension through DeclinerFactory. Decliners for last names and first names
 * must yield the expected case forms for each Gender. containsAll lets a decliner return more
 * forms than listed, and a feminine last name without a final "a" must come back as the bare name
 * alone. GenderGuesser is checked against the dictionary loaded from config/pl. getDecliner must
 * refuse a blank word and the CITY type.
 */
package query.aliases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;

import com.torlavio.cerber.dictionary.DictionaryPersistence;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.List;

import org.junit.jupiter.api.Test;

import query.aliases.api.Declension;

class DeclinerFactoryTest {

    /**
     * One factory field serves each test, and JUnit Jupiter makes a new test instance per test
     * method by default, so no factory state carries from one test to the next.
     */
    private final DeclinerFactory factory = new DeclinerFactory();

    @Test
    void lastNamesDeclineByGender() {
        Declension lastNames = factory.getDecliner("Kowalski", SearchWordType.LASTNAME);
        // Only the listed forms are required: containsAll passes even when the decliner returns
        // further forms besides these.
        assertTrue(lastNames.decline("Kowalski", Gender.MALE).containsAll(List.of("Kowalski", "Kowalskiego", "Kowalskiemu", "Kowalskim")));
        assertTrue(lastNames.decline("Kowalska", Gender.FEMALE).containsAll(List.of("Kowalska", "Kowalskiej", "Kowalską")));
        assertTrue(lastNames.decline("Nowak", Gender.MALE).containsAll(List.of("Nowaka", "Nowakowi", "Nowakiem")));
        // A feminine last name not ending in "a" is not declined.
        assertEquals(List.of("Nowak"), lastNames.decline("Nowak", Gender.FEMALE));
        // Without a gender both sets of forms are given.
        assertTrue(lastNames.decline("Nowak", Gender.NOT_DEFINED).containsAll(List.of("Nowak", "Nowaka", "Nowakowi")));
    }

    @Test
    void firstNamesDeclineByGender() {
        Declension firstNames = factory.getDecliner("Jan", SearchWordType.FIRSTNAME);
        assertTrue(firstNames.decline("Jan", Gender.MALE).containsAll(List.of("Jan", "Jana", "Janowi", "Janem")));
        assertTrue(firstNames.decline("Anna", Gender.FEMALE).containsAll(List.of("Anna", "Anny", "Annę", "Anną")));
    }

    @Test
    void feminineFirstNamesInFiaTakeTheGenitiveInIi() {
        Declension firstNames = factory.getDecliner("Zofia", SearchWordType.FIRSTNAME);
        // Only the genitive "Zofii" is checked; the other forms of this name are not asserted.
        assertTrue(firstNames.decline("Zofia", Gender.FEMALE).contains("Zofii"));
    }

    @Test
    void guessesGenderFromTheShippedDictionary() {
        WordDictionary dictionary = DictionaryPersistence.load("config/pl/mycroftdic_pl.dic");
        GenderGuesser guesser = new GenderGuesser();
        assertEquals(Gender.FEMALE, guesser.guessGender("anna", "nowak", dictionary));
        assertEquals(Gender.MALE, guesser.guessGender("jan", "kowalski", dictionary));
    }

    @Test
    void refusesBlankWordsAndTypesWithoutDeclension() {
        // A word of only whitespace counts as blank and is refused like an empty one.
        assertThrows(IllegalArgumentException.class, () -> factory.getDecliner(" ", SearchWordType.LASTNAME));
        // "Kowalski" is a valid word here, so the exception comes from CITY having no decliner,
        // not from the word.
        assertThrows(IllegalArgumentException.class, () -> factory.getDecliner("Kowalski", SearchWordType.CITY));
    }
}
