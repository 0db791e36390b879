/*
 * Finds foreign-style postal addresses in a linked token sequence and returns at most one
 * AddressDto per token, filled with postal code, town, an optional second town part, country,
 * street and building number. extractAddresses tries each token as a UK outward code
 * (parseUkStyleAddress) or else as a plain postal code (parseStandardAddress). Both paths walk
 * neighbours through getPrevious/getNext and use TokenProximity separation and separator text to
 * stay on one line or cross a single line break. They collect a town and country around the code
 * and a street with house number in front. The evidence becomes a set of cues, and
 * GlobalPostalCode decides per code shape whether it is enough. Dictionary data is read through
 * one AddressContext built per call; otherwise the class holds only constants.
 */
package com.torlavio.cerbers.scanner.patterns;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.MarkerRepo;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.AddressDto;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Extracts in-line foreign addresses from a token list:
 *
 * <ul>
 *   <li>A postal code, optionally preceded by a {@code CC-} region code, followed by a town and an optional country.</li>
 *   <li>A UK-style two-part postcode preceded by a town and optionally followed by a country.</li>
 * </ul>
 * In both cases a street with a house number may precede the postal code or the town.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AddressExtractor {

    /** Runtime toggle: disables in-line foreign address detection when false. */
    private static final boolean inlineForeign =
            Boolean.parseBoolean(System.getProperty("torlavio.address.inlineForeign", "true"));

    /** Dictionary languages for which in-line foreign addresses are detected. */
    private static final Set<DictionaryLanguage> supportedLanguages = EnumSet.of(DictionaryLanguage.PL);

    /** Max number of tokens before the postal-code that may form the (multi-word) city name. */
    private static final int MAX_PREFIX_TOKENS = 3; // city max
    /** Furthest a single address formation may reach for optional extras (prefix/country/town) on either side. */
    private static final int MAX_LINE_TOKENS = 6;
    /** Max number of town tokens that may be picked after a postal code. */
    private static final int MAX_TOWN_TOKENS = 6;
    /** Max number of suffix/prefix tokens before a street marker. */
    private static final int MAX_LOOKBEHIND = 2;
    /** Minimum letter count of the first town token and maximum number of main town tokens. */
    private static final int MIN_TOKEN_SPAN = 3;
    private static final int MIN_NUMBER_TOKENS = 3;
    /** Maximum length of lowercase tokens allowed inside a street/town line. */
    private static final int MAX_LOWERCASE_LENGTH = 4;
    private static final int MAX_LINE_BREAK_TOKENS = 3;
    /**
     * One or two uppercase ASCII letters, matched against the whole region-token text after its
     * last '~', so "D" or "GB" matches while "Db" or "ABC" does not.
     */
    private static final String REGION_CODE_PATTERN = "[A-Z]{1,2}";
    /**
     * Locale-neutral uppercasing keeps isAbbreviationCandidate independent of the default locale.
     */
    private static final Locale ROOT_LOCALE = Locale.ROOT;

    /**
     * Scans the token list start to end and returns every address-like sequence found.
     */
    public static List<AddressDto> extractAddresses(final List<WordToken> tokens, final WordDictionary dictionary) {

        // Returned unchanged when detection is off or inputs are unusable, so callers get an empty
        // list rather than null.
        final List<AddressDto> result = new ArrayList<>();
        // A null marker repository would fail in the isMarker/getMarkerInfo calls of the street
        // checks, so it is rejected here before any parsing.
        if (!inlineForeign || tokens == null || dictionary == null
                || !supportedLanguages.contains(dictionary.getLanguage())
                || dictionary.getMarkers() == null) {
            return result;
        }
        // Built once per call, so the dictionary word sets are fetched once and shared by every
        // token's parse.
        final AddressContext context = new AddressContext(dictionary);

        for (final WordToken token : tokens) {
            // Tokens whose profile has the last-name flag, and tokens without text, never start an
            // address, though the parsers may still visit them as neighbours.
            if (token.getProfile().isLastNameFlag() || token.getText() == null) continue;

            // A UK outward code starts a UK-style postcode; anything else is tried as a plain postal code
            final AddressDto postFixDto = GlobalPostalCode.isUkOutwardCode(token.getText())
                    ? parseUkStyleAddress(token, context)
                    : parseStandardAddress(token, context);
            if (postFixDto != null) {
                result.add(postFixDto);
            }
        }
        return result;
    }

    /**
     * Reads a postal code at codeToken: rejects shapes and surroundings that are not postal codes,
     * takes the town and country after it and a street with house number before it (or before its
     * region code), then lets GlobalPostalCode accept the combination for the shape; any rejection
     * returns null.
     */
    private static AddressDto parseStandardAddress(final WordToken codeToken, final AddressContext dictionary) {

        // find potential leading CC code:
        final WordToken ccToken = findRegionCodeToken(codeToken);

        final GlobalPostalCode.Shape shape = GlobalPostalCode.classify(codeToken.getText(), ccToken != null);
        if (shape == null  // not a postal code shape
                || codeToken.getProfile().hasCategory(WordCategory.POSTAL_CODE)) { // already categorized as a postal code
            return null;
        }

        // skip number ranges and street codes in front of the code
        if ( isNumberRangePrefix(codeToken)
                || isStreetCodePrefix(codeToken)) return null;
        // the next token must be on the same line, separated by whitespace only
        final WordToken nextToken = codeToken.getNext();
        if ( nextToken == null || !isSameLine(codeToken, nextToken)
             || !isBlankNonEmpty(separatorBetween(codeToken, nextToken))) {
            return null;
        }

        // town (and optional country) after the postal code
        final AddressParts postFix = splitAddressParts(nextToken, dictionary);
        if (postFix == null) return null;

        // With a region code the street search starts before the region token; that token itself
        // is added as a house-number candidate only when it contains '~' and its text before the
        // first '~' matches a house number.
        final TokenGroups tokenGroups = collectStreetTokens(
                ccToken != null ? ccToken : codeToken, ccToken != null && ccToken.getText().contains("~") && hasCountryCodePrefix(ccToken), dictionary);
        // the shape decides which cues are required
        final boolean knownCity = isKnownTown(postFix.mainTokens(), dictionary);
        // tokenGroups is null whenever the street search found no street word or no house number,
        // so the STREET cue needs both.
        Set<GlobalPostalCode.Cue> cues = buildCues(knownCity, tokenGroups != null, postFix.trailingTokens() != null);
        if (!GlobalPostalCode.isAccepted(shape, cues)) {
            return null;
        }

        // The single code token is stored here, while the UK path stores a two-token NGram.
        final AddressDto postCodeDto = new AddressDto();
        postCodeDto.setPostalCodeFromWord(codeToken);
        // A region token with the last-name flag is not stored as country code, although it still
        // influenced the shape check above.
        if (ccToken != null && hasWordContent(ccToken)) {
            postCodeDto.setCountryCode(new NGram(List.of(ccToken)));
        }
        fillAddressDto(postCodeDto, tokenGroups, postFix);

        postCodeDto.markAll();
        return postCodeDto;
    }

    /**
     * True when the previous token is all digits on the same line and joined by exactly "-", as in
     * "12-34567"; "12 - 34567" does not count because the separator must equal "-".
     */
    private static boolean isNumberRangePrefix(final WordToken token) {

        final WordToken beforeToken = token.getPrevious();
        return beforeToken != null && beforeToken.getText() != null
                && beforeToken.getText().matches("\\d+")
                && isSameLine(beforeToken, token)
                && separatorBetween(beforeToken, token).equals("-");
    }

    /**
     * True when the previous token is letters, then a digit, then only letters or digits (such as
     * "A1" or "Bx12"), on the same line with only whitespace between; the code is then not treated
     * as a postal code.
     */
    private static boolean isStreetCodePrefix(final WordToken token) {

        final WordToken beforeToken = token.getPrevious();
        return beforeToken != null && beforeToken.getText() != null
                && beforeToken.getText().matches("\\p{L}+\\d[\\p{L}\\d]*")
                && isSameLine(beforeToken, token)
                && isBlankNonEmpty(separatorBetween(beforeToken, token));
    }

    /**
     * Returns the previous token when it is a one- or two-letter uppercase code joined on the same
     * line by a hyphen or en dash (surrounding whitespace allowed), as in "D-80331"; otherwise
     * null.
     */
    private static WordToken findRegionCodeToken(final WordToken postCodeToken) {

        final WordToken region = postCodeToken.getPrevious();
        if (region == null || region.getText() == null || !isSameLine(region, postCodeToken)) return null;

        final String rawSeparator = separatorBetween(region, postCodeToken).strip();
        if (!rawSeparator.equals("-") && !rawSeparator.equals("\u2013")) return null;
        // lastIndexOf gives -1 when there is no '~', so +1 keeps the whole text; otherwise only
        // the part after the last '~' is tested.
        final String stripped = region.getText().substring(region.getText().lastIndexOf('~') + 1);

        // have potential region-CC prefix at this point
        final WordToken priorToRegion = region.getPrevious();
        // A region token preceded by '/' (like "D" in "X/D-12345") is rejected.
        if (priorToRegion != null && separatorBetween(priorToRegion, region).strip().equals("/")) {
            return null;
        }
        // strict case-sensitive CC match
        return stripped.matches( REGION_CODE_PATTERN) ? region : null;
    }

    /**
     * inwardToken is the token that passed isUkOutwardCode in extractAddresses; its successor,
     * outwardToken, must pass isUkInwardCode. The town must stand before the postcode, a street is
     * sought before the town and a country after the postcode; TOWN_BEFORE is always added because
     * check (4) already demands a name word there.
     */
    private static AddressDto parseUkStyleAddress(final WordToken inwardToken, final AddressContext context) {

        final WordToken outwardToken = inwardToken.getNext();
        // (1) the second part must be a UK inward code
        if (outwardToken == null || !GlobalPostalCode.isUkInwardCode(outwardToken.getText())
            // (2) on the same line, separated by whitespace only
            || !isSameLine(inwardToken, outwardToken)
            || !isBlankNonEmpty(separatorBetween(inwardToken, outwardToken))
            // (3) and carrying word content
            || !hasWordContent(outwardToken)) {
            return null;
        }

        final WordToken cityToken = inwardToken.getPrevious();
        // (4) a name word must directly precede the postcode on the same line
        if (cityToken == null || !isSameLine(cityToken, inwardToken) || !isBlankNonEmpty(separatorBetween(cityToken, inwardToken))
                || !NameChecks.isNameWord(cityToken.getText()) || !hasWordContent(cityToken)) {
            return null;
        }

        // Never empty, since it contains at least cityToken, so get(0) below always has an
        // element.
        final List<WordToken> cityTokens = collectTownTokens(cityToken, context);
        // The street is searched before the first town word, and no token is preset as house
        // number.
        final TokenGroups tokenGroups = collectStreetTokens(cityTokens.get(0), false, context);
        // An empty list becomes a null trailing part below, so fillAddressDto sets no country.
        final List<WordToken> countryTokens = collectFollowingTokens(outwardToken, context);
        final Set<GlobalPostalCode.Cue> cues = buildCues(isKnownTown(cityTokens, context), tokenGroups != null, !countryTokens.isEmpty());
        cues.add(GlobalPostalCode.Cue.TOWN_BEFORE);

        // finalize extracted group
        if (!GlobalPostalCode.isAccepted(GlobalPostalCode.Shape.UK, cues)) {
            return null;
        }

        final AddressDto postCodeDto = new AddressDto();
        postCodeDto.setPostalCode(new NGram(List.of(inwardToken, outwardToken)));
        fillAddressDto(postCodeDto, tokenGroups, new AddressParts(cityTokens, List.of(),
                countryTokens.isEmpty() ? null : countryTokens));

        postCodeDto.markAll();
        return postCodeDto;
    }

    /**
     * Extends the town backwards from cityName by at most two words that sit on the same line, are
     * joined by whitespace or a bare '-', and are name words or lowercase words of up to four
     * letters. For "Stratford upon Avon" ending at "Avon", candidate is [Stratford, upon, Avon]
     * and "stratford~upon~avon" is looked up first.
     */
    private static List<WordToken> collectTownTokens(final WordToken cityName, final AddressContext context) {

        final List<WordToken> candidate = new ArrayList<>();
        candidate.add(cityName);

        WordToken prev = cityName;
        while (candidate.size() < MAX_PREFIX_TOKENS) {
            WordToken before = prev.getPrevious();
            if (before == null || !isSameLine(before, prev) || !hasWordContent(before)) break;

            final String breaks = separatorBetween(before, prev);
            // Precedence groups this as (separator neither whitespace nor "-") or (word neither a
            // name word nor a short lowercase word); either ends the extension.
            if (!isBlankNonEmpty(breaks) && !breaks.equals("-")
                    || !NameChecks.isNameWord(before.getText()) && !isLowercaseWord(before, MAX_LOWERCASE_LENGTH)) break;

            candidate.add(0, before);
            prev = before;
        }

        // The longest run ending at the city name that starts with a name word and is a known town wins
        for (int i = 0; i < candidate.size() - 1; i++) {
            final List<WordToken> return_ = candidate.subList(i, candidate.size());
            if (NameChecks.isNameWord(return_.get(0).getText())
                    && context.globalTowns().contains(joinLowercased(return_))) {
                // copyOf detaches the result from candidate, of which subList is only a view.
                return List.copyOf(return_);
            }
        }
        return List.of(cityName);
    }

    /**
     * Builds the globalTowns key: each text lowercased with Locale.ROOT and joined by '~', so
     * "Nowy", "Sącz" gives "nowy~sącz"; the real separators between tokens play no part, and text
     * must be non-null.
     */
    private static String joinLowercased(final List<WordToken> tokens) {
        final List<String> words = new ArrayList<>();
        for (final WordToken token : tokens) {
            words.add(token.getText().toLowerCase(Locale.ROOT));
        }
        return String.join("~", words);
    }

    /**
     * A mutable EnumSet is returned because parseUkStyleAddress adds TOWN_BEFORE afterwards.
     */
    private static Set<GlobalPostalCode.Cue> buildCues(final boolean knownTown, final boolean street, final boolean country) {

        final Set<GlobalPostalCode.Cue> cues = EnumSet.noneOf(GlobalPostalCode.Cue.class);
        if (knownTown) cues.add(GlobalPostalCode.Cue.KNOWN_TOWN);
        if (street)    cues.add(GlobalPostalCode.Cue.STREET);
        if (country)   cues.add(GlobalPostalCode.Cue.COUNTRY);
        return cues;
    }

    /**
     * The next token may be on the same or the next line, must lack the last-name flag, and may be
     * separated only by whitespace or one comma; the country phrase may span up to three tokens,
     * else an empty list.
     */
    private static List<WordToken> collectFollowingTokens(final WordToken countryCode, final AddressContext context) {

        final WordToken separator = countryCode.getNext();
        if (separator == null || TokenProximity.separation(countryCode, separator) > 1
                || !hasWordContent(separator)) {
            return List.of();
        }

        final String gap = separatorBetween(countryCode, separator).strip();
        // Surrounding whitespace is stripped first, so " , " passes while "-" or ";" ends the
        // search.
        if (!gap.isEmpty() && !gap.equals(",")) return List.of();
        final int length = AddressExtractor2.matchCountryPhrase(separator, context.countryCodes(), Set.of(), 3);
        // isAbbreviationCandidate rejects an all-uppercase first word of at most three characters,
        // so such a word is never taken as a country even if it matches a country word.
        return length == 0 || !isAbbreviationCandidate(separator) ? List.of() : takeTokens(separator, length);
    }

    /**
     * Walks from postCode, which the caller passes as the token after the code, over at most
     * MAX_LINE_TOKENS tokens, crossing one line break to an adjacent line, while separators hold
     * only whitespace, hyphens, en dashes, commas or parentheses. cuttingPoint marks the first
     * token after a line break or after any separator other than plain whitespace or "-"; up to
     * MIN_TOKEN_SPAN tokens before it form the town and the rest is searched for a country.
     */
    private static AddressParts splitAddressParts(final WordToken postCode, final AddressContext context) {

        final List<WordToken> parts = new ArrayList<>();
        int cuttingPoint = -1;
        byte lineBreaks = 0;
        WordToken current = postCode;

        while (current != null && parts.size() < MAX_LINE_TOKENS) {
            if (!parts.isEmpty()) {
                final WordToken previous = parts.get(parts.size() - 1);
                if (!isSameLine(previous, current)) {

                    // A second line break, or a jump over more than one line, ends the walk; the
                    // first break also closes the town part.
                    if (lineBreaks != 0 || TokenProximity.separation(previous, current) > 1) break;
                    lineBreaks = 1;
                    if (cuttingPoint < 0) cuttingPoint = parts.size();
                }
                final String sep = separatorBetween(previous, current);
                // An empty separator passes here, having no character to fail, but then sets
                // cuttingPoint because it is neither blank nor "-".
                if (!isPunctuationOnly(sep)) break;
                if (cuttingPoint < 0
                        && !isBlankNonEmpty(sep) && !sep.equals("-")) {
                    cuttingPoint = parts.size();
                }
            }
            // The first word needs at least MIN_TOKEN_SPAN letters, so a two-letter word right
            // after the code cannot start a town.
            if (NameChecks.isNameWord(current.getText())
                    && (!parts.isEmpty() || countLetters(current.getText()) >= MIN_TOKEN_SPAN)) {
                // A trailing ':' ends the walk after this token; as the first word it is kept only
                // if it is a known town on its own.
                final boolean noContainsCut = hasColonSeparator(current);
                if (!noContainsCut || !parts.isEmpty() || isKnownTown(List.of(current), context)) {
                    parts.add(current);
                }
                if (noContainsCut) {
                    break;
                }
            }
            else if (!isTownFollowing(current) || parts.isEmpty()) break;
            else parts.add(current);

            current = current.getNext();
        }
        // Trailing short lowercase connectors are dropped so that the parts always end on a name
        // word.
        while (!parts.isEmpty() && !NameChecks.isNameWord(parts.get(parts.size() - 1).getText())) {
            parts.remove(parts.size() - 1);
        }
        if (parts.isEmpty()) return null;
        // After trimming, cuttingPoint may point past the list; then every part counts as town.
        final int mainCount = cuttingPoint < 0 || cuttingPoint > parts.size() ? parts.size() : cuttingPoint;

        // The town is capped at MIN_TOKEN_SPAN words even without a cut: with six name words and
        // no cut, the first three form the town and the other three are only searched for a
        // country.
        final int cuttingTownCount = Math.min(mainCount, MIN_TOKEN_SPAN);
        final List<WordToken> mainTokens = parts.subList(0, cuttingTownCount);

        for (int i = cuttingTownCount; i < parts.size(); i++) {

            // The allowed phrase length shrinks with i so the phrase stays within MAX_LINE_TOKENS
            // from the first part; takeTokens follows getNext, so country tokens may reach beyond
            // the collected parts.
            final int countryLength = AddressExtractor2.matchCountryPhrase(
                    parts.get(i), context.countryCodes(), Set.of(), MAX_LINE_TOKENS - i);

            final boolean containsCountry = countryLength > 0 && isAbbreviationCandidate(parts.get(i));
            // words between the town and the country must be set off by punctuation
            boolean isCommonTownSpan = i == cuttingTownCount || isValidSplit(parts, cuttingTownCount, i);

            if (containsCountry && isCommonTownSpan) {
                // Example: for "80331 München, Deutschland" the comma sets cuttingPoint = 1, so
                // the town is [München]; if Deutschland matches a country word at i = 1, the
                // result is ([München], [], [Deutschland]). Words between town and country become
                // extraTokens.
                return new AddressParts(mainTokens, parts.subList(cuttingTownCount, i), takeTokens(parts.get(i), countryLength));
            }
        }
        // No country found: any tokens after the town are left out of the result.
        return new AddressParts(mainTokens, List.of(), null);
    }

    /**
     * Checks the separator before the first word after the town and the one before the country
     * word; start must be at least 1.
     */
    private static boolean isValidSplit(final List<WordToken> parts, final int start, final int end) {

        return isSeparatorLike(separatorBetween(parts.get(start - 1), parts.get(start)))
                && isSeparatorLike(separatorBetween(parts.get(end - 1), parts.get(end)));
    }

    /**
     * Parentheses, commas and en dashes count anywhere, but a hyphen only with whitespace at an
     * end, so " - " counts while a bare "-" joining a compound name does not.
     */
    private static boolean isSeparatorLike(final String separator) {

        return separator.contains("(") || separator.contains(")") || separator.contains(",") || separator.contains("\u2013")
                || separator.contains("-") && !separator.strip().equals(separator);
    }

    /**
     * An empty value has no character to reject and returns true.
     */
    private static boolean isPunctuationOnly(final String value) {

        for (int i = 0; i < value.length(); i++) {
            final char current = value.charAt(i);
            if (!Character.isWhitespace(current) && "-\u2013,()".indexOf(current) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the token's trailing separator is checked, after stripping its whitespace.
     */
    private static boolean hasColonSeparator(final WordToken token) {

        final Separator separator = token.getTrailingSeparator();
        return separator != null && separator.getContent() != null
                && separator.getContent().strip().startsWith(":");
    }

    /**
     * True for an all-lowercase word of up to three letters followed on the same line by a name
     * word, as "am" in "am Main".
     */
    private static boolean isTownFollowing(final WordToken wordToken) {
        if (!isLowercaseWord(wordToken, 3)) return false;
        final WordToken nextToken = wordToken.getNext();
        return nextToken != null && isSameLine(wordToken, nextToken) && NameChecks.isNameWord(nextToken.getText());
    }

    /**
     * Digits and punctuation fail Character.isLowerCase, so "a1" is rejected; the length bound
     * counts characters.
     */
    private static boolean isLowercaseWord(final WordToken wordToken, final int length) {

        final String value = wordToken.getText();
        if (value == null || value.isEmpty() || value.length() > length) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isLowerCase(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Known when the whole '~'-joined run or just its first word is in globalTowns, or when a
     * single token already carries the CITY category; tokens must be non-empty because of
     * subList(0, 1).
     */
    private static boolean isKnownTown(final List<WordToken> tokens, final AddressContext context) {
        return context.globalTowns().contains(joinLowercased(tokens))
                || context.globalTowns().contains(joinLowercased(tokens.subList(0, 1)))
                || tokens.size() == 1 && tokens.get(0).getProfile().hasCategory(WordCategory.CITY);
    }

    /**
     * Walks back from start over up to MAX_LINE_TOKENS tokens with one line break, then takes the
     * last street word that is not a bare prefix marker and the last house-number token, returning
     * null unless both exist. Street tokens begin at the earlier of the two; the house number and
     * a "/letter" after it go to postalTokens.
     */
    private static TokenGroups collectStreetTokens(final WordToken start, final boolean startIsStreetCode, final AddressContext context) {

        final List<WordToken> tokens = new ArrayList<>();
        if (startIsStreetCode) tokens.add(start);

        WordToken prev = start;
        byte lineBreaks = 0;
        // When startIsStreetCode is true, start already fills one slot, so at most five earlier
        // tokens are read.
        while (tokens.size() < MAX_LINE_TOKENS) {

            final WordToken before = prev.getPrevious();
            if (before == null || isBreakBoundary(before, prev, context)) break;

            if (!isSameLine(before, prev)) {
                if (lineBreaks != 0 || TokenProximity.separation(before, prev) > 1) break;
                lineBreaks = 1;
            }
            tokens.add(0, before);
            prev = before;
        }

        // Scanning from the end picks the street word and number nearest to the postal code.
        int streetIndex = -1;
        int cuttingPoint = -1; // index of the house number, -1 = none found
        for (int i = tokens.size() - 1; i >= 0; i--) {
            final WordToken token = tokens.get(i);
            if (streetIndex < 0 && isStreetToken(token, context) && !isStreetPrefix(token, context)) streetIndex = i;
            if (cuttingPoint < 0 && hasCountryCodePrefix(token)) cuttingPoint = i;
        }
        if (streetIndex < 0 || cuttingPoint < 0) return null;

        // Tokens before the earlier of street and number are dropped; only when the street comes
        // first, or is the same token, is the start moved back over name words leading to a
        // suffix-type street word.
        int cuttingPrefixCount = Math.min(streetIndex, cuttingPoint);
        if (cuttingPrefixCount == streetIndex) {
            cuttingPrefixCount -= countPrefixTokens(tokens, streetIndex, context);
        }

        final List<WordToken> streetTokens = new ArrayList<>();
        final List<WordToken> postalTokens = new ArrayList<>();
        // Inside the range, tokens that are none of number, slash letter, name word, street word
        // or short lowercase connector are skipped without ending the street.
        for (int i = Math.max(0, cuttingPrefixCount); i < tokens.size(); i++) {

            final WordToken part = tokens.get(i);
            // the house number, and a single letter after a slash that follows it
            if (!hasWordContent(part)) continue;
            if (i == cuttingPoint) {
                postalTokens.add(part);
            }else if (i > cuttingPoint && cuttingPoint > streetIndex && isSlashSeparatedLetter(part, tokens.get(i - 1))) {
                postalTokens.add(part);
            }
            // street name = street token plus name words and short lowercase words
            else if ( NameChecks.isNameWord(part.getText()) || i == streetIndex || isTownFollowing(part)) {
                streetTokens.add(part);
            }
        }
        return new TokenGroups(streetTokens, postalTokens);
    }

    /**
     * Counts name words right before a suffix-type street word, at most MAX_LOOKBEHIND;
     * hyphen-joined names continue, and one whitespace-joined name is allowed only when the street
     * word is not a glued type. With "Lane" as a post-only marker, "Old Mill Lane" uses the
     * allowance on Mill, stops at Old and returns 1.
     */
    private static int countPrefixTokens(final List<WordToken> tokens, final int streetIndex, final AddressContext context) {

        final WordToken streetToken = tokens.get(streetIndex);
        if (!isStreetSuffix(streetToken, context)) return 0;

        // one whitespace-separated name word is allowed, and only when the street type is not glued on
        boolean nonStreetTokenLimit = !endsWithStreetType(streetToken, context);

        int names = 0;
        for (int i = streetIndex - 1; i >= 0 && names < MAX_LOOKBEHIND; i--, names++) {

            final String separatorText = separatorBetween(tokens.get(i), tokens.get(i + 1));
            if (!NameChecks.isNameWord(tokens.get(i).getText())) return names;
            else if (isBlankNonEmpty(separatorText) && nonStreetTokenLimit) {
                nonStreetTokenLimit = false;
            }
            else if (!separatorText.equals("-")) return names;
        }
        return names;
    }

    /**
     * Suffix means a glued street type or a marker registered as post-only.
     */
    private static boolean isStreetSuffix(final WordToken token, final AddressContext context) {

        if (endsWithStreetType(token, context)) return true;
        final MarkerRepo.MarkerInfo info = context.markers().getMarkerInfo(
                streetMarkerKey(token), MarkerType.ADDRESS_STREET);
        return info != null && info.isPost() && !info.isPre();
    }

    /**
     * A pre-only marker is a bare prefix when glued to the previous token by '.' or '/' without
     * whitespace, when nothing follows on this or the next line, or when, after skipping one 1–2
     * digit number or short lowercase word, no name word follows; a pre-only marker followed by a
     * name word can be the street word.
     */
    private static boolean isStreetPrefix(final WordToken token, final AddressContext context) {

        if (endsWithStreetType(token, context)) return false;

        final MarkerRepo.MarkerInfo info = context.markers().getMarkerInfo(streetMarkerKey(token), MarkerType.ADDRESS_STREET);
        if (info == null || !(info.isPre() && !info.isPost())) return false;

        // a marker glued to the previous token by '.' or '/' counts as a prefix
        final WordToken before = token.getPrevious();
        if (before != null) {
            String sep = separatorBetween(before, token);
            if (sep.chars().noneMatch(Character::isWhitespace) && (sep.contains(".") || sep.contains("/"))) {
                return true;
            }
        }

        WordToken after = token.getNext();
        if (after == null || TokenProximity.separation(token, after) > 1) return true;

        // skip a one- or two-digit number or a short lowercase word;
        // a prefix marker is one that is not followed by a name word
        if (after.getText() != null && after.getText().matches("\\d{1,2}")) {
            after = after.getNext();
        }
        else if (isTownFollowing(after)) {
            after = after.getNext();
        }
        return after == null || !NameChecks.isNameWord(after.getText());
    }

    /**
     * A dictionary street marker or a word ending in a glued street type.
     */
    private static boolean isStreetToken(final WordToken token, final AddressContext context) {

        return context.markers().isMarker(MarkerType.ADDRESS_STREET, streetMarkerKey(token))
                || endsWithStreetType(token, context);
    }

    /**
     * True when the token ends in a glued street type, either after a stem of at least
     * MIN_TOKEN_SPAN characters on a name word, or bare with a capital after a name word joined by
     * "-". A trailing "." is appended first: with glued type "str.", "Hauptstr" followed by "."
     * becomes "hauptstr.", stem "haupt" of length 5.
     */
    private static boolean endsWithStreetType(final WordToken token, final AddressContext context) {

        final String text = token.getText();
        if (text == null || context.gluedStreetTypes().isEmpty()) return false;
        final Separator sep = token.getTrailingSeparator();
        final boolean hasDotSeparator = sep != null && sep.getContent() != null && sep.getContent().startsWith(".");
        final String lower = text.toLowerCase(Locale.ROOT) + (hasDotSeparator ? "." : "");

        // a bare street type counts only after a hyphenated name word and with a capital letter
        final WordToken before = token.getPrevious();
        final boolean hasLeadingDash = before != null && separatorBetween(before, token).equals("-")
                && NameChecks.isNameWord(before.getText());

        for (final String gluedType : context.gluedStreetTypes()) {
            if (lower.endsWith(gluedType)) {
                int stemLength = lower.length() - gluedType.length();
                // && binds tighter than ||: the first alternative is the bare type, the second the
                // long stem.
                if ((stemLength == 0 && hasLeadingDash && Character.isUpperCase(text.charAt(0))) || stemLength >= MIN_TOKEN_SPAN && NameChecks.isNameWord(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the text, cut at the first '~' when it lies after position 0, against
     * HouseNumberPattern; collectStreetTokens uses it to locate the house number.
     */
    private static boolean hasCountryCodePrefix(final WordToken token) {

        final String text = token.getText();
        if (text == null) return false;
        final int cc = text.indexOf('~');
        return HouseNumberPattern.matchesHouseNumber(cc > 0 ? text.substring(0, cc) : text);
    }

    /**
     * True when the token is one ASCII letter and the stripped separator from preceding is exactly
     * "/".
     */
    private static boolean isSlashSeparatedLetter(final WordToken token, final WordToken preceding) {
        return separatorBetween(preceding, token).strip().equals("/") && token.getText() != null && token.getText().matches("[A-Za-z]");
    }

    /**
     * Semicolons and colons always end the street search; a '.' ends it unless the token before is
     * a street word or marker, so an abbreviated marker with its dot does not cut the street off.
     */
    private static boolean isBreakBoundary(final WordToken before, final WordToken token, final AddressContext context) {

        final String separator = separatorBetween(before, token);
        if (separator.contains(";") || separator.contains(":")) {
            return true;
        }
        return separator.contains(".") && !isStreetToken(before, context)
                && !context.markers().isMarker(MarkerType.ADDRESS_STREET, streetMarkerKey(before));
    }

    /**
     * groups may be null, leaving street and building number unset; city and city2 drop tokens
     * with the last-name flag, while the country is set only when no country token has it.
     */
    private static void fillAddressDto(final AddressDto dto, final TokenGroups groups, final AddressParts addressParts) {

        if (groups != null) {
            if (!groups.streetTokens().isEmpty()) {
                // The first street token goes to street and the whole run to streetName.
                dto.setStreet(groups.streetTokens().get(0));
                dto.setStreetName(new NGram(groups.streetTokens()));
            }
            if (!groups.postalTokens().isEmpty()) {
                dto.setBuildingNumber(new NGram(groups.postalTokens()));
            }
        }

        final List<WordToken> cityWords = new ArrayList<>();
        for (final WordToken word : addressParts.mainTokens()) {
            if (hasWordContent(word)) cityWords.add(word);
        }

        if (!cityWords.isEmpty()) {
            dto.setCity(new NGram(cityWords));
        }

        final List<WordToken> extra = addressParts.extraTokens().stream().filter(AddressExtractor::hasWordContent).toList();
        if (!extra.isEmpty()) {
            dto.setCity2(new NGram(extra));
        }

        if (addressParts.trailingTokens() != null && addressParts.trailingTokens().stream().allMatch(AddressExtractor::hasWordContent)) {
            dto.setCountry(new NGram(addressParts.trailingTokens()));
        }
    }

    /**
     * Markers are looked up by the profile's word, not by the raw token text.
     */
    private static String streetMarkerKey(final WordToken token) {

        return token.getProfile().getWord();
    }

    /**
     * Only the last-name flag is checked; the text may still be null.
     */
    private static boolean hasWordContent(final WordToken token) {
        return !token.getProfile().isLastNameFlag();
    }

    /**
     * Callers that allow one line break also accept a separation of 1.
     */
    private static boolean isSameLine(final WordToken first, final WordToken second) {

        return TokenProximity.separation(first, second) == 0;
    }

    /**
     * Rejects "" so that a missing separator, which separatorBetween returns as "", does not count
     * as whitespace.
     */
    private static boolean isBlankNonEmpty(final String value) {

        return !value.isEmpty() && value.isBlank();
    }

    /**
     * The next token's leading separator wins, the previous token's trailing one is the fallback,
     * and "" means neither has content.
     */
    private static String separatorBetween(final WordToken before, final WordToken after) {

        Separator separator = after.getLeadingSeparator();
        if (separator == null || separator.getContent() == null) {
            separator = before.getTrailingSeparator();
        }
        return separator == null || separator.getContent() == null ? "" : separator.getContent();
    }

    /**
     * True for text longer than MIN_TOKEN_SPAN characters or with a character that changes when
     * uppercased: "Polska" and "Nl" pass, "PL" and "USA" do not.
     */
    private static boolean isAbbreviationCandidate(final WordToken wordToken) {

        final String value = wordToken.getText();
        return value != null && (value.length() > MIN_TOKEN_SPAN || !value.equals(value.toUpperCase(ROOT_LOCALE)));
    }

    private static int countLetters(final String value) {

        int letters = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetter(value.charAt(i))) letters++;
        }
        return letters;
    }

    /**
     * Stops at the end of the chain, so the list may be shorter than count.
     */
    private static List<WordToken> takeTokens(final WordToken start, final int count) {

        final List<WordToken> tokens = new ArrayList<>(count);
        WordToken current = start;
        while (current != null && tokens.size() < count) {
            tokens.add(current);
            current = current.getNext();
        }
        return tokens;
    }

    /** Street markers, glued street types, known towns and country words taken from the dictionary. */
    private record AddressContext(MarkerRepo markers, Set<String> gluedStreetTypes, Set<String> globalTowns,
                                  Set<String> countryCodes) {

        /**
         * Glued street types and global towns come from the dictionary's important words; country
         * words come from AddressExtractor2.
         */
        AddressContext(final WordDictionary dictionary) {
            this(dictionary.getMarkers()
                  , loadImportantWords(dictionary, ImportantWords.GLUED_STREET_TYPES)
                  , loadImportantWords(dictionary, ImportantWords.GLOBAL_TOWNS)
                  , AddressExtractor2.getCountryWords(dictionary));
        }

        private static Set<String> loadImportantWords(final WordDictionary dictionary, final ImportantWords label) {

            if (dictionary.getImportantWords() == null) {
                return Set.of();
            }
            // A missing map or label yields an empty set, so lookups simply miss.
            final Set<String> words = (Set<String>) dictionary.getImportantWords().get(label);
            return words == null ? Set.of() : words;
        }
    }

    /**
     * mainTokens is the town, extraTokens the words between town and country (stored as city2),
     * trailingTokens the country or null when none was found.
     */
    private record AddressParts(List<WordToken> mainTokens, List<WordToken> extraTokens, List<WordToken> trailingTokens) {
    }

    /**
     * streetTokens form the street name; postalTokens hold the house number and an optional slash
     * letter.
     */
    private record TokenGroups(List<WordToken> streetTokens, List<WordToken> postalTokens) {
    }
}
