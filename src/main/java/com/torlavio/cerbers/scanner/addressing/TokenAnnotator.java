package com.torlavio.cerbers.scanner.addressing;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TokenAnnotator {
    /**
     * Resets the address flag on all tokens, sets it again on tokens used in
     * the given addresses and persons, and logs previously flagged tokens
     * that lost the flag.
     *
     * @param addresses         list containing recognized addresses
     * @param localFirstPerson  list containing recognized first persons
     * @param localSecondPerson list containing recognized second persons
     * @param tokenizedList     all tokens from document (including noise)
     */
    public static void annotateAddressTokens(
            List<AddressDto> addresses,
            List<PersonDto> localFirstPerson,
            List<PersonDto> localSecondPerson,
            List<WordToken> tokenizedList) {

        // The person lists are not null-checked; a null one fails later in collectPersonWords.
        if (addresses == null || tokenizedList == null) {
            log.warn("Addresses or tokenized list is null; skipping processing.");
            return;
        }

        // --- 1. Zapamiętaj indeksy tokenów wcześniej oznaczonych jako adresowe (isAddressWord).
        List<Integer> initiallyMarkedIndices = indicesOfFlagged(tokenizedList);

        // --- 2. Resetuj flagi adresowe na wszystkich tokenach i oznacz ponownie słowa adresów i osób.
        clearFlags(tokenizedList);
        // Person words get the same address flag as address words.
        flagWords(tokenizedList, collectAddressWords(addresses));
        flagWords(tokenizedList, collectPersonWords(localFirstPerson));
        flagWords(tokenizedList, collectPersonWords(localSecondPerson));

        // --- 3. Zaloguj tokeny, które były oznaczone, a po ponownym oznaczaniu już nie są.
        removeUnflagged(tokenizedList, initiallyMarkedIndices);
    }

    /**
     * Zwraca listę indeksów tokenów, które mają ustawioną flagę adresową.
     */
    private static List<Integer> indicesOfFlagged(List<WordToken> list) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (isFlagged(list.get(i))) idx.add(i);
        }
        return idx;
    }

    private static void clearFlags(List<WordToken> tokens) {
        for (WordToken token : tokens)
            setFlag(token, false);
    }

    /**
     * Zbiera wszystkie słowa wchodzące w skład adresów.
     */
    private static List<WordToken> collectAddressWords(List<AddressDto> addresses) {
        List<WordToken> addressWords = new ArrayList<>();
        for (AddressDto address : addresses) {
            if (address == null) continue;

            for (WordToken word : address.getWords()) {
                if (word == null) continue;
                addressWords.add(word);
                log.debug("Added Word: " + word);
            }

            for (NGram sequence : address.getSequences()) {
                if (sequence == null) continue;
                var words = sequence.getWords();
                if (words == null) continue;
                for (WordToken word : words) {
                    if (word == null) continue;
                    addressWords.add(word);
                    log.debug("Added Word from sequence: " + word);
                }
            }
        }
        return addressWords;
    }

    /**
     * Zbiera wszystkie słowa wchodzące w skład osób.
     */
    private static List<WordToken> collectPersonWords(List<PersonDto> personDto) {
        List<WordToken> personWords = new ArrayList<>();
        for (PersonDto person : personDto) {
            if (person == null) {
                continue;
            }

            // Only the first last name is flagged here; a second last name is not.
            if (person.getLastName() != null) {
                personWords.add(person.getLastName());
                log.debug("Added Word: " + person.getLastName());
            }

            if (person.getFirstNames() == null || person.getFirstNames().isEmpty())
                continue;

            for (WordToken firstName : person.getFirstNames()) {
                if (firstName == null) continue;
                personWords.add(firstName);
                log.debug("Added Word: " + firstName);
            }

        }
        return personWords;
    }

    /**
     * Oznacza flagą adresową (`isAddressWord`) te tokeny w tokens,
     * które znajdują się na liście words.
     * Słowa null lub nieobecne w tokens są pomijane.
     */
    private static void flagWords(List<WordToken> tokens,
                                  List<WordToken> words) {
        for (WordToken token : words) {
            if (token == null)
                continue;

            // indexOf uses equals, so only the first equal token in the list is flagged; this is
            // linear per word, giving quadratic cost overall.
            int idx = tokens.indexOf(token);
            if (idx < 0 || idx >= tokens.size())
                continue;

            setFlag(tokens.get(idx), true);
        }
    }

    /**
     * Loguje jako usunięte tokeny spod indeksów z <code>flaggedIndices</code>,
     * które nie mają już flagi adresowej. Lista tokenów nie jest zmieniana.
     */
    private static void removeUnflagged(List<WordToken> tokens,
                                        List<Integer> flaggedIndices) {
        for (Integer idx : flaggedIndices) {
            // Indices were taken from the same list before reflagging, so this range check only
            // matters if the list changes in between.
            if (idx == null || idx < 0 || idx >= tokens.size()) continue;
            WordToken t = tokens.get(idx);
            if (!isFlagged(t)) {
                log.debug("Removed Word: " + (t != null ? t.getText() : "null"));
            }
        }
    }

    private static boolean isFlagged(WordToken t) {
        return t != null && t.getProfile() != null && t.getProfile().isLastNameFlag();
    }

    private static void setFlag(WordToken t, boolean value) {
        if (t != null && t.getProfile() != null) {
            t.getProfile().setLastNameFlag(value);
        }
    }
}
