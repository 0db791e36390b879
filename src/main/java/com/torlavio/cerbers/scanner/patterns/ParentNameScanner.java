/*
 * Finds parent first names after a relation word, or after the single-letter initial s/c, and
 * returns each one as a PersonDto holding the chosen tokens. detectParentNames walks the list in
 * order. For each trigger it tries a pair of first names, then a single first name, then an
 * unknown capitalised word that must pass context checks along the previous/next links. The
 * profile's last-name flag serves as a consumed mark: every token put into a span is flagged
 * first, and flagged tokens are skipped, so a name reached from two triggers yields one span.
 * System properties can switch off the dictionary trigger, single names and unknown words.
 */
package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ParentNameScanner {

    // Flagi ścieżki nazwy rodzica, domyślnie włączone; wyłączane przez ustawienie
    // -Dmycroft.parentname.markerTrigger=false (wyzwalacz słownikowy),
    // -Dmycroft.parentname.singleName=false (pojedyncze imiona) lub
    // -Dmycroft.parentname.unknownValue=false (nieznane słowa z wielkiej litery).
    private static final boolean MARKER_TRIGGER_ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("torlavio.parentname.markerTrigger"));
    /**
     * Read once at class load. Any value other than "false" (in any case), including an unset
     * property, leaves the path on.
     */
    private static final boolean SINGLE_NAME_ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("torlavio.parentname.singleName"));
    private static final boolean UNKNOWN_VALUE_ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("torlavio.parentname.unknownValue"));

    // Limity przeszukiwania kontekstu: liczba tokenów wstecz do początku segmentu
    // oraz liczba granic segmentów przy szukaniu drugiego rodzica i imienia/nazwiska.
    private static final int NAME_WINDOW_SMALL = 3;
    /**
     * Limits findParentMarker: the search for the opposite parent gives up after crossing more
     * than five segment boundaries in either direction.
     */
    private static final int NAME_WINDOW_MEDIUM = 5;
    /**
     * Limits hasNameBefore: the backward search gives up after crossing more than eight
     * boundaries.
     */
    private static final int NAME_WINDOW_LARGE = 8;

    /**
     * Skanuje tokeny i wykrywa imiona rodziców po wskaźniku relacji (np. "syn", "córka")
     * lub po inicjale "s"/"c".
     * <p>
     * Wykrywane konstrukcje:
     * <ul>
     *   <li>WSKAŹNIK IMIĘ IMIĘ → dwa imiona (np. {@code córka Jana Adama})</li>
     *   <li>WSKAŹNIK IMIĘ i IMIĘ → dwa imiona rozdzielone spójnikiem</li>
     *   <li>WSKAŹNIK IMIĘ → pojedyncze imię (np. {@code syn Piotra})</li>
     *   <li>WSKAŹNIK SŁOWO → nieznane słowo z wielkiej litery, potwierdzone kontekstem</li>
     * </ul>
     *
     * @param tokens lista tokenów po segmentacji (musi mieć poprawnie ustawione wskaźniki next/previous)
     * @param dictionary słownik z markerami
     */
    public static List<PersonDto> detectParentNames(List<WordToken> tokens, WordDictionary dictionary) {
        List<PersonDto> spans = new ArrayList<>();

        for (WordToken token : tokens) {
            // The single-name and unknown-word fallbacks below run only for a real marker. An
            // initial s/c can only produce a name pair.
            boolean marker = isParentMarker(token, dictionary);

            if (!marker && !isInitial(token)) continue;

            WordToken first = token.getNext();
            if (first == null) continue;
            WordToken second = first.getNext();

            // With no second token, no pair can form. If first is not a free first name, the
            // unknown-word check is tried instead.
            if (second == null) {
                // jednoelementowe dopasowanie: WSKAŹNIK + IMIĘ (np. "syn Piotra")
                if (marker && !addSingleFirstName(spans, first)) {
                    addParentWithSurname(spans, token, first, dictionary);
                }
                continue;
            }

            // The conjunction is matched case-insensitively, so "córka Jana i Adama" pairs Jana
            // with Adama and skips "i". If the pair fails here, no single-name fallback runs for
            // this trigger.
            if (second.getText().equalsIgnoreCase("i")) {
                WordToken third = second.getNext();
                if (third == null) continue;
                addFirstNamePair(spans, first, third);
                continue;
            }

            // A failed pair falls back to first alone. For "syn Piotra Nowak" where Nowak lacks
            // FIRST_NAME, Piotra is taken as a single name.
            if (!addFirstNamePair(spans, first, second)) {
                if (marker && !addSingleFirstName(spans, first)) {
                    addParentWithSurname(spans, token, first, dictionary);
                }
            }
        }
        return spans;
    }

    /**
     * Returns true whenever both tokens carry FIRST_NAME, even if both are already flagged and
     * nothing is added. This keeps the caller from retrying a consumed pair as a single name. Only
     * unflagged tokens go into the span.
     */
    private static boolean addFirstNamePair(List<PersonDto> spans, WordToken first, WordToken second) {
        if (!hasFirstName(first) || !hasFirstName(second)) return false;
        boolean firstFree = !first.getProfile().isLastNameFlag();
        boolean secondFree = !second.getProfile().isLastNameFlag();
        if (firstFree && secondFree) {
            first.getProfile().setLastNameFlag(true);
            second.getProfile().setLastNameFlag(true);
            spans.add(PersonDto.builder().firstNames(List.of(first, second)).build());
        } else if (firstFree) {
            first.getProfile().setLastNameFlag(true);
            spans.add(PersonDto.builder().firstNames(List.of(first)).build());
        } else if (secondFree) {
            second.getProfile().setLastNameFlag(true);
            spans.add(PersonDto.builder().firstNames(List.of(second)).build());
        }
        // oba imiona już oznaczone — para zużyta, nic do dodania
        return true;
    }

    /**
     * Returns false when disabled, when the token is not a first name, or when it is already
     * consumed. A false result lets the caller try addParentWithSurname.
     */
    private static boolean addSingleFirstName(List<PersonDto> spans, WordToken firstNameToken) {
        if (!SINGLE_NAME_ENABLED || !hasFirstName(firstNameToken) || firstNameToken.getProfile().isLastNameFlag()) return false;
        firstNameToken.getProfile().setLastNameFlag(true);
        spans.add(PersonDto.builder().firstNames(List.of(firstNameToken)).build());
        return true;
    }

    /**
     * Gate for a capitalised word the dictionary knows nothing about. The cheap local checks run
     * before the searches that walk across segments.
     */
    private static boolean addParentWithSurname(List<PersonDto> spans,
                                                WordToken parentToken, WordToken firstNameToken,
                                                WordDictionary dictionary) {
        if (!UNKNOWN_VALUE_ENABLED) return false;
        // A null profile is rejected here, before isUnmarkedCandidate reads it.
        if (firstNameToken.getProfile() == null || firstNameToken.getProfile().isLastNameFlag()) return false;
        if (!isUnmarkedCandidate(firstNameToken, dictionary)) return false;
        if (!isCapitalizedName(firstNameToken.getText())) return false;
        if (!hasNameContext(parentToken, firstNameToken)) return false;
        // w pobliżu musi stać wskaźnik drugiego rodzica (ojciec ↔ matka)
        if (!hasOppositeParent(parentToken, dictionary)) return false;
        // wcześniej w tekście musi pojawić się nazwisko lub marker imienia/nazwiska
        if (!hasNameBefore(parentToken, dictionary)) return false;

        // The flag is set before the span is added, so a later trigger pointing at the same word
        // stops at the flag check above.
        firstNameToken.getProfile().setLastNameFlag(true);
        // The word is stored as a last name when a last-name marker stands in the two tokens
        // before the trigger. Otherwise it is stored as a first name.
        if (hasLastNameBefore(parentToken, dictionary)) {
            spans.add(PersonDto.builder().lastName(firstNameToken).firstNames(List.of()).build());
        } else {
            spans.add(PersonDto.builder().firstNames(List.of(firstNameToken)).build());
        }
        return true;
    }

    /**
     * Rejects a token that has any category present or any positive score. It then rejects any
     * marker type matching the lower-cased text. With no marker table, only the profile is
     * checked.
     */
    private static boolean isUnmarkedCandidate(WordToken token, WordDictionary dictionary) {
        ScoredWord profile = token.getProfile();
        for (WordCategory cat : WordCategory.values()) {
            if (profile.hasCategory(cat) || profile.getScore(cat) > 0) return false;
        }
        if (dictionary.getMarkers() == null) return true;
        String text = token.getText().toLowerCase(Locale.ROOT);
        for (MarkerType type : MarkerType.values()) {
            if (dictionary.getMarkers().isMarker(type, text)) return false;
        }
        return true;
    }

    /**
     * Requires at least three characters and a capital first letter, followed only by letters,
     * hyphens and apostrophes. "Ola" passes. "Al" (too short) and "Jan2" fail.
     */
    private static boolean isCapitalizedName(String text) {
        if (text == null || text.length() < 3 || !Character.isUpperCase(text.charAt(0))) return false;
        return text.chars().allMatch(c -> Character.isLetter(c) || c == '-' || c == '\'');
    }

    /**
     * Kandydat musi kończyć segment (kolejny token zaczyna nowy segment albo go brak),
     * a wskaźnik relacji musi leżeć najwyżej kilka tokenów od początku swojego segmentu.
     */
    private static boolean hasNameContext(WordToken parentToken, WordToken newFirstName) {
        WordToken after = newFirstName.getNext();
        // The candidate must end its segment: a following token that does not start a new segment
        // rejects it.
        if (after != null && !AddressExtractor2.isNewSegment(after)) return false;

        WordToken cursor = parentToken;
        // Checks the trigger and up to three tokens before it (i from 0 to 3). Reaching a segment
        // start or the head of the list succeeds. A trigger that is the fourth token of its
        // segment passes; the fifth does not.
        for (int i = 0; i <= NAME_WINDOW_SMALL; i++) {
            if (AddressExtractor2.isNewSegment(cursor)) return true;
            WordToken prev = cursor.getPrevious();
            if (prev == null) return true;
            cursor = prev;
        }
        return false;
    }

    /**
     * Sprawdza, czy w przód lub wstecz (w granicach kilku segmentów) stoi wskaźnik
     * rodzica o przeciwnej roli (ojciec ↔ matka).
     */
    private static boolean hasOppositeParent(WordToken parentToken, WordDictionary dictionary) {
        // Only FATHER and MOTHER have an opposite. A CHILD or null role fails here, so the
        // unknown-word path needs a father or mother trigger.
        String role = oppositeRole(relationOf(parentToken));
        return role != null && (findParentMarker(parentToken, role, true, dictionary)
                || findParentMarker(parentToken, role, false, dictionary));
    }

    /**
     * Steps first and only then tests, so start itself is never matched. Each boundary is counted
     * on the later token of a step (step when going forward, cursor when going back), so each
     * boundary crossed counts once. Crossing a sixth boundary, or running off the list, returns
     * false.
     */
    private static boolean findParentMarker(WordToken start, String role, boolean forward,
                                            WordDictionary dictionary) {
        WordToken cursor = start;
        int segments = 0;
        do {
            WordToken step = forward ? cursor.getNext() : cursor.getPrevious();
            if (step == null) return false;
            if (AddressExtractor2.isNewSegment(forward ? step : cursor)) segments++;
            if (segments > NAME_WINDOW_MEDIUM) return false;
            cursor = step;
        } while (!isParentMarker(cursor, dictionary) || !role.equals(relationOf(cursor)));
        return true;
    }

    /**
     * Szuka wstecz tokenu z kategorią nazwiska, a od poprzedniego segmentu także
     * tokenu będącego markerem imienia lub nazwiska.
     */
    private static boolean hasNameBefore(WordToken parentToken, WordDictionary dictionary) {
        WordToken cursor = parentToken;
        int segments = 0;
        do {
            WordToken prev = cursor.getPrevious();
            if (prev == null) return false;
            // The marker test requires segments ≥ 1, so a name marker counts only once the walk
            // has left the trigger's own segment. A last-name category counts anywhere within the
            // limit.
            if (AddressExtractor2.isNewSegment(cursor)) segments++;
            if (segments > NAME_WINDOW_LARGE) return false;
            cursor = prev;
        } while (!hasLastNameCategory(cursor) && (segments < 1 || !isNameMarker(cursor, dictionary)));
        return true;
    }

    private static boolean isNameMarker(WordToken token, WordDictionary dictionary) {
        if (token.getText() == null || dictionary.getMarkers() == null) return false;
        String text = token.getText().toLowerCase(Locale.ROOT);
        return dictionary.getMarkers().isMarker(MarkerType.NAME_FIRSTNAME, text)
                || dictionary.getMarkers().isMarker(MarkerType.NAME_LASTNAME, text);
    }

    private static boolean hasLastNameCategory(WordToken token) {
        ScoredWord profile = token.getProfile();
        return profile != null && (profile.hasCategory(WordCategory.LAST_NAME)
                || profile.getScore(WordCategory.LAST_NAME) > 0.0);
    }

    /**
     * Looks only at the two tokens right before the trigger, ignoring segment boundaries.
     */
    private static boolean hasLastNameBefore(WordToken parentToken, WordDictionary dictionary) {
        if (dictionary.getMarkers() == null) return false;
        WordToken current = parentToken.getPrevious();
        for (int i = 0; i < 2 && current != null; i++) {
            String text = current.getText();
            if (text != null && dictionary.getMarkers().isMarker(MarkerType.NAME_LASTNAME, text.toLowerCase(Locale.ROOT))) {
                return true;
            }
            current = current.getPrevious();
        }
        return false;
    }

    /**
     * Classifies by prefix of the root-locale lower case. "ojc" covers "ojciec" and "ojca";
     * "matk"/"matc" cover "matka" and "matce". Every other non-null text, such as "syn" or
     * "córka", is CHILD.
     */
    private static String relationOf(WordToken token) {
        String text = token.getText();
        if (text == null) return null;
        String t = text.toLowerCase(Locale.ROOT);
        if (t.startsWith("ojc")) return "FATHER";
        if (t.startsWith("matk") || t.startsWith("matc")) return "MOTHER";
        return "CHILD";
    }

    private static String oppositeRole(String role) {
        if ("FATHER".equals(role)) return "MOTHER";
        if ("MOTHER".equals(role)) return "FATHER";
        return null;
    }

    private static boolean hasFirstName(WordToken token) {
        return token.getProfile() != null && token.getProfile().hasCategory(WordCategory.FIRST_NAME);
    }

    /**
     * The single letter s or c, in either case, triggers even without a dictionary marker.
     */
    private static boolean isInitial(WordToken token) {
        String text = token.getText();
        return text != null && (text.equalsIgnoreCase("s") || text.equalsIgnoreCase("c"));
    }

    /**
     * With the dictionary trigger on and a marker table present, only NAME_PARENT markers count.
     * Otherwise substring tests apply, so any longer word containing "syn", "cór" or "rodzic" also
     * triggers.
     */
    private static boolean isParentMarker(WordToken token, WordDictionary dictionary) {
        String text = token.getText();
        if (text == null) return false;
        String lower = text.toLowerCase();
        if (MARKER_TRIGGER_ENABLED && dictionary != null && dictionary.getMarkers() != null) {
            return dictionary.getMarkers().isMarker(MarkerType.NAME_PARENT, lower);
        }
        return lower.contains("syn")
                || lower.contains("cór")
                || lower.contains("rodzic");
    }
}
