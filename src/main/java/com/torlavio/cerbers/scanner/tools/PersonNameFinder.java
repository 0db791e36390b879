package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Finds person names that directly follow an organization: a first name
 * followed by a last name, optionally followed by a second last name joined
 * by a hyphen. Runs only when the system property
 * {@code torlavio.names.officeHolders} is {@code true}, which is the default.
 */
public final class PersonNameFinder {

    // Enabled by torlavio.names.officeHolders
    private static final boolean officeHoldersEnabled =
            Boolean.parseBoolean(System.getProperty("torlavio.names.officeHolders", "true"));

    // Walks that yield more chains than this are discarded.
    private static final int MAX_CHAIN_LENGTH = 4;

    /**
     * Finds names starting on a token whose predecessor ends an organization.
     * Chains with a token that is already claimed are skipped; the tokens of
     * every accepted chain are claimed.
     */
    public static List<PersonDto> extract(final List<WordToken> tokens, final WordDictionary dictionary) {
        final List<PersonDto> persons = new ArrayList<>();
        if (!officeHoldersEnabled || tokens == null || dictionary == null) {
            return persons;
        }
        for (final WordToken token : tokens) {
            final WordToken organization = token.getPrevious();
            // The organization must end on the token right before the name, separated by exactly
            // one gap, so names glued to the organization or further away are skipped.
            if (organization == null || TokenProximity.separation(organization, token) != 1
                    || !isNameChain(organization, dictionary)) {
                continue;
            }
            for (final NameCandidate candidate : findChains(token)) {
                // A chain sharing any token with an earlier accepted name is dropped whole, so the
                // order of tokens decides which of two overlapping names wins.
                if (candidate.tokens().anyMatch(t -> t.getProfile().isLastNameFlag())) {
                    continue;
                }
                // Claim the name tokens.
                candidate.tokens().forEach(t -> t.getProfile().setLastNameFlag(true));
                persons.add(PersonDto.builder()
                        .firstNames(List.of(candidate.first()))
                        .lastName(candidate.second())
                        .lastName2(candidate.third())
                        .build());
            }
        }
        return persons;
    }

    /**
     * True when the run of gapless tokens ending at the given token is a
     * dictionary organization, either whole or without its last token.
     */
    private static boolean isNameChain(final WordToken startToken, final WordDictionary dictionary) {
        final List<WordToken> asciiChain = new ArrayList<>();
        // Walks backwards and prepends, so the list ends up in text order and stops at the first
        // token that has a gap before it.
        for (WordToken token = startToken; token != null; token = token.getPrevious()) {
            asciiChain.add(0, token);
            if (token.getPrevious() == null || TokenProximity.separation(token.getPrevious(), token) != 0) {
                break;
            }
        }
        // Trying the run without its last token also accepts an organization that is followed by
        // one gapless extra token.
        return OrganizationTool.isOrganization(asciiChain, dictionary)
                || (asciiChain.size() > 1 && OrganizationTool.isOrganization(
                        asciiChain.subList(0, asciiChain.size() - 1), dictionary));
    }

    /**
     * Walks the name chains starting at the token. Nothing is returned unless
     * the walk finished with at most {@link #MAX_CHAIN_LENGTH} chains.
     */
    private static List<NameCandidate> findChains(final WordToken startToken) {
        // Every token reached may start a new chain, since the continuation predicate accepts
        // every next token.
        final AddressChainWalker.ChainResult result = AddressChainWalker.walkChains(startToken,
                PersonNameFinder::lastToken, next -> true);
        // An unfinished walk or more than four chains yields nothing, rather than a partial list
        // of names.
        if (!result.isFinished() || result.chains().size() > MAX_CHAIN_LENGTH) {
            return List.of();
        }
        return result.chains().stream()
                .map(chain -> new NameCandidate(chain.get(0), chain.get(1),
                        chain.size() > 2 ? chain.get(2) : null))
                .toList();
    }

    /**
     * Returns the token the walk continues from, or null to end the walk when no name starts here.
     */
    private static WordToken lastToken(final WordToken startToken) {
        final NameCandidate candidate = matchChain(startToken);
        return candidate == null ? null : candidate.endToken();
    }

    /**
     * A first name joined to a last name, optionally followed by a second last
     * name joined by a hyphen.
     */
    private static NameCandidate matchChain(final WordToken startToken) {
        final WordToken lastNameToken = startToken.getNext();
        if (!startsWithFirstName(startToken) || lastNameToken == null
                || TokenProximity.separation(startToken, lastNameToken) != 0
                || !OrganizationTool.isBlankSeparator(lastNameToken.getLeadingSeparator()) || !isLastName(lastNameToken)
                // The case must match across the join.
                || isAllCaps(startToken) != isAllCaps(lastNameToken)) {
            return null;
        }
        final WordToken hyphenToken = lastNameToken.getNext();
        // The optional second last name must follow with no gap, carry a hyphen delimiter and
        // match the case of the first last name; otherwise the two-token name is kept.
        if (hyphenToken != null && TokenProximity.separation(lastNameToken, hyphenToken) == 0
                && hyphenToken.getLeadingSeparator() != null && "-".equals(hyphenToken.getLeadingSeparator().getContent())
                && isLastName(hyphenToken) && isAllCaps(hyphenToken) == isAllCaps(lastNameToken)) {
            return new NameCandidate(startToken, lastNameToken, hyphenToken);
        }
        return new NameCandidate(startToken, lastNameToken, null);
    }

    /**
     * A title-case word that is known as a first name or has a first-name score.
     */
    private static boolean startsWithFirstName(final WordToken token) {
        final ScoredWord scoredWord = token.getProfile();
        return scoredWord != null && isTitleCase(token)
                && (scoredWord.hasCategory(WordCategory.FIRST_NAME)
                        || scoredWord.getScore(WordCategory.FIRST_NAME) > 0.0);
    }

    private static boolean isLastName(final WordToken token) {
        final ScoredWord scoredWord = token.getProfile();
        return scoredWord != null && isTitleCase(token) && scoredWord.hasCategory(WordCategory.LAST_NAME);
    }

    /**
     * All-caps words pass; otherwise every n-gram part must start with an
     * uppercase letter and have a lowercase rest.
     */
    private static boolean isTitleCase(final WordToken token) {
        if (token.getText() == null || token.getText().isEmpty()) {
            return false;
        }
        if (isAllCaps(token)) {
            return true;
        }
        // Each n-gram part is checked on its own, so a joined entry passes only when every part is
        // capitalized.
        for (final String part : token.getText().split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
            if (part.isEmpty() || !Character.isUpperCase(part.charAt(0))
                    || !part.substring(1).equals(part.substring(1).toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAllCaps(final WordToken token) {
        final String literal = token.getText();
        // Single characters never count as all caps, so a one-letter initial must pass the
        // title-case check instead.
        return literal != null && literal.length() > 1 && literal.equals(literal.toUpperCase(Locale.ROOT));
    }

    private PersonNameFinder() {
    }

    private record NameCandidate(WordToken first, WordToken second, WordToken third) {

        Stream<WordToken> tokens() {
            return Stream.of(first, second, third).filter(Objects::nonNull);
        }

        WordToken endToken() {
            // The walk continues after the second last name when there is one.
            return third != null ? third : second;
        }
    }

}
