/*
 * Finds address fragments in a tokenized document and returns them as AddressDto objects, through
 * three public entry points that return an empty list when their switch is off or when the tokens,
 * dictionary or markers are missing. findLabelledAddresses reads forward from an address marker
 * and a nearby street marker on the same line, then adds results built from runs of address lines.
 * findRunAddresses and findRegionCodeAddresses produce city-only results tied to a header line
 * whose labelled value ends in a parenthesised region code. Lines are detected by isNewSegment and
 * grouped by splitIntoRuns, and each field is classified by MarkerRepo markers, token categories
 * and the name and house-number checks. All state is static and fixed when the class loads.
 */
package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.MarkerRepo;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.AddressDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AddressExtractor2 {

    /**
     * Feature switches are read from system properties once, at class load. An unset property
     * yields true, and any value other than "true" (case ignored) yields false. This switch gates
     * both findLabelledAddresses and findRunAddresses.
     */
    static final boolean labelledSpanEnabled = Boolean.parseBoolean(System.getProperty("torlavio.address.labelledSpan", "true"));
    /**
     * How many tokens after an address marker findStreetNeighbor inspects for a street marker.
     */
    private static final int labelSearchRange = 3;
    /**
     * Upper bound on the words collected after the street marker in buildAddressAt, a country
     * phrase included.
     */
    private static final int spanLimit = 8;

    /**
     * When false, buildAddressAt gets no country words, so a country phrase never ends its span
     * early.
     */
    private static final boolean countryEndsSpanEnabled = Boolean.parseBoolean(System.getProperty("torlavio.address.countryEndsSpan", "true"));
    /**
     * Caps both a region-code chain and a matched country phrase at eight tokens.
     */
    private static final int maxAddressTokens = 8;
    /**
     * Fewest consecutive address lines that extractAddressRuns needs before it tries a non-strict
     * address.
     */
    private static final int minRunLength = 2;
    /**
     * regionCodeFieldEnabled gates findRegionCodeAddresses, while regionCodeRunEnabled gates the
     * region-code path in extractAddressRuns and all of findRunAddresses.
     */
    static final boolean regionCodeFieldEnabled = Boolean.parseBoolean(System.getProperty("torlavio.address.regionCodeField", "true"));
    static final boolean regionCodeRunEnabled = Boolean.parseBoolean(System.getProperty("torlavio.address.regionCodeRun", "true"));

    /**
     * Reach of the colon searches: collectRegionCodeChain checks three tokens after the qualifier,
     * and findColonIndex checks from fromIndex up to fromIndex plus three.
     */
    private static final int lookaheadLimit = 3;
    /**
     * Two capital letters, then one to three capitals or digits. String.matches needs the whole
     * text to fit, so "AB1" and "AB123" match but a six-character code does not.
     */
    private static final String regionCodePattern = "[A-Z]{2}[0-9A-Z]{1,3}";

    /**
     * Each non-street address marker that has a street marker within three tokens on the same line
     * yields one span. A span lacking either a street word or a house number is dropped, and the
     * extractAddressRuns results are appended afterwards.
     */
    public static List<AddressDto> findLabelledAddresses(final List<WordToken> tokens, final WordDictionary wordDictionary) {
        final List<AddressDto> addresses = new ArrayList<>();

        if (!labelledSpanEnabled || tokens == null || wordDictionary == null || wordDictionary.getMarkers() == null) {
            return addresses;
        }

        final MarkerRepo markers = wordDictionary.getMarkers();

        // Nothing deduplicates here: two markers that precede the same street token each build an
        // address from it.
        for (WordToken token : tokens) {
            if (!isAddressToken(token, markers)) {
                continue;
            }

            final WordToken streetToken = findStreetNeighbor(token, markers);
            if (streetToken == null) {
                continue;
            }

            final AddressDto address = buildAddressAt(streetToken, markers, wordDictionary);
            if (address != null) {
                addresses.add(address);
            }
        }

        // Run-based results come after the marker-based ones, and the two groups are not compared.
        addresses.addAll(extractAddressRuns(tokens, markers));

        return addresses;
    }

    /**
     * Walks the line runs in blocks of consecutive runs that start with address markers. Each
     * block is first tried as a strict region-code address. Failing that, a block of at least two
     * runs becomes a non-strict address, which takes its postal code from the line after the
     * block.
     */
    private static List<AddressDto> extractAddressRuns(final List<WordToken> tokens, final MarkerRepo markers) {
        final List<AddressDto> addresses = new ArrayList<>();
        final List<List<WordToken>> runs = splitIntoRuns(tokens);

        int i = 0;
        while (i < runs.size()) {
            final List<List<WordToken>> leadingRuns = collectLeadingAddressRuns(runs, i, markers);
            final int firstIndex = i;
            final int nextIndex = i + leadingRuns.size();

            final AddressDto fromRegionCode = regionCodeRunEnabled
                    ? buildAddressFromRun(leadingRuns, runs, nextIndex, markers)
                    : null;
            if (fromRegionCode != null) {
                addresses.add(fromRegionCode);
                // A region-code hit consumes the block, so its runs are not reused for a
                // non-strict address.
                i = nextIndex;
                continue;
            }

            if (leadingRuns.size() >= minRunLength) {
                // Only the first postal-code token of the next line is taken. There is none when
                // the block reaches the last run.
                final WordToken postal = nextIndex < runs.size()
                        ? findPostalCodeToken(runs.get(nextIndex))
                        : null;
                final AddressDto address = buildAddressDto(leadingRuns, postal, markers, false);
                if (address != null) {
                    addresses.add(address);
                }
            }

            // Advances past the whole block, or by one when the block is empty. From i = 2 with
            // three leading runs, nextIndex is 5 and i becomes max(2, 4) + 1 = 5. With no leading
            // runs, nextIndex is 2 and i becomes 3.
            i = Math.max(firstIndex, nextIndex - 1) + 1;
        }

        return addresses;
    }

    /**
     * Returns a subList view of runs, starting at startIndex and covering each following run that
     * opens with address-marked tokens and also holds some other token. The view is empty when the
     * run at startIndex does not qualify. Because it is a view, runs must not be structurally
     * changed while it is in use.
     */
    private static List<List<WordToken>> collectLeadingAddressRuns(final List<List<WordToken>> runs, final int startIndex, final MarkerRepo markers) {
        int i = startIndex;
        while (i < runs.size() && countLeadingAddressTokens(runs.get(i), markers) > 0) {
            i++;
        }
        return runs.subList(startIndex, i);
    }

    /**
     * Strict variant: builds an address from the runs chosen by selectAddressRuns. It then appends
     * the categorised words of any numbered tail to the city, rebuilding the city NGram from the
     * old words plus these. Returns null when there is no selection or when buildAddressDto finds
     * no usable field.
     */
    private static AddressDto buildAddressFromRun(final List<List<WordToken>> leadingRuns,
                                                  final List<List<WordToken>> runs,
                                                  final int nextIndex,
                                                  final MarkerRepo markers) {
        final AddressRuns selected = selectAddressRuns(leadingRuns, runs, nextIndex, markers);
        if (selected == null) {
            return null;
        }

        final List<WordToken> trailing = selected.rest();
        final AddressDto address = buildAddressDto(selected.runs(), null, markers, true);
        if (address == null) {
            return null;
        }

        final List<WordToken> extraCity = new ArrayList<>();
        for (WordToken word : trailing) {
            // Words with no category are left out of the city.
            if (!word.getProfile().isNoCategory()) {
                extraCity.add(word);
            }
        }

        if (!extraCity.isEmpty()) {
            final List<WordToken> cityWords = new ArrayList<>();
            if (address.getCity() != null) {
                cityWords.addAll(address.getCity().getWords());
            }
            cityWords.addAll(extraCity);
            address.setCity(new NGram(cityWords));
            address.markAll();
        }

        return address;
    }

    /**
     * Pairs the chosen address runs with the tail words that are added to the city.
     */
    private record AddressRuns(List<List<WordToken>> runs, List<WordToken> rest) {
    }

    /**
     * Picks the runs for a region-code address; a header line must follow, meaning a qualifier
     * whose labelled value ends in a region code. If the block's own last run is such a header,
     * the runs before it are used with no tail. Otherwise the header must appear after
     * skipAddressRuns, optionally preceded by one non-header run whose colon value holds a digit.
     * Any other run in that place yields null.
     */
    private static AddressRuns selectAddressRuns(final List<List<WordToken>> leadingRuns,
                                                 final List<List<WordToken>> runs,
                                                 final int nextIndex,
                                                 final MarkerRepo markers) {
        if (leadingRuns.isEmpty()) {
            return null;
        }

        // Example: runs [street line, city line, header line] give the first two runs and an empty
        // tail, while a block that is only a header line gives null.
        if (startsWithAddressHeader(leadingRuns.get(leadingRuns.size() - 1), markers)) {
            final List<List<WordToken>> headRuns = leadingRuns.subList(0, leadingRuns.size() - 1);
            return headRuns.isEmpty() ? null : new AddressRuns(headRuns, List.of());
        }

        List<WordToken> trailing = List.of();
        // skipAddressRuns moves forward while each run and the next meet the boundary rule, and it
        // stops on the last run of that chain.
        int skipIndex = skipAddressRuns(runs, nextIndex);

        if (skipIndex < runs.size() && !startsWithAddressHeader(runs.get(skipIndex), markers)) {
            trailing = findNumberedTail(runs.get(skipIndex));
            if (trailing == null) {
                return null;
            }
            skipIndex = skipAddressRuns(runs, skipIndex + 1);
        }

        if (skipIndex < runs.size() && startsWithAddressHeader(runs.get(skipIndex), markers)) {
            return leadingRuns.isEmpty() ? null : new AddressRuns(leadingRuns, trailing);
        }

        return null;
    }

    /**
     * Builds one city-only address per run chosen by selectAddressRuns. The city is made from the
     * words that trimAddressPrefix leaves before a street marker, keeping only words with a
     * category. It uses the same block walk and advance as extractAddressRuns but never calls
     * buildAddressDto.
     */
    public static List<AddressDto> findRunAddresses(final List<WordToken> tokens, final WordDictionary wordDictionary) {
        final List<AddressDto> addresses = new ArrayList<>();

        if (!labelledSpanEnabled || !regionCodeRunEnabled || tokens == null || wordDictionary == null || wordDictionary.getMarkers() == null) {
            return addresses;
        }

        final MarkerRepo markers = wordDictionary.getMarkers();
        final List<List<WordToken>> runs = splitIntoRuns(tokens);

        int i = 0;
        while (i < runs.size()) {
            final List<List<WordToken>> leadingRuns = collectLeadingAddressRuns(runs, i, markers);
            final int firstIndex = i;
            final int nextIndex = i + leadingRuns.size();
            final AddressRuns runPlan = selectAddressRuns(leadingRuns, runs, nextIndex, markers);

            if (runPlan != null) {
                for (List<WordToken> run : runPlan.runs()) {
                    final List<WordToken> cityWords = trimAddressPrefix(run, markers).stream()
                            .filter(word -> !word.getProfile().isNoCategory())
                            .toList();
                    if (!cityWords.isEmpty()) {
                        final AddressDto dto = new AddressDto();
                        dto.setCity(new NGram(new ArrayList<>(cityWords)));
                        dto.markAll();
                        addresses.add(dto);
                    }
                }
            }

            i = Math.max(firstIndex, nextIndex - 1) + 1;
        }

        return addresses;
    }

    /**
     * Returns the value words between a run's header and its first street marker, or an empty list
     * otherwise. The list is empty when the run has no leading markers, starts with a street or
     * building marker, has its street marker first or not at all, or has no uncategorised word
     * from the street marker on.
     */
    private static List<WordToken> trimAddressPrefix(final List<WordToken> run, final MarkerRepo markers) {
        int leadingAddressTokens = countLeadingAddressTokens(run, markers);
        if (leadingAddressTokens == 0 || !isNotStreetOrBuilding(run.get(0).getProfile().getWord(), markers)) {
            return List.of();
        }

        final int splitIndex = adjustSplitIndex(run, leadingAddressTokens);
        final List<WordToken> afterHeader = run.subList(splitIndex, run.size());
        final List<WordToken> afterStreet = skipToStreet(afterHeader, markers);
        if (afterStreet.size() == afterHeader.size() || afterStreet.stream().noneMatch(word -> word.getProfile().isNoCategory())) {
            return List.of();
        }

        // Example: an afterHeader of five words with a street marker at index 2 gives an
        // afterStreet of three words, so the first two words are returned.
        return afterHeader.subList(0, afterHeader.size() - afterStreet.size());
    }

    /**
     * Moves the split to a colon found near the last leading marker. With two leading markers the
     * search covers indices 1 to 4, so a token at index 3 with a colon in its leading separator
     * makes 3 the split. Without a colon, the split stays at 2.
     */
    private static int adjustSplitIndex(final List<WordToken> run, final int leadingAddressTokens) {
        final int colonIndex = findColonIndex(run, leadingAddressTokens - 1);
        return colonIndex > 0 ? colonIndex : leadingAddressTokens;
    }

    /**
     * Returns the index of the last run in a chain where each run and its successor form a
     * boundary. It returns startIndex unchanged when the first pair does not form one, or when
     * startIndex is the last run or beyond it.
     */
    private static int skipAddressRuns(final List<List<WordToken>> runs, final int startIndex) {
        int i = startIndex;
        while (i + 1 < runs.size() && isRunBoundary(runs.get(i), runs.get(i + 1))) {
            i++;
        }
        return i;
    }

    /**
     * Two runs count as joined only when they have different line indexes, the first run has no
     * colon on its tokens 1 to 3, and a line break appears in the separator between them. A run
     * holding a labelled value therefore stops the chain.
     */
    private static boolean isRunBoundary(final List<WordToken> run, final List<WordToken> next) {
        final WordToken last = run.get(run.size() - 1);
        final WordToken first = next.get(0);
        if (first.getLineIndex() == last.getLineIndex() || findColonIndex(run, 0) > 0) {
            return false;
        }
        final Separator leading = first.getLeadingSeparator();
        final Separator trailing = last.getTrailingSeparator();
        return leading != null && leading.hasLineBreak() || trailing != null && trailing.hasLineBreak();
    }

    /**
     * A header run opens with an address qualifier whose labelled value, on the same line, ends in
     * a region code.
     */
    private static boolean startsWithAddressHeader(final List<WordToken> run, final MarkerRepo markers) {
        final WordToken token = run.get(0);
        return isAddressQualifier(token, markers) && collectRegionCodeChain(token) != null;
    }

    /**
     * Returns the run's words from a colon found at index 1 to 3 onward, provided one of them
     * contains a digit. Otherwise it returns null, which makes selectAddressRuns give up.
     */
    private static List<WordToken> findNumberedTail(final List<WordToken> run) {
        final int colonIndex = findColonIndex(run, 0);
        if (colonIndex > 0 && colonIndex < run.size()) {
            final List<WordToken> tail = run.subList(colonIndex, run.size());
            for (WordToken word : tail) {
                if (word.getText() != null && word.getText().chars().anyMatch(Character::isDigit)) {
                    return tail;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first index, from max(fromIndex, 1) to fromIndex + 3, whose leading separator
     * contains a colon, or -1 if there is none. Index 0 is skipped because its leading separator
     * lies before the run. For example, fromIndex 0 checks indices 1 to 3.
     */
    private static int findColonIndex(final List<WordToken> run, final int fromIndex) {
        for (int i = Math.max(fromIndex, 1); i < run.size() && i <= fromIndex + lookaheadLimit; i++) {
            if (hasSeparator(run.get(i).getLeadingSeparator(), ':')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a city-only address for each address qualifier whose labelled value ends in a region
     * code. A country value on the following line is added when present, and every categorised
     * word of the chain and the country becomes the city.
     */
    public static List<AddressDto> findRegionCodeAddresses(final List<WordToken> tokens, final WordDictionary wordDictionary) {
        final List<AddressDto> addresses = new ArrayList<>();

        if (!regionCodeFieldEnabled || tokens == null || wordDictionary == null || wordDictionary.getMarkers() == null) {
            return addresses;
        }

        final MarkerRepo markers = wordDictionary.getMarkers();
        final Set<String> countryWords = getCountryWords(wordDictionary);

        for (WordToken token : tokens) {
            if (!isAddressQualifier(token, markers)) {
                continue;
            }

            final List<WordToken> chain = collectRegionCodeChain(token);
            if (chain == null) {
                continue;
            }

            // The last chain element is the region code, so the country lookup starts on the token
            // after it.
            final List<WordToken> trailingCountry = collectCountryTail(chain.get(chain.size() - 1), countryWords);

            final List<WordToken> fields = new ArrayList<>(chain);
            fields.addAll(trailingCountry);

            final List<WordToken> cityWords = new ArrayList<>();
            for (WordToken word : fields) {
                if (!word.getProfile().isNoCategory()) {
                    cityWords.add(word);
                }
            }
            // A chain made only of uncategorised words gives no address.
            if (cityWords.isEmpty()) {
                continue;
            }

            final AddressDto address = new AddressDto();
            address.setCity(new NGram(cityWords));
            address.markAll();

            addresses.add(address);
        }

        return addresses;
    }

    // A country label on the next line, e.g. "Country: ...", following the region code.
    private static List<WordToken> collectCountryTail(final WordToken regionToken, final Set<String> countryWords) {
        // The token after the region code must open a new line and acts as the label. The token
        // after the label must stay on that line and carry a colon. The phrase is matched with no
        // excluded names and must reach the end of the line, or nothing is returned. Only the
        // phrase is returned, not the label.
        final WordToken tail = regionToken.getNext();
        if (countryWords.isEmpty() || tail == null || !isNewSegment(tail)) {
            return List.of();
        }

        final WordToken head = tail.getNext();
        if (head == null || isNewSegment(head) || !hasSeparator(head.getLeadingSeparator(), ':')) {
            return List.of();
        }

        final int length = matchCountryPhrase(head, countryWords, Set.of(), maxAddressTokens);
        if (length == 0) {
            return List.of();
        }

        final List<WordToken> country = new ArrayList<>();
        WordToken current = head;
        for (int i = 0; i < length; i++) {
            country.add(current);
            current = current.getNext();
        }

        if (current != null && !isNewSegment(current)) {
            return List.of();
        }

        return country;
    }

    /**
     * Returns the dictionary's country words, or an empty set when the dictionary, its important
     * words or that entry is missing. Unlike getCountryWordsIfEnabled, it ignores the
     * countryEndsSpan switch.
     */
    static Set<String> getCountryWords(final WordDictionary wordDictionary) {
        if (wordDictionary == null || wordDictionary.getImportantWords() == null) {
            return Set.of();
        }
        final Set<String> words = wordDictionary.getImportantWords().get(ImportantWords.WORDS_OF_COUNTRY);
        return words == null ? Set.of() : words;
    }

    /**
     * Every marker test uses the token profile's word, not the raw token text.
     */
    private static boolean isAddressQualifier(final WordToken token, final MarkerRepo markers) {
        return markers.isMarker(MarkerType.ADDRESS_QUALIFIER, token.getProfile().getWord());
    }

    // Collects the words from the labelled value (after ':') up to a "(XX1)" region code on the same line.
    private static List<WordToken> collectRegionCodeChain(final WordToken qualifier) {
        // Works in two stages. First, up to three tokens after the qualifier are searched for one
        // whose leading separator has a colon; reaching a new line or the end first gives null.
        // Then, starting from that token, which must pass the name check, up to eight same-line
        // tokens are gathered until one is a region code. For example, ": Alpha Beta (AB1)" gives
        // [Alpha, Beta, AB1] if Alpha is a name word. A chain holding only the code is rejected.
        WordToken start = null;
        WordToken token = qualifier.getNext();

        // The counter ends the search after three tokens, even if a colon comes later.
        for (int i = 0; i < lookaheadLimit; i++, token = token != null ? token.getNext() : null) {
            if (token == null || isNewSegment(token)) {
                return null;
            }
            if (hasSeparator(token.getLeadingSeparator(), ':')) {
                start = token;
                break;
            }
        }

        if (start == null || !NameChecks.isNameWord(start.getText())) {
            return null;
        }

        final List<WordToken> chain = new ArrayList<>();
        int i = 0;
        // Running out of tokens, or finding no region code within eight tokens, gives null.
        for (WordToken token2 = start; i < maxAddressTokens && token2 != null; i++, token2 = token2.getNext()) {
            if (i > 0 && isNewSegment(token2)) {
                return null;
            }
            chain.add(token2);
            if (isRegionCode(token2)) {
                return chain.size() > 1 ? chain : null;
            }
        }

        return null;
    }

    /**
     * The whole text must fit the pattern and be wrapped by separators holding '(' before and ')'
     * after, as in "(AB12)".
     */
    private static boolean isRegionCode(final WordToken token) {
        return token.getText() != null
                && token.getText().matches(regionCodePattern)
                && hasSeparator(token.getLeadingSeparator(), '(')
                && hasSeparator(token.getTrailingSeparator(), ')');
    }

    /**
     * The character may appear anywhere in the separator content, so " : " and ":" both count.
     */
    private static boolean hasSeparator(final Separator separator, final char sign) {
        return separator != null && separator.getContent() != null && separator.getContent().indexOf(sign) >= 0;
    }

    /**
     * Address markers that are also street markers are excluded, as are uncategorised tokens.
     */
    private static boolean isAddressToken(final WordToken token, final MarkerRepo markers) {
        if (token == null || token.getProfile().isNoCategory()) {
            return false;
        }

        final String key = token.getProfile().getWord();
        return markers.isMarker(MarkerType.ADDRESS, key) && !markers.isMarker(MarkerType.ADDRESS_STREET, key);
    }

    /**
     * Returns the first categorised street-marker token among the next three tokens, or null when
     * a new line starts before one is found.
     */
    private static WordToken findStreetNeighbor(final WordToken token, final MarkerRepo markers) {
        WordToken next = token.getNext();

        for (int i = 0; i < labelSearchRange && next != null; i++, next = next.getNext()) {
            if (isNewSegment(next)) {
                return null;
            }

            if (!next.getProfile().isNoCategory() && markers.isMarker(MarkerType.ADDRESS_STREET, next.getProfile().getWord())) {
                return next;
            }
        }

        return null;
    }

    /**
     * Reads a span after the street token. The first house-number match becomes the building
     * number, the first name word becomes the street, and later name words form the city. Returns
     * null without both a house number and a name word. For example, "Oak 12 Springfield" gives
     * street Oak, number 12 and city Springfield, if those words pass the checks.
     */
    private static AddressDto buildAddressAt(final WordToken streetToken, final MarkerRepo markers, final WordDictionary wordDictionary) {
        final Set<String> countryWords = getCountryWordsIfEnabled(wordDictionary);
        final Set<String> countryNames = getCountryNamesByLanguage(wordDictionary);
        final List<WordToken> spanWords = new ArrayList<>();
        WordToken token = streetToken.getNext();

        // The span ends at a line or sentence break, or right after a country phrase.
        for (int i = 0; i < spanLimit && token != null && !isNewSegment(token) && !isSentenceBreak(token, markers) && !token.getProfile().isNoCategory();) {
            // The phrase is capped at spanLimit - i words, so the span never exceeds eight words.
            final int countryLength = matchCountryPhrase(token, countryWords, countryNames, spanLimit - i);
            if (countryLength > 0) {
                // The whole country phrase joins the span and ends it, without the sentence-break
                // test of the loop condition.
                for (int x = 0; x < countryLength; x++) {
                    spanWords.add(token);
                    token = token.getNext();
                }
                break;
            }

            spanWords.add(token);
            token = token.getNext();
            i++;
        }

        WordToken houseNumberToken = null;
        WordToken cityToken = null;
        final List<WordToken> cityExtraTokens = new ArrayList<>();

        for (WordToken word : spanWords) {
            final String text = word.getText();
            // Only the first house-number match is taken; every other token goes to the name
            // check.
            if (houseNumberToken == null && HouseNumberPattern.matchesHouseNumber(text)) {
                houseNumberToken = word;
            } else if (NameChecks.isNameWord(text)) {
                if (cityToken == null) {
                    cityToken = word;
                } else {
                    cityExtraTokens.add(word);
                }
            }
        }

        if (cityToken == null || houseNumberToken == null) {
            return null;
        }

        final AddressDto address = new AddressDto();
        // The first name word is stored as the street, and no street name NGram is set here.
        address.setStreet(cityToken);
        address.setBuildingNumber(new NGram(houseNumberToken, 1));
        if (!cityExtraTokens.isEmpty()) {
            address.setCity(new NGram(cityExtraTokens));
        }
        address.markAll();
        return address;
    }

    // Groups the tokens into runs separated by line breaks.
    private static List<List<WordToken>> splitIntoRuns(final List<WordToken> tokens) {
        // Every run is non-empty, which callers rely on when they read the first or last token of
        // a run. An empty token list gives no runs.
        final List<List<WordToken>> runs = new ArrayList<>();
        List<WordToken> current = new ArrayList<>();

        for (WordToken token : tokens) {
            // The emptiness check keeps the first token from closing an empty run.
            if (!current.isEmpty() && isNewSegment(token)) {
                runs.add(current);
                current = new ArrayList<>();
            }
            current.add(token);
        }

        if (!current.isEmpty()) {
            runs.add(current);
        }

        return runs;
    }

    // Number of leading address markers, or 0 when there are none or the run has nothing else.
    private static int countLeadingAddressTokens(final List<WordToken> run, final MarkerRepo markers) {
        // Example: markers M1 and M2 followed by a value give 2, while a run made only of markers
        // gives 0. Such a run neither counts as a leading run nor yields a split index.
        int count = 0;
        while (count < run.size() && isAddressMarked(run.get(count), markers)) {
            count++;
        }
        return count > 0 && count < run.size() ? count : 0;
    }

    /**
     * Any of the four address marker types counts.
     */
    private static boolean isAddressMarked(final WordToken token, final MarkerRepo markers) {
        final String key = token.getProfile().getWord();
        return markers.isMarker(MarkerType.ADDRESS, key)
                || markers.isMarker(MarkerType.ADDRESS_STREET, key)
                || markers.isMarker(MarkerType.ADDRESS_BUILDING, key)
                || markers.isMarker(MarkerType.ADDRESS_QUALIFIER, key);
    }

    /**
     * Returns the first categorised token whose profile has the POSTAL_CODE category, or null.
     */
    private static WordToken findPostalCodeToken(final List<WordToken> run) {
        for (WordToken token : run) {
            if (!token.getProfile().isNoCategory() && token.getProfile().hasCategory(WordCategory.POSTAL_CODE)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Assembles an AddressDto from line runs, where the first token of each run (the header)
     * decides how that run's values are read. Street headers give street name words and a house
     * number, and building headers give only a house number. Other headers give city name words,
     * and in strict mode also a house number and leftover city words. Strict mode splits at a
     * nearby colon and, for headers that are neither street nor building, moves on to a street
     * marker.
     */
    private static AddressDto buildAddressDto(final List<List<WordToken>> runs, final WordToken postal, final MarkerRepo markers, final boolean strict) {
        final List<WordToken> streetNameWords = new ArrayList<>();
        WordToken houseNumberToken = null;
        final List<WordToken> cityWords = new ArrayList<>();
        boolean hasUsableField = false;

        for (List<WordToken> run : runs) {
            final int adsCount = countLeadingAddressTokens(run, markers);
            // Only the run's first token is used as the header, even when several leading markers
            // precede the values.
            final String headerKey = run.get(0).getProfile().getWord();
            // Non-strict mode splits right after the leading markers, while strict mode may split
            // at a nearby colon instead.
            List<WordToken> slice = run.subList(strict ? adjustSplitIndex(run, adsCount) : adsCount, run.size());

            if (strict && isNotStreetOrBuilding(headerKey, markers)) {
                slice = skipToStreet(slice, markers);
            }

            final List<WordToken> valuesOnly = new ArrayList<>();
            for (WordToken value : slice) {
                // Everything after the first uncategorised word is ignored for this run.
                if (value.getProfile().isNoCategory()) {
                    break;
                }
                valuesOnly.add(value);
            }

            if (valuesOnly.isEmpty()) {
                continue;
            }

            if (markers.isMarker(MarkerType.ADDRESS_STREET, headerKey)) {
                // Only the first street run contributes name words.
                final List<WordToken> nameTarget = streetNameWords.isEmpty() ? streetNameWords : new ArrayList<>();
                // Later street runs can still supply a house number if none is set yet, but their
                // name words go to a list that is then dropped.
                final WordToken houseNumber = collectTrailingTokens(valuesOnly, nameTarget);
                if (houseNumberToken == null) {
                    houseNumberToken = houseNumber;
                }
                // A street run counts as usable only once street name words exist.
                hasUsableField |= !streetNameWords.isEmpty();
                continue;
            }

            for (WordToken word : valuesOnly) {
                if (markers.isMarker(MarkerType.ADDRESS_BUILDING, headerKey)) {
                    if (houseNumberToken == null && HouseNumberPattern.matchesHouseNumber(word.getText())) {
                        houseNumberToken = word;
                    }
                } else if (NameChecks.isNameWord(word.getText())) {
                    cityWords.add(word);
                    hasUsableField = true;
                } else if (strict && houseNumberToken == null && HouseNumberPattern.matchesHouseNumber(word.getText())) {
                    houseNumberToken = word;
                } else if (strict) {
                    cityWords.add(word);
                }
            }
        }

        // An address needs a street name word or a city name word, and the strict leftovers added
        // to the city do not count toward that. Non-strict mode also needs a house number or a
        // postal code.
        if (!hasUsableField || (!strict && houseNumberToken == null && postal == null)) {
            return null;
        }

        final AddressDto address = new AddressDto();
        if (!streetNameWords.isEmpty()) {
            // The first street name word also serves as the street token.
            address.setStreet(streetNameWords.get(0));
            address.setStreetName(new NGram(streetNameWords));
        }
        if (houseNumberToken != null) {
            address.setBuildingNumber(new NGram(houseNumberToken, 1));
        }
        if (!cityWords.isEmpty()) {
            address.setCity(new NGram(cityWords));
        }
        if (postal != null) {
            address.setPostalCodeFromWord(postal);
        }
        address.markAll();
        return address;
    }

    // Returns the house number; name words before it go to nameWords, else the first name word alone.
    private static WordToken collectTrailingTokens(final List<WordToken> values, final List<WordToken> nameWords) {
        // Example: "Long Lane 12" gives the name words Long and Lane and returns 12. "12 Long"
        // gives only Long, because the number breaks the contiguous run. This assumes the words
        // pass the name and house-number checks.
        WordToken houseNumberToken = null;
        WordToken firstNameWord = null;
        final List<WordToken> leadingNameWords = new ArrayList<>();
        boolean nameRunContiguous = true;

        for (WordToken value : values) {
            final String text = value.getText();
            if (houseNumberToken == null && HouseNumberPattern.matchesHouseNumber(text)) {
                houseNumberToken = value;
                nameRunContiguous = false;
            } else if (NameChecks.isNameWord(text)) {
                if (firstNameWord == null) {
                    firstNameWord = value;
                }
                // Words after the first break are not added, so only the opening name words form
                // the street name.
                if (nameRunContiguous) {
                    leadingNameWords.add(value);
                }
            } else {
                nameRunContiguous = false;
            }
        }

        if (!leadingNameWords.isEmpty()) {
            nameWords.addAll(leadingNameWords);
        } else if (firstNameWord != null) {
            nameWords.add(firstNameWord);
        }

        return houseNumberToken;
    }

    private static boolean isNotStreetOrBuilding(final String key, final MarkerRepo markers) {
        return !markers.isMarker(MarkerType.ADDRESS_STREET, key) && !markers.isMarker(MarkerType.ADDRESS_BUILDING, key);
    }

    /**
     * Returns the list from the first street-marker token on. The whole list comes back both when
     * the first token is a street marker and when there is none, which is why trimAddressPrefix
     * treats equal sizes as a miss.
     */
    private static List<WordToken> skipToStreet(final List<WordToken> value, final MarkerRepo markers) {
        if (value.isEmpty() || isStreetToken(value.get(0), markers)) {
            return value;
        }
        for (int i = 1; i < value.size(); i++) {
            if (isStreetToken(value.get(i), markers)) {
                return value.subList(i, value.size());
            }
        }
        return value;
    }

    private static boolean isStreetToken(final WordToken token, final MarkerRepo markers) {
        return markers.isMarker(MarkerType.ADDRESS_STREET, token.getProfile().getWord());
    }

    /**
     * Empty when countryEndsSpan is off, which makes matchCountryPhrase return 0 for every token.
     */
    private static Set<String> getCountryWordsIfEnabled(final WordDictionary wordDictionary) {
        if (!countryEndsSpanEnabled || wordDictionary == null || wordDictionary.getImportantWords() == null) {
            return Set.of();
        }

        final Set<String> words = wordDictionary.getImportantWords().get(ImportantWords.WORDS_OF_COUNTRY);
        return words == null ? Set.of() : words;
    }

    /**
     * Names listed here are excluded from country matching in buildAddressAt. A null dictionary or
     * language excludes none.
     */
    private static Set<String> getCountryNamesByLanguage(final WordDictionary wordDictionary) {
        final DictionaryLanguage language = wordDictionary == null ? null : wordDictionary.getLanguage();
        if (language == null) {
            return Set.of();
        }

        return switch (language) {
            case PL -> Set.of("polska", "poland", "rzeczpospolita~polska", "republic~of~poland");
            case EN_GB -> Set.of("united~kingdom", "great~britain", "britain", "united~kingdom~of~great~britain~and~northern~ireland");
            case EN_US -> Set.of("united~states", "usa", "america", "united~states~of~america");
        };
    }

    // Length of the longest country phrase starting at token; 0 when none matches or it is an excluded name.
    static int matchCountryPhrase(final WordToken token, final Set<String> countryWords, final Set<String> countryNames, final int remaining) {
        // Words are lowercased with Locale.ROOT, joined with '~' and tried longest first. An
        // excluded name at any length stops the search with 0 instead of trying shorter phrases.
        // For example, with EN_GB, "United Kingdom Ltd" tries "united~kingdom~ltd" and then
        // "united~kingdom", which is excluded, so 0 is returned even if "united" alone were a
        // country word.
        if (countryWords.isEmpty() || remaining <= 0) {
            return 0;
        }

        final List<String> lower = new ArrayList<>();
        final int maxLen = Math.min(remaining, maxAddressTokens);

        int i = 0;
        // Collection stops at a null text, an uncategorised word, a new line after the first word,
        // or after min(remaining, 8) words.
        for (WordToken t = token; i < maxLen && t != null && t.getText() != null && !t.getProfile().isNoCategory(); i++, t = t.getNext()) {
            if (i > 0 && isNewSegment(t)) {
                break;
            }
            lower.add(t.getText().toLowerCase(Locale.ROOT));
        }

        for (int len = lower.size(); len >= 1; len--) {
            final String phrase = String.join("~", lower.subList(0, len));

            if (countryNames.contains(phrase)) {
                return 0;
            }

            if (countryWords.contains(phrase)) {
                return len;
            }
        }

        return 0;
    }

    /**
     * A '.', ';', '!' or '?' in the leading separator ends the span unless the previous token is
     * an address marker. A postal-code token always ends it.
     */
    private static boolean isSentenceBreak(final WordToken token, final MarkerRepo markers) {
        final Separator leading = token.getLeadingSeparator();
        if (leading != null && leading.getContent() != null
                && leading.getContent().matches(".*[.;!?].*")
                && !isAddressMarker(token.getPrevious(), markers)) {
            return true;
        }

        return token.getProfile().hasCategory(WordCategory.POSTAL_CODE);
    }

    /**
     * Checks the same four marker types as isAddressMarked, but also accepts null for a token that
     * has no predecessor.
     */
    private static boolean isAddressMarker(final WordToken token, final MarkerRepo markers) {
        if (token == null) {
            return false;
        }

        final String key = token.getProfile().getWord();
        return markers.isMarker(MarkerType.ADDRESS, key)
                || markers.isMarker(MarkerType.ADDRESS_STREET, key)
                || markers.isMarker(MarkerType.ADDRESS_BUILDING, key)
                || markers.isMarker(MarkerType.ADDRESS_QUALIFIER, key);
    }

    // True when the token starts on a new line relative to its predecessor.
    static boolean isNewSegment(final WordToken token) {
        // The first token, having no predecessor, is never a new segment. For any other token, a
        // different line index or a line break in the separator on either side of the gap counts.
        final WordToken previous = token.getPrevious();

        if (previous == null) {
            return false;
        }

        if (token.getLineIndex() != previous.getLineIndex()) {
            return true;
        }

        final Separator leading = token.getLeadingSeparator();
        if (leading != null && leading.hasLineBreak()) {
            return true;
        }

        final Separator trailing = previous.getTrailingSeparator();
        return trailing != null && trailing.hasLineBreak();
    }
}
