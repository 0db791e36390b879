/*
 * Turns the scanner's findings into Hit objects on a ScanResult's sensitive-data search. The
 * findings are per-word category flags and scores, plus address, person, parent and organization
 * DTOs. extractHits runs the steps in a fixed order: per-token category hits, then address, name
 * and organization hits, then the optional cleaner, dictionary and external-id steps chosen by
 * Settings. Each step puts a hit's Text list into the search's texts as well as the hit itself.
 * Later steps depend on earlier ones: the dictionary step skips words already covered, and the
 * external-id step reads entries from every hit. Address qualifier collection sets lastNameFlag on
 * the token profiles it takes.
 */
package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.commons.mapper.data.AddressData;
import ai.torlavio.solutions.commons.mapper.data.FullNameData;
import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.IdData;
import ai.torlavio.solutions.commons.mapper.data.OcrTextEntry;
import ai.torlavio.solutions.commons.mapper.data.Text;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.WordPosition;
import ai.torlavio.solutions.commons.mapper.data.category.AiAnonymized;
import ai.torlavio.solutions.commons.mapper.data.category.Review;
import ai.torlavio.solutions.commons.mapper.data.origin.ReviewOrigin;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.MarkerRepo;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.Settings;
import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.dto.OrganizationDto;
import com.torlavio.cerbers.scanner.dto.PersonDto;
import com.torlavio.cerbers.scanner.matching.BirthWordMatcher;
import com.torlavio.cerbers.scanner.matching.MarkerMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only helper; the private no-args constructor keeps it from being instantiated.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PiHitBuilder {

    /**
     * Upper bound for scores of hits that go to review (dictionary matches and lone first or last
     * names), so they never reach the 1.0 that marks a hit as anonymized.
     */
    static final double MAX_AI_SCORE = 0.99;
    /**
     * Only hits for a first name alone or a last name alone become AI suggestions for review; full
     * names and parent names are anonymized straight away.
     */
    private static final Set<PiType> NAME_TYPES = EnumSet.of(PiType.FIRST_NAME, PiType.LAST_NAME);

    /**
     * True unless the system property is set to "false" in any letter case, so a missing property
     * also gives true. When true, the dictionary step ignores words that the marker repository
     * knows.
     */
    private static final boolean MARKER_IS_NOT_A_VALUE = !"false".equalsIgnoreCase(
            System.getProperty("torlavio.suggestions.markerIsNotAValue"));
    /**
     * Caps how many tokens collectQualifiers walks back from each address anchor. The
     * post-increment test lets through counts 0, 1 and 2, so at most three.
     */
    private static final int MAX_ADDRESS_QUALIFIERS = 3;
    /**
     * Compared against the token before a number after lowercasing and dropping dots, so "Lok."
     * and "M." both match.
     */
    private static final Set<String> APARTMENT_PREFIXES = Set.of("m", "lok", "lokal", "mieszk");
    /**
     * A hyphen, optional horizontal spaces, a line break and any following whitespace.
     * joinAddressParts replaces this with a bare hyphen, so "Alpha-\n  Beta" becomes "Alpha-Beta".
     * (?U) makes the classes Unicode-aware.
     */
    private static final Pattern HYPHEN_BREAK = Pattern.compile("(?U)-\\h*\\R\\s*");
    /**
     * Collapses any run of Unicode whitespace to one space after hyphen breaks have been joined.
     */
    private static final Pattern WHITESPACE = Pattern.compile("(?U)\\s+");

    /**
     * Entry point that fills scanResult from all detector outputs. The order matters: the cleaner
     * sees the hits made before it, the dictionary step skips every word already in a hit, and the
     * external-id step must come last to gather entries from all hits.
     */
    public static void extractHits(List<AddressDto> addressDtoList, List<PersonDto> personDtoList, List<PersonDto> parentDtoList,
                                   List<OrganizationDto> regonDtoList, ScanResult scanResult, List<WordToken> ocrTextEntries,
                                   WordDictionary wordDictionary, ThresholdChecker thresholdChecker
    ) {
        // Category hits come from each token's own profile flags and do not depend on the DTO
        // lists.
        addCategoryHits(wordDictionary, scanResult, ocrTextEntries);

        addAddressHits(addressDtoList, scanResult, ocrTextEntries, wordDictionary);

        // The true key holds persons with at least one first name; the false key holds those with
        // none, who are reported as last names only.
        Map<Boolean, List<PersonDto>> namesPartitionedByLastName =
                personDtoList.stream()
                .collect(Collectors.partitioningBy(person -> person.getFirstNames() != null && !person.getFirstNames().isEmpty()));

        // Persons with first names are split again: a last name present gives FULL_NAME, no last
        // name gives FIRST_NAME.
        Map<Boolean, List<PersonDto>> fullNamePartitionedByFirstNameNull = namesPartitionedByLastName.get(true).stream()
                .collect(Collectors.partitioningBy(person -> person.getLastName() != null));
        addNameHits(fullNamePartitionedByFirstNameNull.get(true), scanResult, PiType.FULL_NAME);

        addNameHits(fullNamePartitionedByFirstNameNull.get(false), scanResult, PiType.FIRST_NAME);

        addNameHits(namesPartitionedByLastName.get(false), scanResult, PiType.LAST_NAME);

        // Parents are all reported as PARENT_NAME, whatever parts they have.
        addNameHits(parentDtoList, scanResult, PiType.PARENT_NAME);

        addOrganizationHits(regonDtoList, scanResult, thresholdChecker);

        // Runs after address, name and organization hits so the cleaner can load them; its extra
        // hits then also count as covered for the dictionary step.
        if (Settings.INSTANCE.isCleaning()) {
            addCleanedHits(ocrTextEntries, scanResult, wordDictionary.getLanguage().getLocale());
        }

        if (Settings.INSTANCE.isExternalData()) {
            // Only adds dictionary hits on words not yet covered by any earlier hit, so it must
            // follow every other hit producer.
            addDictionaryHits(scanResult, ocrTextEntries, wordDictionary, thresholdChecker);
        }

        if (Settings.INSTANCE.isExternalIds()) {
            // Hit entries are only filled when the same external-ids flag is on, so this
            // collection sees entries only in that mode.
            addHitEntryIndexes(scanResult);
        }
    }

    /**
     * Collects the distinct index of every OcrTextEntry across all hits into a HashSet, then
     * appends them to the search's external ids. Repeats across hits are removed within this call
     * only.
     */
    public static void addHitEntryIndexes(ScanResult scanResult) {
        Set<Integer> entryIdxSet = new HashSet<>();

        for (Hit hit : scanResult.getSensitiveDataSearch().getHits()) {
            Set<OcrTextEntry> textList = hit.getEntries();

            for (OcrTextEntry text : textList) {
                entryIdxSet.add(text.getIndex());
            }
        }
        scanResult.getSensitiveDataSearch().getExternalIds().addAll(entryIdxSet);
    }

    /**
     * For each token, tries a fixed series of categories. Each addCategoryHit fires only when that
     * category's present flag is set, so one token can give several hits of different types.
     * Email-like categories take getText as the hit id; the others take getDisplayText.
     */
    public static void addCategoryHits(WordDictionary wordDictionary, ScanResult scanResult, List<WordToken> ocrTextEntries) {
        for (WordToken ocrTextEntry : ocrTextEntries) {
            addCategoryHit(ocrTextEntry,
                    WordCategory.MORTGAGE_REGISTER,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.MORTGAGE_REGISTER,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.VIN,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.VIN,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.EMAIL,
                    ocrTextEntry.getText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.EMAIL,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.EMAIL_WITH_FULL_NAME,
                    ocrTextEntry.getText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.EMAIL_WITH_FULL_NAME,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.NATIONAL_ID,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.NATIONAL_ID,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.DOCUMENT_ID,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.DOCUMENT_ID,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.TAX_ID,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.TAX_ID,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.DRIVING_LICENSE,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.DRIVING_LICENSE,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.PAYMENT_CARD,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.PAYMENT_CARD,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.IBAN,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.IBAN,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.NRB,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.NRB,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.REGON,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.REGON,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.KRS,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.KRS,
                    scanResult);

            // check for date
            if (ocrTextEntry.getProfile().getPresent()[WordCategory.DATE.ordinal()]) {
                // A date becomes BIRTH_DATE when a birth word is nearby and DATE otherwise. Both
                // take the DATE score, but unlike addCategoryHit they keep createHit's
                // AiAnonymized category whatever that score is.
                if (BirthWordMatcher.hasBirthWordNearby(wordDictionary, ocrTextEntry)) {
                    Hit hit = createHit(ocrTextEntry, ocrTextEntry.getDisplayText(), ocrTextEntry.getResolvedText(), PiType.BIRTH_DATE);
                    hit.setScore(ocrTextEntry.getProfile().getScore(WordCategory.DATE));
                    scanResult.getSensitiveDataSearch().addHit(hit);
                    scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
                } else {
                    Hit hit = createHit(ocrTextEntry, ocrTextEntry.getDisplayText(), ocrTextEntry.getResolvedText(), PiType.DATE);
                    hit.setScore(ocrTextEntry.getProfile().getScore(WordCategory.DATE));
                    scanResult.getSensitiveDataSearch().addHit(hit);
                    scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
                }
            }

            // check for passport
            if (ocrTextEntry.getProfile().getPresent()[WordCategory.PASSPORT.ordinal()] && MarkerMatcher.hasMarkerNearby(wordDictionary, ocrTextEntry, MarkerType.PASSPORT)) {
                // The passport flag alone is not enough; a passport marker must also be near the
                // token.
                addCategoryHit(ocrTextEntry,
                        WordCategory.PASSPORT,
                        ocrTextEntry.getDisplayText(),
                        ocrTextEntry.getResolvedText(),
                        PiType.PASSPORT,
                        scanResult);
            }

            // check for phone number
            if (ocrTextEntry.getProfile().getPresent()[WordCategory.PHONE_NUMBER.ordinal()]
                    && !ocrTextEntry.getProfile().getPresent()[WordCategory.REGON.ordinal()] && !ocrTextEntry.getProfile().getPresent()[WordCategory.TAX_ID.ordinal()]) {
                // Phones are skipped when the token also reads as REGON or tax id. This writes
                // into the token's profile: a phone or email marker nearby sets the score to 1.0,
                // which addCategoryHit turns into AiAnonymized. Otherwise the score becomes 0.5,
                // giving a Review suggestion. Any later reader of this profile sees the
                // overwritten score.
                if (MarkerMatcher.hasMarkerNearby(wordDictionary, ocrTextEntry, MarkerType.PHONE_NUMBER) || MarkerMatcher.hasCategoryNearby(wordDictionary, ocrTextEntry, WordCategory.EMAIL) || MarkerMatcher.hasCategoryNearby(wordDictionary, ocrTextEntry, WordCategory.EMAIL_WITH_FULL_NAME)) {
                    ocrTextEntry.getProfile().setScore(WordCategory.PHONE_NUMBER, 1.0);
                    addCategoryHit(ocrTextEntry,
                            WordCategory.PHONE_NUMBER,
                            ocrTextEntry.getDisplayText(),
                            ocrTextEntry.getResolvedText(),
                            PiType.PHONE_NUMBER,
                            scanResult);
                } else {
                    ocrTextEntry.getProfile().setScore(WordCategory.PHONE_NUMBER, 0.5);
                    addCategoryHit(ocrTextEntry,
                            WordCategory.PHONE_NUMBER,
                            ocrTextEntry.getDisplayText(),
                            ocrTextEntry.getResolvedText(),
                            PiType.PHONE_NUMBER,
                            scanResult);
                }
            }

            // Public contact and tax categories, nationality and gender go through the same
            // present-flag check as the categories above.
            addCategoryHit(ocrTextEntry,
                    WordCategory.PUBLIC_EMAIL,
                    ocrTextEntry.getText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.PUBLIC_EMAIL,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.PUBLIC_PHONE_NUMBER,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.PUBLIC_PHONE_NUMBER,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.PUBLIC_TAX_ID,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.PUBLIC_TAX_ID,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.NATIONALITY,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.NATIONALITY,
                    scanResult);

            addCategoryHit(ocrTextEntry,
                    WordCategory.GENDER,
                    ocrTextEntry.getDisplayText(),
                    ocrTextEntry.getResolvedText(),
                    PiType.GENDER,
                    scanResult);
        }
    }

    /**
     * Adds nothing unless the category is flagged present. The profile's score decides the
     * category: below 1.0 becomes a Review AI suggestion, so 0.8 goes to review, while 1.0 or more
     * stays AiAnonymized.
     */
    private static void addCategoryHit(WordToken wordToken, WordCategory wordCategory, String displayText, String resolvedText, PiType pi, ScanResult scanResult) {
        if (wordToken.getProfile().getPresent()[wordCategory.ordinal()]) {
            Hit hit = createHit(wordToken, displayText, resolvedText, pi);
            hit.setScore(wordToken.getProfile().getScore(wordCategory));
            if (hit.getScore()<1.0) {
                hit.setHitCategory(new Review(ReviewOrigin.AI_SUGGESTIONS));
            } else {
                hit.setHitCategory(new AiAnonymized());
            }

            scanResult.getSensitiveDataSearch().addHit(hit);
            scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
        }
    }

    /**
     * Builds a set of (pageIdx, wordIdx) from every existing hit's Text list and compares each
     * token's (lineIndex, wordIndex) against it; addTexts fills Text with the token's line index
     * as its page. A token that gets a hit adds its own position, so a later token at the same
     * position is skipped.
     */
    public static void addDictionaryHits(ScanResult scanResult, List<WordToken> ocrTextEntries, WordDictionary wordDictionary, ThresholdChecker thresholdChecker) {
        Set<WordPosition> textHits = scanResult.getSensitiveDataSearch().getHits().stream()
                .flatMap(hit -> hit.getTextList().stream())
                .map(text -> new WordPosition(text.getPageIdx(), text.getWordIdx()))
                .collect(Collectors.toSet());
        ocrTextEntries.forEach(entry -> {
            WordPosition position = new WordPosition(entry.getLineIndex(), entry.getWordIndex());
            // skip words already covered by another hit
            if (!textHits.contains(position)) {
                findDictionaryHit(entry, wordDictionary, thresholdChecker).ifPresent(hit -> {
                    scanResult.getSensitiveDataSearch().addHit(hit);
                    scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
                    textHits.add(position);
                });
            }
        });
    }

    /**
     * Returns true only when the marker-is-not-a-value switch is on, markers exist and the
     * lowercased profile word has at least one marker type. Any missing piece gives false, so the
     * word stays eligible.
     */
    private static boolean isMarkedWord(WordToken entry, WordDictionary wordDictionary) {
        if (!MARKER_IS_NOT_A_VALUE || wordDictionary == null || wordDictionary.getMarkers() == null) {
            return false;
        }
        String word = entry.getProfile().getWord();
        if (word == null) {
            return false;
        }
        return !wordDictionary.getMarkers()
                .getMarkerTypes(word.toLowerCase(Locale.ROOT))
                .isEmpty();
    }

    /**
     * Gates first: no profile, a one-character word, or a marker word gives nothing. Then the word
     * must be flagged or carry a region, county or postal-code flag. Among the seven handled
     * categories present, the highest score wins.
     */
    private static Optional<Hit> findDictionaryHit(WordToken entry, WordDictionary wordDictionary, ThresholdChecker thresholdChecker) {
        ScoredWord wordProfile = entry.getProfile();
        // The one-character test rules out single letters such as initials before any category is
        // checked.
        if (wordProfile == null || wordProfile.getWord().length() == 1) {
            return Optional.empty();
        }
        if (isMarkedWord(entry, wordDictionary)) {
            return Optional.empty();
        }
        boolean hasNer = wordProfile.getPresent()[WordCategory.REGION.ordinal()] || wordProfile.getPresent()[WordCategory.COUNTY.ordinal()];
        boolean hasPostalCode = wordProfile.getPresent()[WordCategory.POSTAL_CODE.ordinal()];

        // A region, county or postal-code flag lets an unflagged word through this gate.
        if (!wordProfile.isFlagged() && !hasNer && !hasPostalCode) {
            return Optional.empty();
        }

        WordCategory[] handledCategories = {
                WordCategory.CITY,
                WordCategory.LAST_NAME,
                WordCategory.FIRST_NAME,
                WordCategory.STREET,
                WordCategory.REGION,
                WordCategory.COUNTY,
                WordCategory.POSTAL_CODE
        };

        // max picks the highest score. On a tie the secondary key is the array position, and max
        // takes the larger one, so the later category wins. CITY and POSTAL_CODE both at 0.7 give
        // POSTAL_CODE; LAST_NAME and FIRST_NAME tied give FIRST_NAME.
        Optional<WordCategory> result = Arrays.stream(handledCategories)
                .filter(cat -> wordProfile.getPresent()[cat.ordinal()])
                .max(Comparator.<WordCategory>comparingDouble(wordProfile::getScore)
                        .thenComparingInt(cat -> {
                            for (int i = 0; i < handledCategories.length; i++) {
                                if (handledCategories[i] == cat) return i;
                            }
                            return Integer.MAX_VALUE;
                        })
                );

        if (result.isEmpty()) {
            return Optional.empty();
        }

        WordCategory category = result.get();
        // category always comes from handledCategories, so the default branch is not reached by
        // this method.
        PiType type = switch (category) {
            case CITY -> PiType.CITY;
            case FIRST_NAME -> PiType.FIRST_NAME;
            case LAST_NAME -> PiType.LAST_NAME;
            case STREET -> PiType.STREET;
            case REGION -> PiType.REGION;
            case COUNTY -> PiType.COUNTY;
            case POSTAL_CODE -> PiType.POSTAL_CODE;
            default -> throw new IllegalArgumentException("Unsupported category: " + category);
        };

        double categoryScore = wordProfile.getScore(category);
        // Each type has its own threshold; a score that does not exceed it drops the word.
        if (!thresholdChecker.exceeds(type, categoryScore)) {
            return Optional.empty();
        }

        Hit hit = createHit(entry, entry.getDisplayText(), entry.getResolvedText(), type);
        // The cap means even a perfect dictionary score lands at 0.99 and is marked as a
        // dictionary match for review.
        hit.setScore(Math.min(categoryScore, MAX_AI_SCORE));
        hit.setHitCategory(new Review(ReviewOrigin.DICTIONARY_MATCHES));

        return Optional.of(hit);
    }

    /**
     * Sorts the given list in place by start offset, which reorders the caller's list. Type,
     * container, row and column come from the first position and the end offset from the last;
     * non-null texts are joined with single spaces. Pieces at 10–14 "b" and 4–9 "a" give start 4,
     * end 14, text "a b". Null or empty input returns null.
     */
    public static TextPosition mergePositions(List<TextPosition> positions) {
        if (positions == null || positions.isEmpty()) return null;

        positions.sort(Comparator.comparingInt(TextPosition::getStartOffset));
        TextPosition start = positions.get(0);
        TextPosition end = positions.get(positions.size() - 1);

        StringBuilder textBuilder = new StringBuilder();
        for (TextPosition pos : positions) {
            if (pos.getText() != null) {
                textBuilder.append(pos.getText()).append(" ");
            }
        }

        // drop the trailing space
        if (textBuilder.length() > 0) {
            // Each text was followed by a space, so only the final one is removed.
            textBuilder.deleteCharAt(textBuilder.length() - 1);
        }

        return new TextPosition(
                start.getTextType(),
                start.getContainerIdx(),
                start.getRowIdx(),
                start.getColumnIdx(),
                start.getStartOffset(),
                end.getEndOffset(),
                textBuilder.toString()
        );
    }

    /**
     * Builds a single-token hit with id = display text and text = resolved text. The defaults are
     * score 1.0 and AiAnonymized, which callers overwrite as needed. The profile index becomes
     * woIIdx and the token's line index becomes pageIdx. Positions and texts are added last
     * because they depend on the type and on whether the token has parts.
     */
    @NotNull
    private static Hit createHit(WordToken wordToken, String displayText, String resolvedText, PiType piType) {
        IdData idData = new IdData();
        idData.setId(displayText);

        Hit hit = new Hit();
        hit.setType(piType);
        hit.setData(idData);
        hit.setText(resolvedText);
        hit.setScore(1.0);
        hit.setWoIIdx(wordToken.getProfile().getIndex());
        hit.setPageIdx(wordToken.getLineIndex());
        hit.setWordIdx(wordToken.getWordIndex());
        hit.setHitCategory(new AiAnonymized());

        addPositions(wordToken, piType, hit);

        addTexts(wordToken, hit);
        return hit;
    }

    /**
     * A multi-word token adds one Text per part, and a plain token adds one for itself. OCR
     * entries go in only when external ids are enabled, so entries stay empty otherwise.
     */
    private static void addTexts(WordToken wordToken, Hit hit) {
        if (wordToken.getWordCount() >1) {
            for (WordToken subWord : wordToken.getParts()) {
                hit.getTextList().add(new Text(subWord.getResolvedText(), subWord.getLineIndex(), subWord.getWordIndex()));
                if (Settings.INSTANCE.isExternalIds()) {
                    hit.getEntries().add(new OcrTextEntry(subWord.getSourceId(), subWord.getResolvedText()));
                }
            }
        } else {
            hit.getTextList().add(new Text(wordToken.getResolvedText(), wordToken.getLineIndex(), wordToken.getWordIndex()));
            if (Settings.INSTANCE.isExternalIds()) {
                hit.getEntries().add(new OcrTextEntry(wordToken.getSourceId(), wordToken.getResolvedText()));
            }
        }
    }

    private static void addPositions(WordToken wordToken, PiType piType, Hit hit) {
        // Email tokens may span several OCR pieces; merging gives one region covering the whole
        // address. For an email token with no positions, mergePositions returns null and that null
        // is what gets added.
        if (piType.equals(PiType.EMAIL) || piType.equals(PiType.PUBLIC_EMAIL) || piType.equals(PiType.EMAIL_WITH_FULL_NAME)) {
            // for emails, merge all positions into one
            TextPosition mailPosition = PiHitBuilder.mergePositions(wordToken.getPositions());
            hit.getPositions().add(mailPosition);
        } else {
            hit.getPositions().addAll(wordToken.getPositions());
        }
    }

    /**
     * Gathers the address-qualifier tokens in front of the first word of city, second city, region
     * and county. The LinkedHashSet keeps discovery order and drops tokens reached from more than
     * one anchor.
     */
    private static Set<WordToken> collectAddressWords(AddressDto addressDto, MarkerRepo markerRepo) {
        LinkedHashSet<WordToken> words = new LinkedHashSet<>();
        collectQualifiers(firstWord(addressDto.getCity()), words, markerRepo);
        collectQualifiers(firstWord(addressDto.getCity2()), words, markerRepo);
        collectQualifiers(addressDto.getRegion(), words, markerRepo);
        collectQualifiers(addressDto.getCounty(), words, markerRepo);
        return words;
    }

    /**
     * Walks backwards from the anchor, not including it. It stops at the start of the chain, after
     * three tokens, at a token already carrying lastNameFlag, or at a word that is not an
     * ADDRESS_QUALIFIER marker. Each taken token gets lastNameFlag set, so another anchor cannot
     * collect it again.
     */
    private static void collectQualifiers(WordToken anchor, Set<WordToken> words, MarkerRepo markerRepo) {
        if (anchor == null) {
            return;
        }
        WordToken token = anchor.getPrevious();
        int count = 0;
        while (token != null && count++ < MAX_ADDRESS_QUALIFIERS
                && !token.getProfile().isLastNameFlag()
                && markerRepo.isMarker(MarkerType.ADDRESS_QUALIFIER, token.getProfile().getWord())) {
            words.add(token);
            token.getProfile().setLastNameFlag(true);
            token = token.getPrevious();
        }
    }

    /**
     * A missing n-gram gives null, which collectQualifiers treats as "no anchor".
     */
    private static WordToken firstWord(NGram ngram) {
        return ngram == null ? null : ngram.getLowestWord();
    }

    /**
     * Builds one ADDRESS hit covering the word range. The start is pulled back to the lowest
     * profile index of any collected qualifier, so qualifiers before the address land in its text.
     * The code relies on profile indexes being positions in ocrTextEntries.
     */
    public static Hit buildAddressHit(AddressData addressData, List<WordToken> ocrTextEntries,
                                      int startWordIdx, int endWordIdx, AddressDto addressDto, MarkerRepo markerRepo) {
        Hit hit = new Hit();
        hit.setType(PiType.ADDRESS);
        hit.setData(addressData);
        hit.setHitCategory(new AiAnonymized());
        hit.setText("");
        hit.setScore(1.0);

        Set<WordToken> addressWords = collectAddressWords(addressDto, markerRepo);

        // use the lowest index as starting index
        int wordIdx = startWordIdx;
        for (WordToken word : addressWords) {
            wordIdx = Math.min(wordIdx, word.getProfile().getIndex());
        }

        hit.setWoIIdx(wordIdx);
        if (ocrTextEntries.get(wordIdx) != null) {
            hit.setPageIdx(ocrTextEntries.get(wordIdx).getLineIndex());
            hit.setWordIdx(ocrTextEntries.get(wordIdx).getWordIndex());
        }

        // Rebuilds the visible address text from startIdx through endWordIdx. Between words it
        // appends the trailing separator, plus a line break when the next token is on a later
        // line; "12," followed by a word on the next line gives "12," and a newline. With no
        // separator content it appends a line break and, if there is no trailing separator at all,
        // the next token's leading separator.
        StringBuilder hitText = new StringBuilder();
        for (int idx = wordIdx; idx <= endWordIdx; idx++) {
            String word;
            if (ocrTextEntries.get(idx) != null) {
                word = ocrTextEntries.get(idx).getResolvedText();
                hitText.append(word);
                if (idx < endWordIdx) {
                    if (ocrTextEntries.get(idx).getTrailingSeparator() != null && ocrTextEntries.get(idx).getTrailingSeparator().getContent() != null) {
                        if (ocrTextEntries.get(idx).getNext() != null && ocrTextEntries.get(idx).getNext().getLineIndex() > ocrTextEntries.get(idx).getLineIndex()) {
                            hitText.append(ocrTextEntries.get(idx).getTrailingSeparator().getContent());
                            hitText.append(System.lineSeparator());
                        } else {
                            hitText.append(ocrTextEntries.get(idx).getTrailingSeparator().getContent());
                        }
                    } else {
                        hitText.append(System.lineSeparator());
                        if (ocrTextEntries.get(idx).getTrailingSeparator() == null) {
                            if (ocrTextEntries.get(idx).getNext() != null) {
                                if (ocrTextEntries.get(idx).getNext().getLeadingSeparator() != null) {
                                    hitText.append(ocrTextEntries.get(idx).getNext().getLeadingSeparator().getContent());
                                }
                            }
                        }
                    }
                }
            }
        }
        // A building number lying outside the word range would otherwise be missing from the text,
        // so it is appended after a space unless its text already appears as a substring.
        if (addressDto.getBuildingNumber()!=null && !hitText.toString().contains(addressDto.getBuildingNumber().getText())) {
            hitText.append(" ").append(addressDto.getBuildingNumber().getText());
        }
        hit.setText(hitText.toString());

        // Street, region and county are added even when null; the loop below skips nulls. Only
        // street-name, country-code and country words are checked against what is already listed,
        // so the other parts can produce repeated Text entries.
        List<WordToken> hitEntries = new ArrayList<>();
        hitEntries.add(addressDto.getStreet());
        if (addressDto.getCity() != null) {
            hitEntries.addAll(addressDto.getCity().getWords());
        }
        if (addressDto.getPostalCode() != null) {
            hitEntries.addAll(addressDto.getPostalCode().getWords());
        }
        hitEntries.add(addressDto.getRegion());
        hitEntries.add(addressDto.getCounty());
        if (addressDto.getBuildingNumber()!=null) {
            hitEntries.addAll(addressDto.getBuildingNumber().getWords());
        }
        if (addressDto.getCity2() != null) {
            hitEntries.addAll(addressDto.getCity2().getWords());
        }
        if (addressDto.getStreetName() != null) {
            for (WordToken w : addressDto.getStreetName().getWords()) {
                if(!hitEntries.contains(w)) {
                    hitEntries.add(w);
                }
            }
        }
        NGram[] candidates = new NGram[]{addressDto.getCountryCode(), addressDto.getCountry()};
        for (NGram nGram : candidates) {
            if (nGram != null) {
                for (WordToken w : nGram.getWords()) {
                    if (!hitEntries.contains(w)) {
                        hitEntries.add(w);
                    }
                }
            }
        }
        // The qualifier tokens found earlier are covered too, so they are anonymized along with
        // the address.
        hitEntries.addAll(addressWords);

        // Multi-word tokens contribute one Text, and optionally one entry, per part, the same way
        // addTexts does.
        for (WordToken w : hitEntries) {
            if (w != null) {
                if (w.getWordCount() >1) {
                    for (WordToken subWord : w.getParts()) {
                        if (Settings.INSTANCE.isExternalIds()) {
                            hit.getEntries().add(new OcrTextEntry(subWord.getSourceId(), subWord.getResolvedText()));
                        }
                        Text t = new Text(subWord.getResolvedText(), subWord.getLineIndex(), subWord.getWordIndex());
                        hit.getTextList().add(t);
                    }
                } else {
                    if (Settings.INSTANCE.isExternalIds()) {
                        hit.getEntries().add(new OcrTextEntry(w.getSourceId(), w.getResolvedText()));
                    }
                    Text t = new Text(w.getResolvedText(), w.getLineIndex(), w.getWordIndex());
                    hit.getTextList().add(t);
                }
            }
        }
        return hit;
    }

    /**
     * Because && binds tighter than ||, a person is skipped when the first first name exists and
     * starts lowercase, or when the last name exists and starts lowercase; "smith" as a last name
     * drops the whole person. Otherwise one hit is built from all name parts.
     */
    public static void addNameHits(List<PersonDto> listPersonDto, ScanResult scanResult, PiType piType) {
        for (PersonDto person : listPersonDto) {
            if (person.getFirstNames() != null && !person.getFirstNames().isEmpty() && person.getFirstNames().get(0) != null
                    && !Character.isUpperCase(person.getFirstNames().get(0).getText().charAt(0))
                    || person.getLastName() != null && !Character.isUpperCase(person.getLastName().getText().charAt(0)))
                continue;

            FullNameData fullNameData = new FullNameData();
            fullNameData.setFirstNames(person.getFirstNames() != null
                    ? person.getFirstNames().stream().map(WordToken::getResolvedText).toList()
                    : List.of());
            if (person.getLastName() != null) {
                fullNameData.setLastNames(List.of(person.getLastName().getResolvedText()));
            }
            // With a second last name the list becomes [lastName, lastName2], replacing the
            // single-name list set just above, so the first last name must also be present.
            if (person.getLastName2() != null) {
                fullNameData.setLastNames(List.of(person.getLastName().getResolvedText(),person.getLastName2().getResolvedText()));
            }

            Hit hit = new Hit();
            hit.setType(piType);
            hit.setData(fullNameData);
            if (NAME_TYPES.contains(piType)) {
                hit.setHitCategory(new Review(ReviewOrigin.AI_SUGGESTIONS));
                hit.setScore(MAX_AI_SCORE);
            } else {
                hit.setHitCategory(new AiAnonymized());
                hit.setScore(1.0);
            }
            hit.setText("");

            List<WordToken> nameWords = new ArrayList<>();
            // The sentinels 100_000 and 0 let the loop find the earliest and latest name token,
            // comparing by line index then word index; the earliest also becomes firstToken.
            int minPage = 100_000;
            int maxPage = 0;
            int minWord = 100_000;
            int maxWord = 0;
            WordToken firstToken = null;
            if (person.getLastName() != null) {
                nameWords.add(person.getLastName());
            }
            if (person.getLastName2() != null) {
                nameWords.add(person.getLastName2());
            }
            if (person.getFirstNames() != null) {
                nameWords.addAll(person.getFirstNames());
            }
            for (WordToken w : nameWords) {
                int pageIdx = w.getLineIndex();
                int wordIdx = w.getWordIndex();
                if (pageIdx < minPage || (pageIdx == minPage && wordIdx < minWord)) {
                    minPage = pageIdx;
                    minWord = wordIdx;
                    firstToken = w;
                }
                if (pageIdx > maxPage || (pageIdx == maxPage && wordIdx > maxWord)) {
                    maxPage = pageIdx;
                    maxWord = wordIdx;
                }
            }
            // With no name tokens, firstToken stays null and the hit keeps the empty text and
            // default indexes.
            if (firstToken !=null) {
                hit.setWoIIdx(firstToken.getProfile().getIndex());
                hit.setPageIdx(minPage);
                hit.setWordIdx(minWord);

                StringBuilder fullName = new StringBuilder();

                // Walks the token chain from the earliest name word until it reaches the latest
                // one's (line, word) position, joining words with the same separator rules as
                // addresses. Words lying between the name parts are included: names at (2,5) and
                // (2,7) give the text of tokens 5, 6 and 7.
                while ((firstToken != null && firstToken.getLineIndex() < maxPage) || (firstToken != null && firstToken.getLineIndex() == maxPage && firstToken.getWordIndex() < maxWord)) {
                    fullName.append(firstToken.getResolvedText());
                    if (firstToken.getTrailingSeparator() != null && firstToken.getTrailingSeparator().getContent() != null) {
                        if (firstToken.getNext() != null && firstToken.getNext().getLineIndex() > firstToken.getLineIndex()) {
                            fullName.append(firstToken.getTrailingSeparator().getContent());
                            fullName.append(System.lineSeparator());
                        } else {
                            fullName.append(firstToken.getTrailingSeparator().getContent());
                        }
                    } else {
                        fullName.append(System.lineSeparator());
                        if (firstToken.getTrailingSeparator() == null) {
                            if (firstToken.getNext() != null) {
                                if (firstToken.getNext().getLeadingSeparator() != null) {
                                    fullName.append(firstToken.getNext().getLeadingSeparator().getContent());
                                }
                            }
                        }
                    }
                    firstToken = firstToken.getNext();
                }

                // The loop stops before appending the last name token, so its text is added here.
                if (firstToken != null) {
                    fullName.append(firstToken.getResolvedText());
                }

                hit.setText(fullName.toString());
            }

            // Texts and positions come from each name word, last names first and then first names,
            // not from the words in between.
            for (WordToken w : nameWords) {
                addTexts(w, hit);
                hit.getPositions().addAll(w.getPositions());
            }

            scanResult.getSensitiveDataSearch().addHit(hit);
            scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
        }
    }

    public static void addOrganizationHits(List<OrganizationDto> organizationDtoList,
                                           ScanResult scanResult,
                                           ThresholdChecker thresholdChecker) {
        // Uses ConfidenceCalculator as the default scorer.
        addScoredOrganizationHits(organizationDtoList, scanResult, thresholdChecker, new ConfidenceCalculator());
    }

    /**
     * Each organization name must have at least one word, because the first is read with get(0).
     * Text joins resolved words with each word's trailing separator, or a space if there is none;
     * the display name joins display texts with single spaces. A score below 1.0 is kept only if
     * it exceeds the ORGANIZATION threshold and then goes to review; 1.0 or more skips the
     * threshold.
     */
    public static void addScoredOrganizationHits(List<OrganizationDto> organizationDtoList,
                                                  ScanResult scanResult,
                                                  ThresholdChecker thresholdChecker,
                                                  SpanScorer spanScorer) {
        for (OrganizationDto organizationDto : organizationDtoList) {
            List<WordToken> wordTokenList = organizationDto.getName();
            WordToken firstOrganizationWord = wordTokenList.get(0);

            StringBuilder fullOrganizationText = new StringBuilder();
            StringBuilder fullOrganizationName = new StringBuilder();

            for (int i = 0; i < wordTokenList.size(); i++) {
                WordToken token = wordTokenList.get(i);
                fullOrganizationText.append(token.getResolvedText());

                if (!fullOrganizationName.isEmpty()) {
                    fullOrganizationName.append(' ');
                }

                fullOrganizationName.append(token.getDisplayText());

                if (i < wordTokenList.size() - 1) {
                    if (token.getTrailingSeparator() != null && token.getTrailingSeparator().getContent() != null) {
                        fullOrganizationText.append(token.getTrailingSeparator().getContent());
                    } else {
                        fullOrganizationText.append(' ');
                    }
                }
            }

            double score = spanScorer.score(OrganizationSpan.of(organizationDto));
            boolean needsReview = score < 1.0;
            if (needsReview && !thresholdChecker.exceeds(PiType.ORGANIZATION, score)) {
                continue;
            }

            // createHit already adds texts and positions for the first word, so only the remaining
            // words are added below.
            Hit hit = createHit(firstOrganizationWord, fullOrganizationName.toString(), fullOrganizationText.toString(), PiType.ORGANIZATION);
            hit.setScore(score);
            if (needsReview) {
                hit.setHitCategory(new Review(ReviewOrigin.AI_SUGGESTIONS));
            }

            for (WordToken w : wordTokenList.subList(1, wordTokenList.size())) {
                addTexts(w, hit);
                hit.getPositions().addAll(w.getPositions());
            }

            scanResult.getSensitiveDataSearch().addHit(hit);
            scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
        }
    }

    /**
     * Each address DTO becomes one hit, whose texts go into the search before the hit itself.
     * Entries and positions are then added from the DTO's words and from every word of its
     * sequences. A word in both gets its positions added twice.
     */
    public static void addAddressHits(List<AddressDto> addressDtoList, ScanResult scanResult, List<WordToken> ocrTextEntries, WordDictionary wordDictionary) {
        for (AddressDto addressDto : addressDtoList) {
            AddressData addressData = buildAddressData(addressDto);

            Hit hit = buildAddressHit(addressData, ocrTextEntries, addressDto.getMinPosition(), addressDto.getMaxPosition(), addressDto, wordDictionary.getMarkers());

            scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList());
            scanResult.getSensitiveDataSearch().addHit(hit);

            for (WordToken w : addressDto.getWords()) {
                if (w != null) {
                    if (w.getWordCount() >1) {
                        for (WordToken subWord : w.getParts()) {
                            if (Settings.INSTANCE.isExternalIds()) {
                                hit.getEntries().add(new OcrTextEntry(subWord.getSourceId(), subWord.getResolvedText()));
                            }
                        }
                    } else {
                        if (Settings.INSTANCE.isExternalIds()) {
                            hit.getEntries().add(new OcrTextEntry(w.getSourceId(), w.getResolvedText()));
                        }
                    }

                    hit.getPositions().addAll(w.getPositions());
                }
            }

            for (NGram nGram : addressDto.getSequences()) {
                if (nGram != null) {
                    for (WordToken w : nGram.getWords()) {
                        if (w != null) {
                            if (w.getWordCount() > 1) {
                                for (WordToken subWord : w.getParts()) {
                                    if (Settings.INSTANCE.isExternalIds()) {
                                        hit.getEntries().add(new OcrTextEntry(subWord.getSourceId(), subWord.getResolvedText()));
                                    }
                                }
                            } else {
                                if (Settings.INSTANCE.isExternalIds()) {
                                    hit.getEntries().add(new OcrTextEntry(w.getSourceId(), w.getResolvedText()));
                                }
                            }

                            hit.getPositions().addAll(w.getPositions());
                        }
                    }
                }
            }
        }
    }

    /**
     * Missing parts become empty strings. For the country it tries the country n-gram, then the
     * country code, and finally falls back to the region's text.
     */
    private static AddressData buildAddressData(AddressDto addressDto) {
        AddressData addressData = new AddressData();
        addressData.setCity(joinAddressParts(addressDto.getCity()));
        addressData.setStreet(addressDto.getStreet() != null ? addressDto.getStreet().getResolvedText() : "");
        addressData.setCode(joinWords(addressDto.getPostalCode()));
        if (addressDto.getCountry() != null) {
            addressData.setCountry(joinAddressParts(addressDto.getCountry()));
        }else if(addressDto.getCountryCode() != null){
            addressData.setCountry(joinAddressParts(addressDto.getCountryCode()));
        }else{
            addressData.setCountry(addressDto.getRegion() != null ? addressDto.getRegion().getResolvedText() : "");
        }
        addressData.setMunicipality(joinAddressParts(addressDto.getCity2()));
        addressData.setRegion(addressDto.getRegion() != null ? addressDto.getRegion().getResolvedText() : "");

        BuildingAndApartment buildingAndApartment = splitBuildingApartment(addressDto.getBuildingNumber());
        addressData.setBuilding(buildingAndApartment.building());
        addressData.setApartment(buildingAndApartment.apartment());
        return addressData;
    }

    /**
     * Joins resolved texts with single spaces and ignores the tokens' own separators; a null
     * n-gram gives "".
     */
    private static String joinWords(NGram nGram) {
        if (nGram == null) {
            return "";
        }
        StringJoiner joiner = new StringJoiner(" ");
        for (WordToken word : nGram.getWords()) {
            joiner.add(word.getResolvedText());
        }
        return joiner.toString();
    }

    /**
     * Between words it keeps the previous word's trailing separator if that contains a hyphen,
     * otherwise a single space. It then joins hyphen line breaks and collapses whitespace, so
     * "Alpha" with trailing "-\n" before "Beta" becomes "Alpha-Beta". Null words are skipped.
     */
    private static String joinAddressParts(NGram nGram) {
        if (nGram == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        WordToken previous = null;
        for (WordToken word : nGram.getWords()) {
            if (word == null) {
                continue;
            }
            if (previous != null) {
                Separator separator = previous.getTrailingSeparator();
                text.append(containsSeparator(separator, "-") ? separator.getContent() : " ");
            }
            text.append(word.getResolvedText());
            previous = word;
        }
        String joined = HYPHEN_BREAK.matcher(text).replaceAll("-");
        return WHITESPACE.matcher(joined).replaceAll(" ");
    }

    /**
     * Only words containing a digit count. The first is parsed as building[/apartment]. A later
     * numbered word after an apartment prefix word becomes the apartment, with the first value's
     * whole form kept as the building: "12/3 m. 5" gives building "12/3", apartment "5". Otherwise
     * a word joined by a slash fills the apartment if it is still empty.
     */
    private static BuildingAndApartment splitBuildingApartment(NGram nGram) {
        List<WordToken> numberedWords = filterNumberedWords(nGram);
        if (numberedWords.isEmpty()) {
            return BuildingAndApartment.EMPTY;
        }
        BuildingAndApartment result = BuildingAndApartment.parse(numberedWords.get(0).getResolvedText());
        for (WordToken word : numberedWords.subList(1, numberedWords.size())) {
            if (hasApartmentPrefix(word)) {
                return new BuildingAndApartment(result.format(), word.getResolvedText());
            }
            if (result.apartment().isEmpty() && hasSlashSeparator(word)) {
                result = new BuildingAndApartment(result.building(), word.getResolvedText());
            }
        }
        return result;
    }

    /**
     * A null n-gram and words without digits are dropped, so "m." and "lok." never appear here.
     */
    private static List<WordToken> filterNumberedWords(NGram nGram) {
        if (nGram == null) {
            return List.of();
        }
        return nGram.getWords().stream()
                .filter(word -> word != null && word.getResolvedText().chars().anyMatch(Character::isDigit))
                .toList();
    }

    /**
     * Looks at the token just before the number in the document chain, not within the n-gram.
     */
    private static boolean hasApartmentPrefix(WordToken word) {
        WordToken previous = word.getPrevious();
        return previous != null && APARTMENT_PREFIXES.contains(normalizePrefix(previous));
    }

    /**
     * Uses the raw text, lowercased with Locale.ROOT and with every dot removed.
     */
    private static String normalizePrefix(WordToken word) {
        return word.getText().toLowerCase(Locale.ROOT).replace(".", "");
    }

    /**
     * A slash counts on either side: this word's leading separator or the previous word's trailing
     * one.
     */
    private static boolean hasSlashSeparator(WordToken word) {
        WordToken previous = word.getPrevious();
        return containsSeparator(word.getLeadingSeparator(), "/")
                || (previous != null && containsSeparator(previous.getTrailingSeparator(), "/"));
    }

    /**
     * False for a null separator or null content, so callers need no checks of their own.
     */
    private static boolean containsSeparator(Separator separator, String marker) {
        return separator != null && separator.getContent() != null && separator.getContent().contains(marker);
    }

    /**
     * Building and apartment pair for address data. EMPTY is the all-blank result for numbers that
     * are absent.
     */
    private record BuildingAndApartment(String building, String apartment) {

        static final BuildingAndApartment EMPTY = new BuildingAndApartment("", "");

        /**
         * Splits on "/" and trims the first two parts: "12/3" gives ("12","3"), "12/" gives
         * ("12",""), "/3" gives ("","3"), and "1/2/3" gives ("1","2") with the rest ignored.
         */
        static BuildingAndApartment parse(String value) {
            if (!value.contains("/")) {
                return new BuildingAndApartment(value, "");
            }
            String[] values = value.split("/");
            return new BuildingAndApartment(values[0].trim(), values.length > 1 ? values[1].trim() : "");
        }

        /**
         * Puts the value back together as building/apartment, or the building alone when there is
         * no apartment.
         */
        String format() {
            return apartment.isEmpty() ? building : building + "/" + apartment;
        }
    }

    /**
     * The cleaner first loads all existing hits, then searches the tokens for more. Extra hits are
     * appended straight to the hit list rather than through addHit, and their texts are added to
     * the search.
     */
    private static void addCleanedHits(List<WordToken> ocrTextEntries, ScanResult scanResult, Locale locale) {
        VictorTheCleaner cleaner = new VictorTheCleaner(locale);

        cleaner.loadHits(scanResult.getSensitiveDataSearch().getHits());

        List<Hit> extraHits = cleaner.findHits(ocrTextEntries);

        if (!extraHits.isEmpty()) {
            log.debug("Extra hits identified: {}", extraHits.size());
            scanResult.getSensitiveDataSearch().getHits().addAll(extraHits);
            extraHits.forEach( hit -> scanResult.getSensitiveDataSearch().getTexts().addAll(hit.getTextList()));
            extraHits.forEach( hit -> hit.getEntries().forEach( word-> log.debug("Extra Word: " + word.getText())));
        }
    }
}
