package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.Separator;
import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.TorlavioString;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerber.dictionary.organizations.OrgRecord;
import com.torlavio.cerber.dictionary.organizations.OrganizationsHandlerBase;
import com.torlavio.cerbers.scanner.dto.OrganizationDto;
import com.torlavio.cerbers.scanner.dto.OrganizationMarker;
import com.torlavio.cerbers.scanner.dto.PersonDto;
import com.torlavio.cerbers.scanner.dto.UnsupportedReading;
import com.torlavio.cerbers.scanner.patterns.NameChecks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Groups word tokens that most likely represent organization names.
 *
 * <p>Each behaviour can be switched off with a {@code torlavio.organization.*} system property.
 */
@Slf4j
public class OrganizationTool implements CandidateGrouper {

    /**
     * Upper bound on the number of words, not tokens, that one name span may hold; multi-word
     * tokens count once per word.
     */
    private static final int MAX_SPAN_TOKENS = 8;
    private static final int MAX_SHORT_RUN = 3;
    private static final int MIN_NAME_WORDS = 2;
    private static final int LINE_BREAK_GAP = 1;
    /**
     * Below this word score a token does not count as an ordinary dictionary word.
     */
    private static final double MIN_WORD_SCORE = 0.01;
    /**
     * Kept as a float so the comparison in isWeakOrganizationScore can cast the score down to the
     * same precision.
     */
    private static final float MAX_ORGANIZATION_SCORE = 0.15F;
    /**
     * Every switch below reads a torlavio.organization.* system property once, when the class
     * loads, and is on unless the property is set to something other than "true".
     */
    private static final boolean SOLE_TRADER_NEEDS_EVIDENCE = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.soleTraderNeedsEvidence", "true"));
    private static final boolean LEGAL_FORM_ADJACENCY = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.legalFormAdjacency", "true"));
    private static final boolean LEGAL_FORM_SPAN_MERGE = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.legalFormSpanMerge", "true"));
    private static final boolean LEGAL_FORM_MERGE_STOPS_AT_END = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.legalFormMergeStopsAtFormEnd", "true"));
    private static final boolean LEGAL_FORM_MERGE_STOPS_BETWEEN = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.legalFormMergeStopsBetweenItems", "true"));
    /**
     * A separator holding a bar, semicolon, colon, ellipsis character or two or more dots ends a
     * legal-form merge; a single period does not, so abbreviations such as "sp." stay joined.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[|;:\u2026]|\\.{2,}");
    private static final boolean WEB_PREFIX_IS_NO_ORGANIZATION = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.webAddressPrefixIsNoOrganization", "true"));
    private static final boolean LEGAL_FORM_ATTACHMENT = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.legalFormAttachment", "true"));
    private static final boolean SECOND_LEGAL_FORM = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.secondLegalForm", "true"));
    private static final boolean STATUS_PHRASE = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.statusPhrase", "true"));
    private static final boolean FORM_AFTER_PARENTHESIS = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.formAfterParenthesis", "true"));
    private static final boolean LEGAL_FORM_RUN = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.legalFormRun", "true"));
    private static final boolean FIELD_LABEL = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.fieldLabel", "true"));
    private static final int MAX_SEAT_GAP = 3;
    private static final boolean UNSUPPORTED_READING = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.unsupportedReading", "true"));
    private static final boolean TERRITORY_READING = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.territoryReading", "true"));
    private static final boolean CONFIRMED_GROWTH = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.confirmedGrowth", "true"));
    private static final boolean SEAT_LOCATIVE = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.seatLocative", "true"));
    private static final boolean SEAT_ENDS_NAME = Boolean.parseBoolean(
            System.getProperty("torlavio.organization.seatEndsName", "true"));
    /**
     * When off, growth and neighbour runs stay on one physical line instead of following wrapped
     * compound tokens onto the next line.
     */
    private static final boolean LINE_WRAP =
            Boolean.parseBoolean(System.getProperty("torlavio.organization.lineWrap", "true"));
    /**
     * Property that turns registered full-name detection on.
     */
    static final String REGISTERED_FULL_NAME_KEY = "torlavio.organization.registeredFullName";
    /**
     * A name split across lines must reach four words before it is looked up in the registry, so
     * short cross-line coincidences are not reported.
     */
    private static final int MIN_REGISTERED_TOKENS = 4;
    private static final boolean OFFICE_HEADING =
            Boolean.parseBoolean(System.getProperty("torlavio.organization.officeHeading", "true"));
    private static final double MIN_LEGAL_CONTEXT_SCORE = 0.3;
    /**
     * Matched against the last word before a person name, with REPRESENTATIVE_STEM as the start of
     * the word before it.
     */
    private static final String REPRESENTATIVE_PREPOSITION = "przez";
    private static final String REPRESENTATIVE_STEM = "reprezentowan";
    /**
     * Unlike the static switches, these flags and the instance fields below are read when the
     * instance is built, so tests can set the properties per instance.
     */
    private final OrganizationRules rules;
    private final boolean doubleSpacedText;
    private final boolean registeredFullName;
    static final String WRAPPED_LEGAL_FORM_KEY = "torlavio.organization.wrappedLegalForm";
    private final boolean wrappedLegalForm;
    static final String FUSED_LEGAL_FORM_END_KEY = "torlavio.organization.fusedLegalFormEnd";
    private final boolean fusedLegalFormEnd;
    static final String BRAND_AFTER_DASH_KEY = "torlavio.organization.brandAfterDash";
    private final boolean brandAfterDash;
    static final String NAME_NOT_OPENED_KEY = "torlavio.organization.nameNotOpenedByLowercaseShortWord";
    private final boolean nameNotOpenedByLowercaseShortWord;
    private static final int MIN_PERSON_WORDS = 2;
    private static final double MIN_SURNAME_SCORE = 0.05;
    private static final int MAX_LOOKAHEAD = 6;

    /**
     * Switches for the ambiguity decisions, read from {@code torlavio.organization.*} properties.
     */
    record OrganizationRules(
            boolean soleTraderAnchorIsPerson,
            boolean soleTraderSameBlock,
            boolean soleTraderRegistryInBlock,
            boolean splitWordReading,
            boolean representativeReading,
            boolean everydayWordReading) {

        /**
         * Each flag defaults to true when its property is absent.
         */
        static OrganizationRules fromSystemProperties() {
            return new OrganizationRules(
                    readRuleFlag("soleTraderAnchorIsPerson"),
                    readRuleFlag("soleTraderSameBlock"),
                    readRuleFlag("soleTraderRegistryInBlock"),
                    readRuleFlag("splitWordReading"),
                    readRuleFlag("representativeReading"),
                    readRuleFlag("everydayWordReading"));
        }

        private static boolean readRuleFlag(String name) {
            return Boolean.parseBoolean(
                    System.getProperty("torlavio.organization." + name, "true"));
        }

        public boolean isSoleTraderAnchorIsPerson() {
            return soleTraderAnchorIsPerson;
        }

        public boolean isSoleTraderSameBlock() {
            return soleTraderSameBlock;
        }

        public boolean isSoleTraderRegistryInBlock() {
            return soleTraderRegistryInBlock;
        }

        public boolean isSplitWordReading() {
            return splitWordReading;
        }

        public boolean isRepresentativeReading() {
            return representativeReading;
        }

        public boolean isEverydayWordReading() {
            return everydayWordReading;
        }
    }

    /**
     * Reads all rule flags and per-instance switches from system properties.
     */
    public OrganizationTool() {
        this(OrganizationRules.fromSystemProperties());
    }

    /**
     * Creates a grouper with explicit dictionary rules.
     *
     * @param rules dictionary rules used for the ambiguity decisions
     */
    OrganizationTool(final OrganizationRules rules) {
        // Text is treated as double spaced unless the property says otherwise; this affects
        // isFarApart.
        this(rules, Boolean.parseBoolean(
                System.getProperty("torlavio.organization.doubleSpacedText", "true")));
    }

    OrganizationTool(final OrganizationRules rules, final boolean doubleSpacedText) {
        this(rules, doubleSpacedText,
                Boolean.parseBoolean(System.getProperty(REGISTERED_FULL_NAME_KEY, "true")));
    }

    /**
     * The remaining switches are still read from system properties here, so only rules,
     * doubleSpacedText and registeredFullName can be set from code.
     */
    OrganizationTool(final OrganizationRules rules, final boolean doubleSpacedText,
                     final boolean registeredFullName) {
        this.rules = rules;
        this.doubleSpacedText = doubleSpacedText;
        this.registeredFullName = registeredFullName;
        this.wrappedLegalForm = Boolean.parseBoolean(
                System.getProperty(WRAPPED_LEGAL_FORM_KEY, "true"));
        this.fusedLegalFormEnd = Boolean.parseBoolean(
                System.getProperty(FUSED_LEGAL_FORM_END_KEY, "true"));
        this.brandAfterDash = Boolean.parseBoolean(
                System.getProperty(BRAND_AFTER_DASH_KEY, "true"));
        this.nameNotOpenedByLowercaseShortWord = Boolean.parseBoolean(
                System.getProperty(NAME_NOT_OPENED_KEY, "true"));
    }

    /**
     * Inflected forms of the municipality, county and voivodeship words; isLocativeWord accepts
     * these only in lowercase.
     */
    private static final Set<String> GMINA_WORDS = Set.of("gmina", "gminy", "gminie",
            "gminę", "gminą", "powiat", "powiatu", "powiatowi", "powiatem", "powiecie",
            "województwo", "województwa", "województwu", "województwem", "województwie");
    /**
     * Words naming a territorial unit.
     */
    private static final Set<String> LOCATIVE_WORDS = Stream.concat(GMINA_WORDS.stream(),
                    Stream.of("woj", "obręb", "obrębu", "obrębowi", "obrębem", "obrębie",
                            "miejscowość", "miejscowości", "miejscowością",
                            "sołectwo", "sołectwa", "sołectwu", "sołectwem", "sołectwie"))
            .collect(Collectors.toUnmodifiableSet());
    private static final int MAX_TITLE_TOKENS = 3;
    private static final int MIN_TITLE_TOKENS = 2;
    private static final int MIN_OFFICE_TOKENS = 2;
    private static final int MAX_OFFICE_TOKENS = 3;
    /**
     * Words joining two or more names.
     */
    static final Set<String> CONJUNCTIONS = Set.of("i", "oraz");
    /**
     * Words joined by the n-gram separator; used only by hasLegalFormSuffix in addition to the
     * legal forms.
     */
    private static final Set<String> COMPANY_SUFFIX_TOKENS = Set.of(
            "spółka~z~o~o", "sp~j", "sp~k", "sp~p");
    private static final int MAX_PARTNER_TOKENS = 3;
    private static final double MIN_NAME_SCORE = 0.25;
    private static final double MIN_LAST_NAME_SCORE = 0.25;
    /**
     * A word in this set never counts as a name word or as a short letter word, whatever its
     * length.
     */
    private static final Set<String> STOP_WORDS = Set.of(
            "aby", "albo", "ale", "bez", "czy", "dla", "gdy", "jak", "jest", "lub",
            "nad", "nie", "niż", "oraz", "pod", "przez", "przy", "się", "tak",
            "też", "tym", "pan", "pani", "pana", "panu", "panią", "panem", "panów",
            "państwo", "państwa", "a", "i", "o", "u", "w", "z", "do", "ku", "na",
            "od", "po", "we", "ze", "co", "by", "and", "for", "the"
    );
    /**
     * A token spelling one of these roles never joins a sole-trader run as a weak word.
     */
    private static final Set<String> SELLER_ROLE_WORDS = Set.of(
            "sprzedający", "sprzedająca", "sprzedawca", "kupujący", "kupująca",
            "wynajmujący", "wynajmująca", "najemca", "najemczyni",
            "darczyńca", "darczyńczyni", "obdarowany", "obdarowana",
            "wierzyciel", "dłużnik", "dłużniczka",
            "wnioskodawca", "wnioskodawczyni", "pełnomocnik",
            "pełnomocniczka", "świadek", "powód", "powódka",
            "pozwany", "pozwana", "stawający", "stawająca", "stawiający",
            "stawiająca", "zamawiający", "zamawiająca", "wykonawca",
            "wykonawczyni", "małżonek", "małżonka", "małżonkowie", "strona", "strony"
    );
    private static final int MAX_GROWTH_TOKENS = 8;
    private static final int MAX_GROWTH_STEPS = 6;
    private static final int MAX_CONTEXT_TOKENS = 15;
    private static final int MAX_SEARCH_TOKENS = 8;
    private static final int MAX_KEY_LENGTH = 40;
    private static final int MIN_SUB_UNIT_WORDS = 2;
    private static final int MAX_LEGAL_FORM_WORDS = 5;
    private static final int MAX_CHAIN_TOKENS = 5;
    private static final int MAX_NEIGHBOURS = 6;
    private static final Pattern ROMAN_NUMERAL_PATTERN = Pattern.compile("(?=[IVX])X{0,3}(IX|IV|V?I{0,3})");
    private static final Set<String> SHORT_CONJUNCTIONS = Set.of("i", "w");
    /**
     * Opening quotation marks accepted directly before a name word by isNameSeparator.
     */
    private static final String QUOTE_CHARS = "\u201e\"\u201c";
    /**
     * Grammatical endings of the word after a dash; together with a first word ending in "o" they
     * mark a dashed compound adjective.
     */
    private static final Pattern GRAMMATICAL_ENDING_PATTERN = Pattern.compile(
            "(y|i|a|e|\u0105|ego|emu|ej|ym|im|ych|ich|ymi|imi)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Set<String> ENGLISH_LEGAL_FORMS = Set.of(
            "ltd", "inc", "limited", "gmbh", "llc", "plc", "pty~ltd");
    private static final Set<String> COMPOUND_LEGAL_FORMS = Set.of(
            "f~h~u", "fhu", "p~h~u", "phu", "p~p~h~u", "pphu", "z~p~h~u", "zphu", "h~u", "hu");
    /**
     * Spelling variants of the limited-company form, written with the n-gram separator between the
     * pieces.
     */
    private static final Set<String> POLISH_LEGAL_FORMS = Set.of(
            "sp~zo~o", "sp~z~oo", "spz~o~o", "spz~oo", "spzoo",
            "sp~o~o", "spoo", "z~o~o", "sp~z~o", "sp~z~oo~o");
    private static final Set<String> PARTNERSHIP_FORMS = Set.of(
            "sp~k", "s~k", "spółka~komandytowa", "sp~k~a", "s~k~a", "ska", "spółka~komandytowo~akcyjna");
    private static final int MAX_WORDS_BEFORE = 3;
    /**
     * Partnership forms split once into word lists for endsWithPhrase.
     */
    private static final List<List<String>> PARTNERSHIP_TOKENS = splitPhrases(PARTNERSHIP_FORMS);
    private static final int MAX_BRAND_TOKENS = 3;
    private static final List<MarkerType> REGISTRY_MARKERS = List.of(
            MarkerType.COMPANY_REGISTER_ID, MarkerType.TAX_ID,
            MarkerType.BUSINESS_STATISTICAL_ID, MarkerType.NATIONAL_ID);
    /**
     * Claimed tokens have their last-name flag set; every pass below skips tokens that an earlier
     * pass has already flagged, so the order of the passes decides which pass owns a token.
     */
    private static final int MIN_SOURCE_LINES = 1;

    @Override
    public List<OrganizationDto> groupCandidates(List<WordToken> tokens, List<PersonDto> persons,
                                                 WordDictionary dictionary) {
        // Starts as the shared immutable empty list; every add below first swaps in an ArrayList,
        // so skipping that swap would throw.
        List<OrganizationDto> groups = List.of();
        // One matcher for all tokens of the document; its two numbers are passed on unchanged.
        final OrganizationNameMatcher matcher = new OrganizationNameMatcher(dictionary, 2, 5);

        for (WordToken token : tokens) {
            ScoredWord profile = token.getProfile();
            // A token claimed by an earlier grouper or by an earlier iteration is never considered
            // again.
            if (profile == null || profile.isLastNameFlag() || profile.isMarked()) {
                continue;
            }
            double organizationScore = profile.getScore(WordCategory.ORGANIZATION);
            // Positive score path. Every exclusion runs before the registry lookup, so a token
            // that looks like a legal form, a registry label, a field label, ordinary words, a
            // form run or a web address prefix is never grouped here.
            if (organizationScore > 0.0 && !containsLegalFormWord(token, dictionary)
                    && !isPersonNameShape(token, dictionary)
                    && !isLowercaseWordPhrase(token, dictionary)
                    && !isFieldLabelNearby(token, dictionary)
                    && !isLegalFormRun(List.of(token), dictionary)
                    && !(WEB_PREFIX_IS_NO_ORGANIZATION && isWebAddress(token))) {
                List<WordToken> match = findBestOrganizationMatch(token, dictionary);
                // Any one of four kinds of evidence is enough: a registry match, two name words in
                // a multi-word token, a curated short name or an organization word.
                boolean matched = (match != null) || (token.getWordCount() >= MIN_NAME_WORDS
                        && hasTwoNameWords(token.getText()))
                        || isShortOrganizationName(token, dictionary)
                        || isOrganizationCandidate(token, dictionary);
                if (matched) {
                    // A registry match may cover following tokens; otherwise the group is the
                    // token alone.
                    List<WordToken> group = match != null ? match : List.of(token);
                    for (WordToken member : group) {
                        // Members of a registry match can be tokens without a profile, so the null
                        // check is needed here, unlike in the fused branch.
                        if (member.getProfile() != null) {
                            member.getProfile().setLastNameFlag(true);
                        }
                    }
                    if (groups.isEmpty()) {
                        groups = new ArrayList<>();
                    }
                    OrganizationDto candidate = new OrganizationDto(group);
                    if (UNSUPPORTED_READING) {
                        // match == null tells readingsFor that no registry record backed the
                        // group.
                        readingsFor(token, group, match == null, dictionary)
                                .forEach(candidate::addUnsupportedReading);
                    }
                    groups.add(candidate);
                }
                // A token with a positive score never reaches the fused check, even when it was
                // not matched.
                continue;
            }
            // Only an exactly zero score is tried as a fused name; a negative score is skipped
            // entirely.
            if (organizationScore == 0.0) {
                List<WordToken> fused = findFusedTokens(token, dictionary, matcher);
                if (!fused.isEmpty()) {
                    for (WordToken member : fused) {
                        member.getProfile().setLastNameFlag(true);
                    }
                    if (groups.isEmpty()) {
                        groups = new ArrayList<>();
                    }
                    groups.add(new OrganizationDto(fused, OrganizationMarker.FUSED_TOKEN));
                }
            }
        }
        // Collected after the first pass but including claimed tokens; collectLegalFormSpans skips
        // the claimed ones itself.
        List<WordToken> legalFormTokens = collectLegalFormTokens(tokens, dictionary);
        // Registered cross-line spans run before the legal-form spans, so a token they claim
        // cannot be pulled into a name before a legal form.
        List<OrganizationDto> registeredSpans = collectRegisteredNameSpans(tokens, legalFormTokens, dictionary);
        if (!registeredSpans.isEmpty()) {
            if (groups.isEmpty()) {
                groups = new ArrayList<>();
            }
            groups.addAll(registeredSpans);
        }
        List<OrganizationDto> legalFormSpans = collectLegalFormSpans(legalFormTokens, dictionary);
        if (!legalFormSpans.isEmpty()) {
            if (groups.isEmpty()) {
                groups = new ArrayList<>();
            }
            groups.addAll(legalFormSpans);
        }
        // Sole-trader spans come last because they only take tokens still unclaimed and next to
        // recognized persons.
        Map<WordToken, PersonDto> personTokens = indexPersonTokens(persons);
        List<OrganizationDto> personSpans = collectPersonNameSpans(tokens, personTokens.keySet(), dictionary);
        if (!personSpans.isEmpty()) {
            if (groups.isEmpty()) {
                groups = new ArrayList<>();
            }
            groups.addAll(personSpans);
        }
        // Growth and merging must finish before the everyday-word check and the legal-form
        // attachment, which look at the final spans.
        groups = mergeAdjacentSpans(groups, legalFormTokens, personTokens, dictionary);
        if (rules.isEverydayWordReading()) {
            for (OrganizationDto group : groups) {
                // The everyday reading is judged on the merged group, so a merge that adds an
                // organization-scored token removes it.
                if (isLegalFormSpan(group, dictionary)) {
                    group.addUnsupportedReading(UnsupportedReading.EVERYDAY_WORD);
                }
            }
        }
        // Attachment runs last so a legal form after a grown or merged span is appended to the
        // final span.
        return LEGAL_FORM_ATTACHMENT ? attachNameSpans(groups, legalFormTokens, dictionary) : groups;
    }

    /**
     * Finds names written across wrapped lines that match a registered entity.
     *
     * @param tokens document tokens
     * @param legalFormTokens tokens starting a legal form
     * @param dictionary dictionary with injected organization info
     * @return detected organization groups
     */
    private List<OrganizationDto> collectRegisteredNameSpans(List<WordToken> tokens, List<WordToken> legalFormTokens,
                                                             WordDictionary dictionary) {
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        // Needs both the registered-name switch and line wrapping, since only spans crossing a
        // line break are reported here.
        if (!registeredFullName || !LINE_WRAP || organizationInfo == null) {
            return List.of();
        }
        // Identity set: a token is excluded as the very instance that starts a legal form,
        // whatever equals says.
        Set<WordToken> legalForms = Collections.newSetFromMap(new IdentityHashMap<>());
        legalForms.addAll(legalFormTokens);
        List<OrganizationDto> groups = new ArrayList<>();
        for (WordToken token : tokens) {
            // Same exclusions as the first pass, plus legal-form start tokens, so a registered
            // span never opens with a form.
            if (!isUnclaimedToken(token) || !isNameLikeToken(token)
                    || legalForms.contains(token) || containsLegalFormWord(token, dictionary)
                    || isPersonNameShape(token, dictionary)
                    || isLowercaseWordPhrase(token, dictionary)
                    || isFieldLabelNearby(token, dictionary)) {
                continue;
            }
            List<WordToken> group = findRegisteredNameRun(token, organizationInfo);
            if (!group.isEmpty()) {
                for (WordToken member : group) {
                    // Claiming at once keeps a later token of the same run from starting a second,
                    // overlapping span.
                    member.getProfile().setLastNameFlag(true);
                }
                groups.add(new OrganizationDto(group, OrganizationMarker.REGISTERED_NAME_ACROSS_LINES));
            }
        }
        return groups;
    }

    /**
     * Grows a span forward from a token and returns the longest span that crosses
     * a line break and spells a registered entity.
     *
     * @param token first token of the potential name
     * @param organizationInfo registry client
     * @return the matching span, or an empty list
     */
    private List<WordToken> findRegisteredNameRun(WordToken token, OrganizationsHandlerBase organizationInfo) {
        List<WordToken> run = new ArrayList<>();
        List<String> words = new ArrayList<>();
        List<WordToken> found = List.of();
        boolean lineWrapped = false;
        WordToken current = token;
        // Stops at the first claimed token, so a span never takes a token owned by another group.
        while (current != null && isUnclaimedToken(current)) {
            if (!run.isEmpty()) {
                WordToken last = run.get(run.size() - 1);
                // The run must stay on one line or a wrapped line and must not skip more than one
                // separation step.
                if (!isSameRun(last, current) || !isCloseNeighbour(last, current)) {
                    break;
                }
                // Remembers whether any step crossed lines; only spans that crossed one are
                // accepted.
                lineWrapped = lineWrapped || last.getLineIndex() != current.getLineIndex();
            }
            List<String> tokenWords = wordsOf(List.of(current));
            // Stops before the span exceeds eight words; a token is never split to fit.
            if (words.size() + tokenWords.size() > MAX_SPAN_TOKENS) {
                break;
            }
            run.add(current);
            words.addAll(tokenWords);
            // Keeps growing after a hit and overwrites found, so the longest matching span wins.
            // With "Alfa Beta" on one line and "Gamma Delta" on the next, four words are looked up
            // once the second line is reached.
            if (lineWrapped && words.size() >= MIN_REGISTERED_TOKENS
                    && hasTwoNameWords(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, words))
                    && isRegisteredName(words, organizationInfo)) {
                // A copy, because run keeps growing after this point.
                found = List.copyOf(run);
            }
            current = current.getNext();
        }
        return found;
    }

    /**
     * Collects tokens that start a known legal form.
     *
     * @param tokens document tokens
     * @param dictionary dictionary with legal form markers
     * @return legal form tokens
     */
    private List<WordToken> collectLegalFormTokens(List<WordToken> tokens, WordDictionary dictionary) {
        Set<String> legalForms = allLegalForms(dictionary);
        List<WordToken> legalFormTokens = new ArrayList<>();
        for (WordToken token : tokens) {
            // Tokens without a profile can never be claimed, so they are not offered as legal
            // forms.
            if (token.getProfile() == null) {
                continue;
            }
            if (containsLegalForm(token, legalForms)) {
                legalFormTokens.add(token);
            }
        }
        return legalFormTokens;
    }

    /**
     * Finds an organization name fused without spaces in a single token or in a
     * run of tokens joined without whitespace.
     *
     * @param token fused token
     * @param dictionary dictionary with the known words
     * @param matcher organization name matcher
     * @return tokens forming the organization span, or an empty list
     */
    private List<WordToken> findFusedTokens(WordToken token, WordDictionary dictionary, OrganizationNameMatcher matcher) {
        String text = token.getText();
        // Only letters, 8 to 40 characters; shorter words give too many chance matches and
        // MAX_KEY_LENGTH also limits the joined run below.
        if (text.length() < 8 || text.length() > MAX_KEY_LENGTH || !StringUtils.isAlpha(text)) {
            return List.of();
        }
        // ordinary dictionary words are not fused organization names
        if (dictionary.isInDictionary(new TorlavioString(text.toLowerCase(Locale.ROOT)))) {
            return List.of();
        }
        // The token alone is tried before joining neighbours, so a self-contained match does not
        // pull in adjacent tokens.
        if (matcher.matchOrganization(text).isPresent()) {
            return List.of(token);
        }
        List<WordToken> adjacent = collectAdjacentWords(token);
        // A single-token run was already tried above.
        if (adjacent.size() > 1) {
            StringBuilder run = new StringBuilder();
            for (WordToken member : adjacent) {
                run.append(member.getText());
            }
            // The joined text must also fit the 40-character limit.
            if (run.length() <= MAX_KEY_LENGTH
                    && matcher.matchOrganization(run.toString()).isPresent()) {
                return adjacent;
            }
        }
        return List.of();
    }

    /**
     * Collects alphabetic tokens of the same line joined to a token by separators
     * without whitespace.
     *
     * @param token anchor token
     * @return joined tokens in reading order, including the anchor
     */
    private List<WordToken> collectAdjacentWords(WordToken token) {
        // LinkedList so backward neighbours can be put first and the result stays in reading
        // order.
        LinkedList<WordToken> result = new LinkedList<>();
        result.add(token);
        WordToken previous = token;
        // Walks backward first, so backward neighbours use up the five-token budget before forward
        // ones.
        while (result.size() < MAX_CHAIN_TOKENS && previous.getPrevious() != null
                && isSpacelessSeparator(previous.getLeadingSeparator())) {
            WordToken candidate = previous.getPrevious();
            // Stops at a claimed, profile-less, non-alphabetic or next-line token; such a token
            // also ends the chain for anything beyond it.
            if (candidate.getProfile() == null || candidate.getProfile().isLastNameFlag()
                    || candidate.getLineIndex() != token.getLineIndex()
                    || !StringUtils.isAlpha(candidate.getText())) {
                break;
            }
            result.addFirst(candidate);
            previous = candidate;
        }
        previous = token;
        while (result.size() < MAX_CHAIN_TOKENS && previous.getNext() != null
                && isSpacelessSeparator(previous.getTrailingSeparator())) {
            WordToken candidate = previous.getNext();
            if (candidate.getProfile() == null || candidate.getProfile().isLastNameFlag()
                    || candidate.getLineIndex() != token.getLineIndex()
                    || !StringUtils.isAlpha(candidate.getText())) {
                break;
            }
            result.addLast(candidate);
            previous = candidate;
        }
        return result;
    }

    private boolean isSpacelessSeparator(Separator separator) {
        if (separator == null || separator.getContent() == null || separator.getContent().isEmpty()) {
            return false;
        }
        // Only a non-empty separator without any whitespace joins tokens; a missing or empty
        // separator does not.
        return separator.getContent().chars().noneMatch(Character::isWhitespace);
    }

    /**
     * Collects sole-trader organization groups next to tokens already recognized as names of people.
     *
     * @param tokens document tokens
     * @param personTokens tokens already recognized as private persons
     * @param dictionary dictionary with label markers
     * @return organization groups around recognized persons
     */
    private List<OrganizationDto> collectPersonNameSpans(List<WordToken> tokens, Set<WordToken> personTokens,
                                                         WordDictionary dictionary) {
        List<OrganizationDto> groups = List.of();
        for (WordToken token : tokens) {
            // Only the first anchor of a run of adjacent name anchors starts a search, so one
            // person name yields one span.
            if (!isNameAnchor(token, personTokens) || isNameAnchor(token.getPrevious(), personTokens)) {
                continue;
            }
            // The name before the person is preferred; the text after it is tried only when
            // nothing was found before.
            List<WordToken> backward = collectNeighbourRun(token, false, dictionary);
            if (!backward.isEmpty()) {
                groups = appendPersonNameSpan(groups, backward, token, dictionary);
                continue;
            }
            // no name before the person: look after the last token of the person name
            WordToken last = token;
            // Skips over the rest of the person name so the forward search starts after its last
            // token.
            while (isNameAnchor(last.getNext(), personTokens)) {
                last = last.getNext();
            }
            List<WordToken> forward = collectNeighbourRun(last, true, dictionary);
            if (!forward.isEmpty()) {
                groups = appendPersonNameSpan(groups, forward, token, dictionary);
            }
        }
        return groups;
    }

    private List<OrganizationDto> appendPersonNameSpan(List<OrganizationDto> groups, List<WordToken> group,
                                                       WordToken anchor, WordDictionary dictionary) {
        for (WordToken member : group) {
            member.getProfile().setLastNameFlag(true);
        }
        OrganizationDto candidate = new OrganizationDto(group, OrganizationMarker.PERSON_NAME_BESIDE);
        // The split-word reading is added when any member, joined with a directly adjacent word,
        // spells a dictionary word.
        if (rules.isSplitWordReading() && group.stream().anyMatch(token -> hasJoinableNeighbour(token, dictionary))) {
            candidate.addUnsupportedReading(UnsupportedReading.SPLIT_WORD);
        }
        if (rules.isRepresentativeReading() && hasRepresentativePreposition(anchor)) {
            candidate.addUnsupportedReading(UnsupportedReading.REPRESENTATIVE);
        }
        // The incoming list may be the immutable empty list, so a fresh one is made on first use.
        List<OrganizationDto> result = groups.isEmpty() ? new ArrayList<>() : groups;
        result.add(candidate);
        return result;
    }

    /**
     * Maps recognized private persons to their person records.
     *
     * @param persons persons detected by the person grouper
     * @return lookup of first and last name tokens to their person
     */
    private static Map<WordToken, PersonDto> indexPersonTokens(List<PersonDto> persons) {
        // Identity map: a PersonDto is looked up by the exact token instances it holds.
        Map<WordToken, PersonDto> personTokens = new IdentityHashMap<>();
        for (PersonDto person : persons) {
            if (person.getFirstNames() != null) {
                person.getFirstNames().forEach(token -> personTokens.put(token, person));
            }
            // A missing last name or second last name puts a null key, which IdentityHashMap
            // allows and the next line removes.
            personTokens.put(person.getLastName(), person);
            personTokens.put(person.getLastName2(), person);
        }
        personTokens.remove(null);
        return personTokens;
    }

    /**
     * Checks whether a token anchors a sole-trader name as a name of a private person.
     *
     * @param token candidate token
     * @param personTokens tokens recognized as parts of private person names
     * @return true when the token exists and is a name anchor
     */
    private boolean isNameAnchor(WordToken token, Set<WordToken> personTokens) {
        if (token == null) {
            return false;
        }
        ScoredWord profile = token.getProfile();
        return profile != null
                && profile.isLastNameFlag()
                && (profile.getScore(WordCategory.FIRST_NAME) >= MIN_NAME_SCORE
                || profile.getScore(WordCategory.LAST_NAME) >= MIN_LAST_NAME_SCORE)
                && (!rules.isSoleTraderAnchorIsPerson() || personTokens.contains(token));
    }

    /**
     * Checks whether the token joined with a directly adjacent neighbour forms a dictionary word.
     */
    private boolean hasJoinableNeighbour(WordToken token, WordDictionary dictionary) {
        String[] words = token.getText().split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        WordToken next = token.getNext();
        // A null separator counts as blank, so a token with no recorded separator is treated as
        // directly joined.
        if (next != null && isBlankSeparator(next.getLeadingSeparator())) {
            String[] following = next.getText().split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            // Joins the last word of this token with the first word of the next, e.g. "Kowal" and
            // "ski" spelling one dictionary word.
            if (isJoinedWordInDictionary(words[words.length - 1], following[0], dictionary)) {
                return true;
            }
        }
        WordToken previous = token.getPrevious();
        if (previous != null && isBlankSeparator(token.getLeadingSeparator())) {
            String[] preceding = previous.getText().split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            return isJoinedWordInDictionary(preceding[preceding.length - 1], words[0], dictionary);
        }
        return false;
    }

    private boolean isJoinedWordInDictionary(String left, String right, WordDictionary dictionary) {
        // Both halves must be letters only and at least three characters long, and not stop words.
        if (!StringUtils.isAlpha(left) || !StringUtils.isAlpha(right)
                || !isNameWord(left.toLowerCase(Locale.ROOT))
                || !isNameWord(right.toLowerCase(Locale.ROOT))) {
            return false;
        }
        DictionaryEntry entry = dictionary.getEntry((left + right).toLowerCase(Locale.ROOT));
        // The joined word must be an ordinary word with at least the minimal word score.
        return entry != null && entry.getScore(DictionaryEntry.ScoreType.WORD) >= MIN_WORD_SCORE;
    }

    static boolean isBlankSeparator(Separator separator) {
        return separator == null || separator.getContent() == null || separator.getContent().isBlank();
    }

    /**
     * Recognizes a person introduced by the phrase "reprezentowan... przez".
     */
    private boolean hasRepresentativePreposition(WordToken anchor) {
        List<WordToken> preceding = new ArrayList<>(2);
        WordToken cursor = anchor.getPrevious();
        // Looks at no more than two tokens before the anchor; multi-word tokens may give more
        // words, and only the last two count.
        while (cursor != null && preceding.size() < 2) {
            preceding.add(0, cursor);
            cursor = cursor.getPrevious();
        }
        List<String> words = wordsOf(preceding);
        int size = words.size();
        // The preposition must be the very last word and the word before it must start with the
        // stem.
        return size >= 2 && words.get(size - 1).equals(REPRESENTATIVE_PREPOSITION)
                && words.get(size - 2).startsWith(REPRESENTATIVE_STEM);
    }

    /**
     * Collects a run of weak word tokens directly neighbouring a name anchor on one side.
     * At most one short letter word may join the run.
     *
     * @param anchor name anchor token
     * @param forward true to walk to the next tokens, false to the previous ones
     * @param dictionary dictionary with the real words
     * @return the neighbouring token run, or an empty list
     */
    private List<WordToken> collectNeighbourRun(WordToken anchor, boolean forward, WordDictionary dictionary) {
        WordToken first = forward ? anchor.getNext() : anchor.getPrevious();
        if (first == null) {
            return List.of();
        }
        // The line of the first neighbour; used as the limit only when line wrapping is off.
        int blockLine = first.getLineIndex();
        Deque<WordToken> run = new ArrayDeque<>();
        WordToken previous = anchor;
        WordToken current = first;
        boolean joinedBrand = false;
        boolean confirmed = false;
        int joined = 0;
        // At most six tokens. With the block rule on, a step more than one line apart ends the run
        // unless the text is double spaced and the tokens are linked.
        while (joined < MAX_LOOKAHEAD && current != null
                && (LINE_WRAP ? isSameRun(previous, current) : current.getLineIndex() == blockLine)
                && (!rules.isSoleTraderSameBlock() || !isFarApart(previous, current, forward))) {
            if (isWeakWordToken(current, dictionary)) {
                confirmed = true;
            } else {
                // Only one short letter word may join, and only a weak word confirms the run, so a
                // run of short words alone is dropped.
                if (joinedBrand || !isShortLetterWord(current, dictionary)) {
                    break;
                }
                joinedBrand = true;
            }
            if (forward) {
                // A deque keeps reading order in both directions.
                run.addLast(current);
            } else {
                run.addFirst(current);
            }
            previous = current;
            current = forward ? current.getNext() : current.getPrevious();
            joined++;
        }
        if (!confirmed) {
            return List.of();
        }
        List<WordToken> tokens = new ArrayList<>(run);
        // With the evidence rule on, one member must be an organization word or the whole run is
        // dropped.
        return passesNameEvidence(tokens, dictionary) ? tokens : List.of();
    }

    /**
     * Verifies that a name group found next to a person has organization evidence.
     *
     * @param group candidate name group
     * @return true when some member of the group is an organization word
     */
    private boolean passesNameEvidence(List<WordToken> group, WordDictionary dictionary) {
        // When evidence is not required, any confirmed run is accepted.
        if (!SOLE_TRADER_NEEDS_EVIDENCE) {
            return true;
        }
        for (WordToken member : group) {
            if (isOrganizationWord(member, dictionary, rules.isSoleTraderRegistryInBlock())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recognizes a name-like token that is not an ordinary dictionary word, a legal form
     * or a contract role word.
     *
     * @param token checked token
     * @param dictionary dictionary with the real words
     * @return true when the token is a weak word token
     */
    private boolean isWeakWordToken(WordToken token, WordDictionary dictionary) {
        ScoredWord profile = token.getProfile();
        return profile != null
                && !profile.isLastNameFlag()
                && !profile.isMarked()
                && isNameLikeToken(token)
                && profile.getScore(WordCategory.WORD) < MIN_WORD_SCORE
                && !containsLegalFormWord(token, dictionary)
                && !SELLER_ROLE_WORDS.contains(token.getText().toLowerCase(Locale.ROOT));
    }

    /**
     * Grows, merges and joins organization spans.
     *
     * @param organizations organization groups found so far
     * @param legalFormTokens tokens starting a legal form
     * @param personTokens recognized person tokens
     * @param dictionary dictionary
     * @return the merged groups
     */
    private List<OrganizationDto> mergeAdjacentSpans(List<OrganizationDto> organizations, List<WordToken> legalFormTokens,
                                                     Map<WordToken, PersonDto> personTokens, WordDictionary dictionary) {
        // Growth runs on every span first; office merging and linked merging then work on the
        // grown spans.
        List<OrganizationDto> merged = growSpans(organizations, personTokens.keySet(), dictionary);
        if (OFFICE_HEADING) {
            merged = mergeOrganizationSpans(merged, personTokens, dictionary);
        }
        // Merging and joining need at least two spans.
        if (merged.size() < 2) {
            return merged;
        }
        return joinAdjacentSpans(mergeLinkedSpans(merged, legalFormTokens, dictionary));
    }

    /**
     * Merges the spans that together precede one legal form.
     */
    private List<OrganizationDto> mergeLinkedSpans(List<OrganizationDto> organizations, List<WordToken> legalFormTokens,
                                                   WordDictionary dictionary) {
        // Nothing to merge without legal forms or with the switch off.
        if (!LEGAL_FORM_SPAN_MERGE || legalFormTokens.isEmpty()) {
            return organizations;
        }
        // Maps each token instance to the index of the span holding it; a token in two spans keeps
        // the later index.
        Map<WordToken, Integer> spanIndex = new IdentityHashMap<>();
        for (int index = 0; index < organizations.size(); index++) {
            for (WordToken word : organizations.get(index).getName()) {
                spanIndex.put(word, index);
            }
        }
        // Union-find over span indices; each span starts as its own root.
        int[] parents = new int[organizations.size()];
        for (int index = 0; index < parents.length; index++) {
            parents[index] = index;
        }
        boolean joined = false;
        for (WordToken legalForm : legalFormTokens) {
            List<Integer> linked = collectSpansBeforeForm(legalForm, spanIndex, dictionary);
            for (int index = 1; index < linked.size(); index++) {
                // All spans in front of one legal form are joined to the first one found, which is
                // the nearest to the form.
                joined |= union(parents, linked.get(0), linked.get(index));
            }
        }
        // The original list is returned unchanged when nothing was joined.
        return joined ? mergeByRoot(organizations, parents) : organizations;
    }

    /**
     * Walks back from a legal form and collects the indices of the spans standing before it.
     */
    private List<Integer> collectSpansBeforeForm(WordToken legalForm, Map<WordToken, Integer> spanIndex,
                                                 WordDictionary dictionary) {
        List<Integer> spans = new ArrayList<>();
        boolean nameSeen = false;
        Set<String> formEnds = new HashSet<>();
        // With the switch on, the end of a multi-word legal form also ends the walk; compound
        // trade forms are left out of this check.
        if (LEGAL_FORM_MERGE_STOPS_AT_END) {
            formEnds.addAll(allLegalForms(dictionary));
            formEnds.removeAll(COMPOUND_LEGAL_FORMS);
        }
        WordToken formStart = null;
        WordToken cursor = legalForm.getPrevious();
        // Walks back at most six tokens, staying on one line or a wrapped line, and stops at a
        // strong separator when that switch is on.
        for (int steps = 0; steps < MAX_LOOKAHEAD && cursor != null && isSameRun(cursor, cursor.getNext())
                && (!LEGAL_FORM_MERGE_STOPS_BETWEEN || !isStrongSeparatorBetween(cursor, cursor.getNext()));
                cursor = cursor.getPrevious(), steps++) {
            // Detects a legal form ending at the cursor; while inside it, tokens count as form
            // tokens until its first token is passed.
            if (formStart == null) {
                formStart = findLegalFormStart(cursor, formEnds);
            }
            Integer span = spanIndex.get(cursor);
            boolean inForm = formStart != null || containsLegalFormWord(cursor, dictionary);
            if (cursor == formStart) {
                formStart = null;
            }
            // A token outside every span ends the walk, except form tokens met before any span was
            // collected.
            if (span == null) {
                if (!inForm || !spans.isEmpty()) {
                    break;
                }
            } else {
                // A form token after a name span ends the walk, so an earlier organization with
                // its own form is not merged in.
                if (inForm && nameSeen) {
                    break;
                }
                // Records that at least one span stood outside a legal form.
                nameSeen |= !inForm;
                if (!spans.contains(span)) {
                    spans.add(span);
                }
            }
        }
        // Spans made only of legal-form words are never merged.
        return nameSeen ? spans : List.of();
    }

    /**
     * Finds the first token of the longest legal form that ends at the given token.
     */
    private WordToken findLegalFormStart(WordToken token, Set<String> legalForms) {
        // Compares lowercase words; only the last word of the token has to end the form.
        String[] words = token.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        String lastWord = words[words.length - 1];
        WordToken start = null;
        int startLength = 0;
        for (String form : legalForms) {
            String[] phrase = form.split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            // Only forms longer than the best so far are tried, so the longest form ending at the
            // token wins.
            if (phrase.length > startLength && phrase[phrase.length - 1].equals(lastWord)) {
                WordToken candidate = token;
                // Tries each start position up to the form length back and accepts one whose match
                // ends exactly at this token.
                for (int step = 0; step < phrase.length && candidate != null;
                        step++, candidate = candidate.getPrevious()) {
                    List<WordToken> match = matchPhrase(candidate, phrase);
                    if (!match.isEmpty() && match.get(match.size() - 1) == token) {
                        start = candidate;
                        startLength = phrase.length;
                        break;
                    }
                }
            }
        }
        return start;
    }

    /**
     * Recognizes a token followed by "://" or a "www." prefix.
     */
    static boolean isWebAddress(WordToken token) {
        Separator separator = token.getTrailingSeparator();
        String content = separator == null ? null : separator.getContent();
        if (content != null && token.getText() != null) {
            // && binds before ||: any token followed by "://" counts, and "www" counts only when a
            // period follows.
            return content.startsWith("://") || token.getText().equalsIgnoreCase("www") && content.startsWith(".");
        }
        return false;
    }

    private static boolean isStrongSeparatorBetween(WordToken token, WordToken next) {
        return isStrongSeparator(separatorBetween(token, next));
    }

    private static boolean isStrongSeparator(Separator separator) {
        return separator != null && separator.getContent() != null
                && SEPARATOR_PATTERN.matcher(separator.getContent()).find();
    }

    private static Separator separatorBetween(WordToken token, WordToken next) {
        Separator separator = next.getLeadingSeparator();
        boolean empty = separator == null || separator.getContent() == null || separator.getContent().isEmpty();
        // Falls back to the trailing separator of the first token only when the leading one of the
        // next is missing or empty.
        return empty && token.getTrailingSeparator() != null ? token.getTrailingSeparator() : separator;
    }

    private boolean union(int[] parents, int first, int second) {
        int firstRoot = findRoot(parents, first);
        int secondRoot = findRoot(parents, second);
        if (firstRoot == secondRoot) {
            return false;
        }
        // The smaller index becomes the root, so the root of a merged set is always its first span
        // in list order.
        parents[Math.max(firstRoot, secondRoot)] = Math.min(firstRoot, secondRoot);
        return true;
    }

    private int findRoot(int[] parents, int index) {
        int root = index;
        while (parents[root] != root) {
            // No path compression; the sets stay small.
            root = parents[root];
        }
        return root;
    }

    private List<OrganizationDto> mergeByRoot(List<OrganizationDto> organizations, int[] parents) {
        // LinkedHashMap keeps the first span order; because the root is the smallest index, each
        // root is met at its own position.
        Map<Integer, List<WordToken>> wordsByRoot = new LinkedHashMap<>();
        Map<Integer, List<OrganizationDto>> spansByRoot = new LinkedHashMap<>();
        for (int index = 0; index < organizations.size(); index++) {
            wordsByRoot.computeIfAbsent(findRoot(parents, index), root -> new ArrayList<>())
                    .addAll(organizations.get(index).getName());
            spansByRoot.computeIfAbsent(findRoot(parents, index), root -> new ArrayList<>())
                    .add(organizations.get(index));
        }
        List<OrganizationDto> result = new ArrayList<>(wordsByRoot.size());
        for (Map.Entry<Integer, List<WordToken>> entry : wordsByRoot.entrySet()) {
            List<WordToken> words = entry.getValue();
            // The key is the root index; when the words count equals the root span alone, nothing
            // was merged into it and the original object is kept.
            if (words.size() == organizations.get(entry.getKey()).getName().size()) {
                result.add(organizations.get(entry.getKey()));
                continue;
            }
            // Merged spans may come from anywhere in the text, so their words are put back into
            // line and word order.
            words.sort(Comparator.comparingInt(WordToken::getLineIndex).thenComparingInt(WordToken::getWordIndex));
            result.add(new OrganizationDto(words, spansByRoot.get(entry.getKey())));
        }
        return result;
    }

    private List<OrganizationDto> growSpans(List<OrganizationDto> organizations, Set<WordToken> personTokens,
                                            WordDictionary dictionary) {
        List<OrganizationDto> result = new ArrayList<>(organizations.size());
        for (OrganizationDto organization : organizations) {
            List<WordToken> words = new ArrayList<>(organization.getName());
            // Backward growth runs first, then forward on the already extended list.
            growSpan(organization, words, personTokens, dictionary, false);
            growSpan(organization, words, personTokens, dictionary, true);
            // The original object is kept when nothing was added, so later identity checks still
            // see it.
            result.add(words.size() == organization.getName().size()
                    ? organization : new OrganizationDto(words, List.of(organization)));
        }
        return result;
    }

    /**
     * Extends a span in one direction by confirmed neighbours: sub-units, seats,
     * office holders and name words.
     */
    private void growSpan(OrganizationDto group, List<WordToken> words, Set<WordToken> personTokens,
                          WordDictionary dictionary, boolean forward) {
        WordToken edge = forward ? words.get(words.size() - 1) : words.get(0);
        int line = edge.getLineIndex();
        // Growth starts from the neighbour of the current edge and moves on from the last absorbed
        // token.
        WordToken candidate = forward ? edge.getNext() : edge.getPrevious();
        int grown = 0;
        boolean shortWordTaken = false;
        // once the seat of the organization is named, the name ends
        boolean seatClosed = forward && SEAT_ENDS_NAME && CONFIRMED_GROWTH
                && (endsWithSeat(words, dictionary) || matchesRegisteredSeatName(words, dictionary));
        while (grown < MAX_LOOKAHEAD && candidate != null) {
            // Recomputed each round because words grows at the edge.
            WordToken current = forward ? words.get(words.size() - 1) : words.get(0);
            // The candidate must be on the same line or a wrapped line, at most one separation
            // step away, and joined by a separator that may stand inside a name.
            if ((LINE_WRAP ? !isSameRun(current, candidate) : candidate.getLineIndex() != line)
                    || (forward ? separationOf(current, candidate) : separationOf(candidate, current)) > 1
                    || !isNameSeparator(forward ? current : candidate, forward ? candidate : current)) {
                break;
            }
            // Sub-units such as "Wydział" are tried first; the lookahead budget left is passed on.
            List<WordToken> subUnit = CONFIRMED_GROWTH
                    ? collectSubUnit(candidate, forward, MAX_LOOKAHEAD - grown, dictionary) : List.of();
            if (!subUnit.isEmpty()) {
                List<WordToken> ordered = new ArrayList<>(subUnit);
                // Backward sub-units are collected farthest first, so they are reversed before
                // being put at the front one by one.
                if (!forward) {
                    Collections.reverse(ordered);
                }
                for (WordToken member : ordered) {
                    growSpanMember(group, member, forward, GrowthConfirmation.SUB_UNIT, true);
                    words.add(forward ? words.size() : 0, member);
                    member.getProfile().setLastNameFlag(true);
                }
                // Continues after the last sub-unit token in the direction of growth.
                candidate = forward ? subUnit.get(subUnit.size() - 1).getNext() : subUnit.get(0).getPrevious();
                grown += subUnit.size();
                continue;
            }
            // Only forward and only while no seat has been named.
            List<WordToken> seat = forward && !seatClosed
                    ? collectRegisteredSeat(words, candidate, dictionary) : List.of();
            // A seat is taken only if it fits in the remaining six-token budget.
            if (!seat.isEmpty() && grown + seat.size() <= MAX_LOOKAHEAD) {
                for (WordToken member : seat) {
                    growSpanMember(group, member, true, GrowthConfirmation.SEAT, true);
                    words.add(member);
                    member.getProfile().setLastNameFlag(true);
                }
                candidate = seat.get(seat.size() - 1).getNext();
                grown += seat.size();
                // After a registered seat, further words can only continue that seat city.
                seatClosed = SEAT_ENDS_NAME;
                continue;
            }
            // Needs room for two tokens, the preposition and the city after it, although only the
            // preposition is added now; the city is taken in the next round.
            if (forward && !seatClosed && grown + 2 <= MAX_LOOKAHEAD
                    && isSeatLocative(words, candidate, dictionary)) {
                growSpanMember(group, candidate, true, GrowthConfirmation.SEAT, true);
                words.add(candidate);
                candidate.getProfile().setLastNameFlag(true);
                candidate = candidate.getNext();
                grown++;
                continue;
            }
            // A sole-trader candidate is an unclaimed name-like token that is not a legal form and
            // does not follow an address marker.
            boolean soleTrader = isSoleTraderCandidate(candidate, dictionary);
            // An office holder is a recognized person on the same line, following a span that ends
            // with an office heading.
            boolean officeHolder = !soleTrader && CONFIRMED_GROWTH && forward
                    && candidate.getLineIndex() == current.getLineIndex()
                    && isOfficeHolder(words, candidate, personTokens, dictionary);
            // At most one short letter word may join during one growth call.
            boolean shortWord = !soleTrader && !officeHolder && !shortWordTaken
                    && isShortLetterWord(candidate, dictionary);
            if (!soleTrader && !officeHolder && !shortWord) {
                break;
            }
            // An office holder is confirmed by itself; other candidates need dictionary, seat or
            // unknown-word evidence.
            GrowthConfirmation confirmation = officeHolder ? GrowthConfirmation.OFFICE_HOLDER
                    : confirmGrowth(group.getName(), words, candidate, forward, dictionary);
            // With confirmed growth off, every candidate that passed the checks above is absorbed
            // without evidence.
            boolean absorbed = confirmation != null || !CONFIRMED_GROWTH;
            // After the seat is closed, a token joins only if it continues the seat city;
            // otherwise it is logged as refused and growth stops.
            if (seatClosed && !hasSeatCity(withToken(words, candidate), candidate, dictionary)) {
                growSpanMember(group, candidate, true, null, false);
                break;
            }
            growSpanMember(group, candidate, forward, confirmation, absorbed);
            // An unconfirmed candidate ends growth in that direction.
            if (!absorbed) {
                break;
            }
            // A span ending in a locative preposition closes the seat, so only its city may
            // follow.
            seatClosed = seatClosed || SEAT_ENDS_NAME && CONFIRMED_GROWTH && forward
                    && endsWithLocativePreposition(words, dictionary);
            shortWordTaken = shortWordTaken || shortWord;
            words.add(forward ? words.size() : 0, candidate);
            candidate.getProfile().setLastNameFlag(true);
            candidate = forward ? candidate.getNext() : candidate.getPrevious();
            grown++;
        }
    }

    /**
     * Logs one span growth decision at debug level.
     */
    private void growSpanMember(OrganizationDto group, WordToken token, boolean forward,
                                GrowthConfirmation confirmation, boolean absorbed) {
        if (log.isDebugEnabled()) {
            // Tab-separated fields so the log lines can be split into columns.
            log.debug("span growth\t{}\t{}\t{}:{}\t{}\t{}\t{}\t{}\t{}", absorbed ? "absorbed" : "refused",
                    forward ? "forward" : "backward", token.getLineIndex(), token.getWordIndex(), token.getText(),
                    describeSpan(group), confirmation == null ? "NONE" : confirmation,
                    group.getName().stream().map(word -> word.getLineIndex() + ":" + word.getWordIndex())
                            .collect(Collectors.joining(",")),
                    group.getName().stream().map(WordToken::getText).collect(Collectors.joining(" ")));
        }
    }

    /**
     * Collects a sub-unit name ("Wydział ...") starting at a token in the given direction.
     */
    private List<WordToken> collectSubUnit(WordToken start, boolean forward, int limit, WordDictionary dictionary) {
        // No budget left, no sub-unit.
        if (limit <= 0) {
            return List.of();
        }
        List<WordToken> run = new ArrayList<>();
        run.add(start);
        for (WordToken next : collectNeighbours(start, forward, limit - 1)) {
            // Stops at the first neighbour on a line that is not a wrapped continuation.
            if (LINE_WRAP && !isSameRun(run.get(run.size() - 1), next)) {
                break;
            }
            run.add(next);
        }
        if (forward) {
            // Forward: the longest leading stretch that forms a chain of sub-units.
            return run.subList(0, subUnitLength(run, dictionary));
        }
        // Backward: the longest stretch whose reversed order is wholly a sub-unit chain, tried
        // from the longest down.
        for (int size = run.size(); size > 0; size--) {
            List<WordToken> reversed = new ArrayList<>(run.subList(0, size));
            Collections.reverse(reversed);
            if (subUnitLength(reversed, dictionary) == size) {
                return reversed;
            }
        }
        return List.of();
    }

    /**
     * Returns how many leading tokens form a chain of sub-unit names.
     */
    private int subUnitLength(List<WordToken> tokens, WordDictionary dictionary) {
        int length = 0;
        int index = 0;
        while (index < tokens.size()) {
            // A Roman numeral directly before a head belongs to the sub-unit ("II Wydział").
            int head = isNumberedSubUnit(tokens, index, dictionary) ? index + 1 : index;
            // Each chain link must start at a head; links after the first must be close
            // neighbours.
            if (head >= tokens.size() || !isSubUnitHead(tokens.get(head), dictionary)
                    || index > 0 && !isCloseNeighbour(tokens.get(index - 1), tokens.get(index))) {
                break;
            }
            index = head + 1;
            // Inside one sub-unit, only tight neighbours are taken: capitalized candidates, or a
            // short conjunction directly followed by one.
            while (index < tokens.size() && isTightNeighbour(tokens.get(index - 1), tokens.get(index))) {
                WordToken token = tokens.get(index);
                // A new head or numeral starts the next link of the chain.
                if (isSubUnitHead(token, dictionary) || isNumberedSubUnit(tokens, index, dictionary)) {
                    break;
                }
                if (isCapitalizedCandidate(token, dictionary)) {
                    index++;
                    continue;
                }
                if (!isShortConjunction(token) || index + 1 >= tokens.size()
                        || !isTightNeighbour(token, tokens.get(index + 1))
                        || !isCapitalizedCandidate(tokens.get(index + 1), dictionary)) {
                    break;
                }
                // Takes the conjunction and the capitalized word after it together.
                index += 2;
            }
            // Length counts whole links only; a link that ends the loop early is not counted.
            length = index;
        }
        return length;
    }

    /**
     * Recognizes a Roman numeral directly before a sub-unit head ("II Wydział").
     */
    private boolean isNumberedSubUnit(List<WordToken> tokens, int index, WordDictionary dictionary) {
        // Roman numerals are recognized only in Polish text and only when a token follows.
        if (dictionary.getLanguage() == DictionaryLanguage.PL && index + 1 < tokens.size()) {
            WordToken token = tokens.get(index);
            return isUnclaimedToken(token) && ROMAN_NUMERAL_PATTERN.matcher(token.getText()).matches()
                    && isTightNeighbour(token, tokens.get(index + 1))
                    && isSubUnitHead(tokens.get(index + 1), dictionary);
        }
        return false;
    }

    private boolean isSubUnitHead(WordToken token, WordDictionary dictionary) {
        if (!isCapitalizedCandidate(token, dictionary)) {
            return false;
        }
        // The first word of the token decides.
        return dictionary.isImportantWord(wordsOf(List.of(token)).get(0),
                ImportantWords.ORGANIZATION_SUB_UNIT_HEADS);
    }

    private boolean isCapitalizedCandidate(WordToken token, WordDictionary dictionary) {
        List<String> words = splitWords(List.of(token));
        // The first trimmed word must start with an uppercase letter.
        return !words.isEmpty() && Character.isUpperCase(words.get(0).charAt(0))
                && isSoleTraderCandidate(token, dictionary);
    }

    private static boolean isShortConjunction(WordToken token) {
        return isUnclaimedToken(token) && SHORT_CONJUNCTIONS.contains(token.getText().toLowerCase(Locale.ROOT));
    }

    /**
     * Checks that a token has a profile and is not yet claimed or marked.
     */
    private static boolean isUnclaimedToken(WordToken token) {
        ScoredWord profile = token.getProfile();
        // The last-name flag doubles as the claimed marker of every grouper.
        return profile != null && !profile.isLastNameFlag() && !profile.isMarked();
    }

    private boolean isTightNeighbour(WordToken token, WordToken next) {
        Separator separator = next.getLeadingSeparator();
        boolean comma = separator != null && separator.getContent() != null
                && separator.getContent().startsWith(",");
        // Tight means no separation step, no comma and a name separator.
        return !comma && separationOf(token, next) == 0 && isNameSeparator(token, next);
    }

    private boolean isCloseNeighbour(WordToken token, WordToken next) {
        // Close allows one separation step, e.g. a line break of wrapped text.
        return separationOf(token, next) <= 1 && isNameSeparator(token, next);
    }

    enum GrowthConfirmation {
        DICTIONARY,
        SEAT,
        UNKNOWN_WORD,
        OFFICE_HOLDER,
        OFFICE_PROFESSION,
        SUB_UNIT
    }

    /**
     * Decides what, if anything, confirms adding a candidate token to a span.
     *
     * @param original tokens of the span before growth
     * @param words current tokens of the span
     * @param candidate candidate token
     * @param forward growth direction
     * @param dictionary dictionary
     * @return the confirmation, or null when the growth is not confirmed
     */
    GrowthConfirmation confirmGrowth(List<WordToken> original, List<WordToken> words, WordToken candidate,
                                     boolean forward, WordDictionary dictionary) {
        // Evidence is judged on the span as it would be after the candidate is added.
        List<WordToken> grown = new ArrayList<>(words);
        grown.add(forward ? grown.size() : 0, candidate);
        if (matchesOrganizationEntry(original, grown, candidate, dictionary)) {
            return GrowthConfirmation.DICTIONARY;
        }
        if (forward && hasSeatCity(grown, candidate, dictionary)) {
            return GrowthConfirmation.SEAT;
        }
        // Backward, an unknown word directly after a locative preposition on its line is rejected,
        // since it may be a place.
        if (isUnknownWord(candidate, dictionary) && (forward || !isAfterLocativePreposition(candidate, dictionary))) {
            return GrowthConfirmation.UNKNOWN_WORD;
        }
        return null;
    }

    private static boolean isAfterLocativePreposition(WordToken token, WordDictionary dictionary) {
        WordToken previous = token.getPrevious();
        return previous != null && previous.getLineIndex() == token.getLineIndex()
                && isLocativePreposition(previous.getText(), dictionary);
    }

    private static boolean isLocativePreposition(String word, WordDictionary dictionary) {
        return dictionary.isImportantWord(word.toLowerCase(Locale.ROOT), ImportantWords.LOCATIVE_PREPOSITIONS);
    }

    /**
     * Checks whether some word window covering the candidate names an organization
     * in the dictionary or in the registry.
     */
    private boolean matchesOrganizationEntry(List<WordToken> original, List<WordToken> grown, WordToken candidate,
                                             WordDictionary dictionary) {
        List<String> words = new ArrayList<>();
        int candidateStart = -1;
        int candidateEnd = -1;
        int originalStart = -1;
        int originalEnd = -1;
        for (WordToken token : grown) {
            // Membership here uses equals on WordToken.
            boolean inOriginal = original.contains(token);
            if (token == candidate) {
                candidateStart = words.size();
            }
            if (inOriginal && originalStart < 0) {
                originalStart = words.size();
            }
            words.addAll(wordsOf(List.of(token)));
            if (token == candidate) {
                candidateEnd = words.size();
            }
            if (inOriginal) {
                originalEnd = words.size();
            }
        }
        // The candidate contributed no words after trimming, so no window can cover it.
        if (candidateStart == candidateEnd) {
            return false;
        }
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        // Every window holds all candidate words, at least two words and at most eight. With ten
        // words and the candidate at word 7, starts run from 0 to 7 and ends from start + 2 or 8
        // up to 10.
        for (int start = Math.max(0, candidateEnd - MAX_SPAN_TOKENS); start <= candidateStart; start++) {
            for (int end = Math.max(start + 2, candidateEnd);
                    end <= words.size() && end - start <= MAX_SPAN_TOKENS; end++) {
                List<String> window = words.subList(start, end);
                String key = String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, window);
                // Registry prefix matching is allowed only when the window touches the original
                // span, so growth cannot be confirmed by new words alone.
                boolean overlapsOriginal = end > originalStart && start < originalEnd;
                DictionaryEntry entry = dictionary.getEntry(key);
                // Any positive organization score of the dictionary entry is enough.
                if (entry != null && entry.getScore(DictionaryEntry.ScoreType.ORGANIZATION) > 0.0) {
                    return true;
                }
                if (organizationInfo != null && (organizationInfo.findByName(key).isPresent()
                        || overlapsOriginal && matchesRecordPrefix(window, organizationInfo, record -> true)
                        || matchesRecordWithSeat(window, organizationInfo, dictionary))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches words ending with "preposition + location" against a registry record with that location.
     */
    private boolean matchesRecordWithSeat(List<String> words, OrganizationsHandlerBase organizationInfo,
                                          WordDictionary dictionary) {
        int size = words.size();
        // At least one name word before "preposition + location".
        if (size >= 3 && isLocativePreposition(words.get(size - 2), dictionary)) {
            String location = words.get(size - 1);
            // The record location is compared ignoring case; the name words before the preposition
            // must start the record name.
            return matchesRecordPrefix(words.subList(0, size - 2), organizationInfo,
                    record -> location.equalsIgnoreCase(record.location()));
        }
        return false;
    }

    /**
     * Recognizes a locative preposition followed by a city ("w Krakowie") after a span.
     */
    private boolean isSeatLocative(List<WordToken> words, WordToken candidate, WordDictionary dictionary) {
        // Requires an unclaimed locative preposition followed on the same line by a name-like word
        // that, with the span, ends in a city.
        if (SEAT_LOCATIVE && CONFIRMED_GROWTH && isUnclaimedToken(candidate)
                && isLocativePreposition(candidate.getText(), dictionary)) {
            WordToken next = candidate.getNext();
            if (next != null && next.getLineIndex() == candidate.getLineIndex()
                    && isCloseNeighbour(candidate, next) && isSoleTraderCandidate(next, dictionary)) {
                return hasSeatCity(withToken(withToken(words, candidate), next), next, dictionary);
            }
            return false;
        }
        return false;
    }

    private static List<WordToken> withToken(List<WordToken> words, WordToken token) {
        List<WordToken> result = new ArrayList<>(words);
        result.add(token);
        return result;
    }

    private boolean endsWithSeat(List<WordToken> words, WordDictionary dictionary) {
        return hasSeatCity(words, words.get(words.size() - 1), dictionary);
    }

    /**
     * Collects "preposition + location" tokens after a span when the span words with
     * them form a registered name.
     */
    private List<WordToken> collectRegisteredSeat(List<WordToken> words, WordToken candidate,
                                                  WordDictionary dictionary) {
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        // Applies only when registered names, confirmed growth and the registry are all available.
        if (!registeredFullName || !CONFIRMED_GROWTH || organizationInfo == null || !isUnclaimedToken(candidate)
                || !isLocativePreposition(candidate.getText(), dictionary)) {
            return List.of();
        }
        List<String> nameWords = wordsOf(words);
        nameWords.add(candidate.getText().toLowerCase(Locale.ROOT));
        List<WordToken> seat = new ArrayList<>(List.of(candidate));
        List<WordToken> found = List.of();
        WordToken previous = candidate;
        WordToken next = candidate.getNext();
        // Up to three tokens after the preposition; the longest run that makes a registered name
        // wins.
        while (next != null && seat.size() <= 3 && isUnclaimedToken(next)
                && (LINE_WRAP ? isSameRun(previous, next) : next.getLineIndex() == previous.getLineIndex())
                && isCloseNeighbour(previous, next)) {
            seat.add(next);
            nameWords.addAll(wordsOf(List.of(next)));
            if (isRegisteredName(nameWords, organizationInfo)) {
                found = List.copyOf(seat);
            }
            previous = next;
            next = next.getNext();
        }
        return found;
    }

    private boolean matchesRegisteredSeatName(List<WordToken> words, WordDictionary dictionary) {
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        if (registeredFullName && organizationInfo != null) {
            List<String> lower = wordsOf(words);
            // A preposition as the first word does not count; the span must have name words before
            // its seat.
            return lower.subList(Math.min(1, lower.size()), lower.size()).stream()
                    .anyMatch(word -> isLocativePreposition(word, dictionary))
                    && isRegisteredName(lower, organizationInfo);
        }
        return false;
    }

    /**
     * True when the words of the tokens name an organization of the dictionary's registry.
     */
    static boolean isOrganization(List<WordToken> tokens, WordDictionary dictionary) {
        return dictionary.getOrganizationInfo() != null && isRegisteredName(wordsOf(tokens), dictionary.getOrganizationInfo());
    }

    private static boolean isRegisteredName(List<String> words, OrganizationsHandlerBase organizationInfo) {
        return organizationInfo.findByName(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, words)).isPresent();
    }

    private static boolean endsWithLocativePreposition(List<WordToken> words, WordDictionary dictionary) {
        List<String> last = wordsOf(words.subList(words.size() - 1, words.size()));
        return !last.isEmpty() && isLocativePreposition(last.get(last.size() - 1), dictionary);
    }

    /**
     * Checks whether the words after the last locative preposition, possibly continued
     * by following tokens, name a city.
     */
    private boolean hasSeatCity(List<WordToken> words, WordToken last, WordDictionary dictionary) {
        List<String> lower = wordsOf(words);
        int preposition = lower.size() - 1;
        // Searches back for the last locative preposition among the words.
        while (preposition >= 0 && !isLocativePreposition(lower.get(preposition), dictionary)) {
            preposition--;
        }
        List<String> seat = lower.subList(preposition + 1, lower.size());
        // Without a preposition, with nothing after it or with more than three words after it,
        // there is no seat city.
        if (preposition < 0 || seat.isEmpty() || seat.size() > 3) {
            return false;
        }
        List<WordToken> continuation = new ArrayList<>();
        WordToken previous = last;
        // May borrow following tokens so the city reaches at most three words.
        for (WordToken next : collectNeighbours(last, true, 3 - seat.size())) {
            if (!isNameSeparator(previous, next)) {
                break;
            }
            continuation.add(next);
            previous = next;
        }
        List<String> continuationWords = wordsOf(continuation);
        // Tries the city from the shortest to the longest reading, starting with the words already
        // in the span.
        for (int extra = 0; extra <= continuationWords.size() && seat.size() + extra <= 3; extra++) {
            List<String> city = new ArrayList<>(seat);
            city.addAll(continuationWords.subList(0, extra));
            DictionaryEntry entry = dictionary.getEntry(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, city));
            if (entry != null) {
                double cityScore = entry.getScore(DictionaryEntry.ScoreType.CITY);
                // The city score must be positive and at least as high as the plain word score, so
                // common words that are also places do not count.
                if (cityScore > 0.0 && cityScore >= entry.getScore(DictionaryEntry.ScoreType.WORD)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a registry record found by one of the first words starts with all the given words.
     */
    private boolean matchesRecordPrefix(List<String> words, OrganizationsHandlerBase organizationInfo,
                                        Predicate<OrgRecord> predicate) {
        // Looks records up by the first one to three words, and requires the words to be a prefix
        // of the full record name.
        for (int length = 1; length <= Math.min(3, words.size()); length++) {
            for (OrgRecord record : organizationInfo.find(
                    String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, words.subList(0, length)))) {
                // The record name is lowercased before comparison; the given words are expected in
                // lowercase.
                List<String> fullName = Arrays.asList(record.fullName().toLowerCase(Locale.ROOT)
                        .split(DictionaryEntry.NGRAM_SEPARATOR_STRING));
                if (fullName.size() >= words.size() && fullName.subList(0, words.size()).equals(words)
                        && predicate.test(record)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks that the name words of a token are all missing from the dictionary.
     */
    private boolean isUnknownWord(WordToken token, WordDictionary dictionary) {
        boolean found = false;
        for (String word : wordsOf(List.of(token))) {
            // Short words and stop words are ignored.
            if (!isNameWord(word)) {
                continue;
            }
            DictionaryEntry entry = dictionary.getEntry(word);
            if (entry != null && entry.getScore(DictionaryEntry.ScoreType.WORD) >= MIN_WORD_SCORE) {
                return false;
            }
            found = true;
        }
        // False when the token has no name word at all.
        return found;
    }

    private boolean isOfficeHolder(List<WordToken> words, WordToken candidate, Set<WordToken> personTokens,
                                   WordDictionary dictionary) {
        if (!personTokens.contains(candidate)) {
            return false;
        }
        int size = words.size();
        // Person tokens already at the end of the span are set aside, so the heading is checked on
        // the words before them.
        while (size > 0 && personTokens.contains(words.get(size - 1))) {
            size--;
        }
        return hasOfficeHeading(words.subList(0, size), dictionary);
    }

    static boolean hasOfficeHeading(List<WordToken> words, WordDictionary dictionary) {
        List<String> lower = wordsOf(words);
        // Tries each suffix of the words, from the shortest, against the office headings.
        for (int start = lower.size() - 1; start >= 0; start--) {
            if (dictionary.isImportantWord(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING,
                    lower.subList(start, lower.size())), ImportantWords.ORGANIZATION_OFFICE_HEADS)) {
                return true;
            }
        }
        return false;
    }

    private record SpanSplit(List<WordToken> leadingTokens, List<WordToken> trailingTokens,
                             List<OrganizationDto> organizations) {
    }

    /**
     * Joins an office heading span with the person holding the office and the
     * profession named after the person.
     */
    private List<OrganizationDto> mergeOrganizationSpans(List<OrganizationDto> organizations,
            Map<WordToken, PersonDto> personTokens, WordDictionary dictionary) {
        Map<WordToken, OrganizationDto> byToken = new IdentityHashMap<>();
        for (OrganizationDto organization : organizations) {
            for (WordToken word : organization.getName()) {
                byToken.put(word, organization);
            }
        }
        Map<OrganizationDto, OrganizationDto> result = new IdentityHashMap<>();
        Set<OrganizationDto> removed =
                Collections.newSetFromMap(new IdentityHashMap<>());
        for (OrganizationDto organization : organizations) {
            // A span already merged into an earlier one as a profession is skipped.
            if (removed.contains(organization)) {
                continue;
            }
            SpanSplit split = findOfficeSplit(organization.getName(), byToken, personTokens, dictionary);
            if (split == null) {
                continue;
            }
            List<WordToken> group = new ArrayList<>(organization.getName());
            group.addAll(split.leadingTokens());
            group.addAll(split.trailingTokens());
            for (WordToken words : split.leadingTokens()) {
                growSpanMember(organization, words, true, GrowthConfirmation.OFFICE_HOLDER, true);
            }
            for (WordToken words : split.trailingTokens()) {
                growSpanMember(organization, words, true, GrowthConfirmation.OFFICE_PROFESSION, true);
            }
            for (WordToken token : group) {
                if (token.getProfile() != null) {
                    token.getProfile().setLastNameFlag(true);
                }
            }
            List<OrganizationDto> contributors = new ArrayList<>(List.of(organization));
            contributors.addAll(split.organizations());
            removed.addAll(split.organizations());
            OrganizationDto merged = new OrganizationDto(group, contributors);
            // Later lookups see the merged span for every token it now holds.
            group.forEach(token -> byToken.put(token, merged));
            result.put(organization, merged);
        }
        if (result.isEmpty()) {
            // No merge: the original list object is returned.
            return organizations;
        }
        List<OrganizationDto> temp = new ArrayList<>(organizations.size());
        for (OrganizationDto organization : organizations) {
            if (removed.contains(organization)) {
                continue;
            }
            // Merged spans take the place of the span that started them; absorbed spans are
            // dropped.
            temp.add(result.getOrDefault(organization, organization));
        }
        return temp;
    }

    private SpanSplit findOfficeSplit(List<WordToken> group, Map<WordToken, OrganizationDto> byToken,
                                      Map<WordToken, PersonDto> personTokens, WordDictionary dictionary) {
        if (!hasOfficeHeading(group, dictionary)) {
            return null;
        }
        WordToken last = group.get(group.size() - 1);
        WordToken next = last.getNext();
        // One token directly after the heading may be skipped, unless it belongs to a person or
        // another span.
        if (next != null && separationOf(last, next) == 0) {
            if (personTokens.containsKey(next) || byToken.containsKey(next)) {
                return null;
            }
            last = next;
            next = next.getNext();
        }
        // The office holder must follow after exactly one separation step.
        if (next == null || separationOf(last, next) != 1) {
            return null;
        }
        List<WordToken> head = collectOfficeChain(next, byToken, personTokens);
        if (head.isEmpty()) {
            return null;
        }
        List<OrganizationDto> organizations = new ArrayList<>();
        List<WordToken> tail = collectOfficeProfessions(head.get(head.size() - 1), byToken, organizations, dictionary);
        return new SpanSplit(head, tail, organizations);
    }

    /**
     * Collects the person tokens following an office heading.
     */
    private static List<WordToken> collectOfficeChain(WordToken start, Map<WordToken, OrganizationDto> byToken,
                                                      Map<WordToken, PersonDto> personTokens) {
        // The chain walker gets the person runs and a guard that keeps tokens of other spans out.
        return AddressChainWalker.walkChains(start, token -> extendOfficeRun(token, byToken, personTokens),
                token -> !byToken.containsKey(token)).rest();
    }

    /**
     * Returns the last token of the person name starting at a token, or null when the
     * token does not start a person name.
     */
    private static WordToken extendOfficeRun(WordToken token, Map<WordToken, OrganizationDto> byToken,
                                              Map<WordToken, PersonDto> personTokens) {
        if (!isPersonOnly(token, byToken, personTokens)) {
            return null;
        }
        WordToken previous = token.getPrevious();
        // A token continuing the name of the same person before it does not start a new holder.
        if (previous != null && separationOf(previous, token) == 0
                && personTokens.get(previous) == personTokens.get(token)) {
            return null;
        }
        WordToken last = token;
        WordToken next = last.getNext();
        // Extends over directly joined tokens of the same person, separated only by blanks or a
        // hyphen.
        while (next != null && separationOf(last, next) == 0
                && isPersonOnly(next, byToken, personTokens)
                && personTokens.get(next) == personTokens.get(last)
                && isDashOrBlank(next.getLeadingSeparator())) {
            last = next;
            next = next.getNext();
        }
        return last;
    }

    private static boolean isPersonOnly(WordToken token, Map<WordToken, OrganizationDto> byToken,
                                        Map<WordToken, PersonDto> personTokens) {
        return personTokens.containsKey(token) && !byToken.containsKey(token);
    }

    private static boolean isDashOrBlank(Separator separator) {
        // isBlankSeparator returns first for a null separator, so getContent is reached only when
        // it is set.
        return isBlankSeparator(separator) || separator.getContent().equals("-");
    }

    /**
     * Collects an office profession directly after the office holder; organizations
     * lying wholly inside the profession are reported through the given list.
     */
    private List<WordToken> collectOfficeProfessions(WordToken last, Map<WordToken, OrganizationDto> byToken,
                                                     List<OrganizationDto> organizations, WordDictionary dictionary) {
        WordToken next = last.getNext();
        if (next == null) {
            return List.of();
        }
        int gap = separationOf(last, next);
        // The profession must follow within one step; directly joined, it needs a blank or chain
        // separator.
        if (gap > 1 || (gap == 0 && !isBlankSeparator(next.getLeadingSeparator())
                && !AddressChainWalker.isChainSeparator(next.getLeadingSeparator()))) {
            return List.of();
        }
        List<WordToken> chain = new ArrayList<>(List.of(next));
        WordToken cursor = next.getNext();
        // At most two tokens are tried as a profession.
        while (cursor != null && separationOf(chain.get(chain.size() - 1), cursor) == 0
                && chain.size() < 2) {
            chain.add(cursor);
            cursor = cursor.getNext();
        }
        // the longest prefix the dictionary names as an office profession
        int count = 0;
        for (int index = 1; index <= chain.size(); index++) {
            if (dictionary.isImportantWord(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING,
                    wordsOf(chain.subList(0, index))),
                    ImportantWords.ORGANIZATION_OFFICE_PROFESSIONS)) {
                count = index;
            }
        }
        if (count == 0) {
            return List.of();
        }
        List<WordToken> professions = chain.subList(0, count);
        Set<OrganizationDto> named = Collections.newSetFromMap(new IdentityHashMap<>());
        // A profession token may belong to another span or be unclaimed; anything else claimed
        // cancels the profession.
        for (WordToken token : professions) {
            OrganizationDto organization = byToken.get(token);
            if (organization != null) {
                named.add(organization);
            } else if (!isUnclaimedToken(token)) {
                return List.of();
            }
        }
        for (OrganizationDto organization : named) {
            // A span only partly inside the profession cancels it, so no span is split.
            if (!organization.getName().stream().allMatch(
                        organizationWord -> professions.stream().anyMatch(member -> member == organizationWord))) {
                return List.of();
            }
        }
        // Spans wholly inside the profession are handed back to the caller for removal.
        organizations.addAll(named);
        return new ArrayList<>(professions);
    }

    private static String describeSpan(OrganizationDto group) {
        Set<OrganizationMarker> markers = EnumSet.noneOf(OrganizationMarker.class);
        for (WordToken word : group.getName()) {
            markers.addAll(group.getMarkers(word));
        }
        // The first marker in this order names the span in the debug log.
        if (markers.contains(OrganizationMarker.FUSED_TOKEN)) {
            return "fused";
        }
        if (markers.contains(OrganizationMarker.PERSON_NAME_BESIDE)) {
            return "sole-trader";
        }
        if (markers.contains(OrganizationMarker.LEGAL_FORM_AFTER)) {
            return "legal-form";
        }
        if (markers.contains(OrganizationMarker.REGISTERED_NAME_ACROSS_LINES)) {
            return "registered-name";
        }
        return "dictionary";
    }

    /**
     * Checks whether a token may continue a name: an unclaimed name-like token that is
     * neither a legal form nor preceded by an address marker.
     */
    private boolean isSoleTraderCandidate(WordToken token, WordDictionary dictionary) {
        return isUnclaimedToken(token) && isNameLikeToken(token) && !containsLegalFormWord(token, dictionary)
                && !isPrecededByAddressMarker(token, dictionary);
    }

    /**
     * Checks whether the separator before {@code next} may stand inside a name.
     */
    private static boolean isNameSeparator(WordToken token, WordToken next) {
        Separator separator = next.getLeadingSeparator();
        if (separator == null || separator.getContent() == null) {
            return true;
        }
        String content = separator.getContent();
        // A comma is allowed only when blanks alone follow it.
        if (content.startsWith(",")) {
            return isBlankText(content.substring(1));
        }
        // A line of dashes with line breaks counts as joining the name.
        if (content.startsWith("-") && content.chars().allMatch(ch -> ch == '-' || ch == '\r' || ch == '\n')) {
            return true;
        }
        if (isHyphenBreak(content, token, next)) {
            return true;
        }
        // an opening quotation mark before the next word
        if (!content.isEmpty() && QUOTE_CHARS.indexOf(content.charAt(content.length() - 1)) >= 0) {
            String before = content.substring(0, content.length() - 1);
            return !before.isEmpty() && isBlankText(before);
        }
        // A separator with nothing in it also counts as blank here.
        return isBlankText(content);
    }

    /**
     * Recognizes a compound adjective joined by a dash ("Polsko - Niemiecka").
     */
    private static boolean isHyphenBreak(String content, WordToken token, WordToken next) {
        String dash = content.strip();
        // && binds before ||: rejected when the stripped text is neither dash, or when anything
        // besides blanks and the dash is left.
        if (!dash.equals("-") && !dash.equals("\u2013")
                || !isBlankText(content.replace(dash, ""))) {
            return false;
        }
        // "Polsko - Niemiecka": the first word ends in "o" and the second has an adjective ending.
        return token.getText().toLowerCase(Locale.ROOT).endsWith("o")
                && GRAMMATICAL_ENDING_PATTERN.matcher(next.getText()).find();
    }

    private static boolean isBlankText(String content) {
        // Zero-width space and the byte order mark also count as blank.
        return content.chars().allMatch(ch ->
                Character.isWhitespace(ch) || Character.isSpaceChar(ch)
                        || ch == 0x200B || ch == 0xFEFF);
    }

    /**
     * Recognizes address vocabulary written directly before a token on the same line.
     *
     * @param token checked token
     * @param dictionary dictionary with address markers
     * @return true when an address marker precedes the token on the same line
     */
    private boolean isPrecededByAddressMarker(WordToken token, WordDictionary dictionary) {
        WordToken previous = token.getPrevious();
        // Only a marker on the same line counts.
        if (previous == null || previous.getLineIndex() != token.getLineIndex()
                || previous.getProfile() == null) {
            return false;
        }
        // The marker check uses the profile word, not the token text.
        String word = previous.getProfile().getWord();
        for (MarkerType type : ADDRESS_MARKERS) {
            if (dictionary.getMarkers().isMarker(type, word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins consecutive organization groups of one line separated by a single untagged token.
     *
     * @param groups organization groups
     * @return groups with neighbouring spans merged in reading order
     */
    private List<OrganizationDto> joinAdjacentSpans(List<OrganizationDto> groups) {
        List<OrganizationDto> ordered = new ArrayList<>(groups);
        // Spans are sorted by their first token before joining.
        ordered.sort(Comparator.comparingInt((OrganizationDto group) -> group.getName().get(0).getLineIndex())
                .thenComparingInt(group -> group.getName().get(0).getWordIndex()));
        List<OrganizationDto> result = new ArrayList<>();
        List<WordToken> words = null;
        List<OrganizationDto> segments = new ArrayList<>();
        for (OrganizationDto group : ordered) {
            if (words == null) {
                words = new ArrayList<>(group.getName());
                segments.add(group);
                continue;
            }
            // The previous span may already hold joined gap tokens; the gap is measured from its
            // current last token.
            List<WordToken> gap = gapTokensBetween(words.get(words.size() - 1), group.getName().get(0));
            if (gap != null && isSmallGap(gap)) {
                words.addAll(gap);
                words.addAll(group.getName());
                segments.add(group);
            } else {
                // A span that is not joined closes the current chain; a single span also becomes a
                // new OrganizationDto.
                result.add(new OrganizationDto(words, segments));
                words = new ArrayList<>(group.getName());
                segments = new ArrayList<>(List.of(group));
            }
        }
        if (words != null) {
            result.add(new OrganizationDto(words, segments));
        }
        return result;
    }

    /**
     * Collects the tokens standing between two organization spans.
     *
     * @param from end of the earlier span
     * @param to beginning of the later span
     * @return the gap tokens, or null when the spans lie on different lines or too far apart
     */
    private List<WordToken> gapTokensBetween(WordToken from, WordToken to) {
        // Spans on different lines are never joined.
        if (from.getLineIndex() != to.getLineIndex()) {
            return null;
        }
        List<WordToken> gap = new ArrayList<>();
        WordToken cursor = from.getNext();
        int guard = 0;
        // Walks at most two tokens; if the later span is not reached by then the gap is too wide.
        while (cursor != null && cursor != to && guard < 2) {
            gap.add(cursor);
            cursor = cursor.getNext();
            guard++;
        }
        return cursor == to ? gap : null;
    }

    /**
     * Checks whether a gap between organization spans is a single unclaimed token
     * without organization score.
     */
    private boolean isSmallGap(List<WordToken> gap) {
        // Exactly one gap token is required, so directly adjacent spans with an empty gap are not
        // joined here.
        if (gap.isEmpty() || gap.size() > 1) {
            return false;
        }
        for (WordToken candidate : gap) {
            ScoredWord profile = candidate.getProfile();
            if (profile == null || profile.isLastNameFlag()
                    || profile.getScore(WordCategory.ORGANIZATION) > 0.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects names that precede a legal form on the same line.
     *
     * @param tokens legal form tokens
     * @param dictionary dictionary with legal forms
     * @return legal form spans
     */
    private List<OrganizationDto> collectLegalFormSpans(List<WordToken> tokens, WordDictionary dictionary) {
        List<OrganizationDto> groups = List.of();
        for (WordToken token : tokens) {
            ScoredWord profile = token.getProfile();
            // A legal form already claimed by a span is not used to start another.
            if (profile.isLastNameFlag() || profile.isMarked()) {
                continue;
            }
            List<WordToken> group = collectBeforeLegalForm(token, dictionary);
            if (!group.isEmpty()) {
                for (WordToken member : group) {
                    member.getProfile().setLastNameFlag(true);
                }
                if (groups.isEmpty()) {
                    groups = new ArrayList<>();
                }
                groups.add(new OrganizationDto(group, OrganizationMarker.LEGAL_FORM_AFTER));
            }
        }
        return groups;
    }

    /**
     * Recognizes a legal-form span without organization score built only of everyday words.
     *
     * @param group reported span
     * @param dictionary dictionary with word scores
     * @return true when the span reads as everyday words
     */
    private boolean isLegalFormSpan(OrganizationDto group, WordDictionary dictionary) {
        List<WordToken> words = group.getName();
        boolean legalFormAfter = false;
        for (WordToken word : words) {
            // Any token with an organization score ends the check.
            if (word.getProfile() != null && word.getProfile().getScore(WordCategory.ORGANIZATION) > 0.0) {
                return false;
            }
            legalFormAfter |= group.getMarkers(word).contains(OrganizationMarker.LEGAL_FORM_AFTER);
        }
        // All name words must reach the legal-context word score of 0.3.
        return legalFormAfter && allWordsAbove(wordsOf(words), MIN_LEGAL_CONTEXT_SCORE, dictionary);
    }

    /**
     * Attaches a following legal form, a second partnership form, a status phrase and a
     * brand after a dash to the organization groups.
     *
     * @param groups organization groups
     * @param legalFormTokens tokens starting a legal form
     * @param dictionary dictionary with legal forms
     * @return groups with the attached tokens
     */
    private List<OrganizationDto> attachNameSpans(List<OrganizationDto> groups, List<WordToken> legalFormTokens,
                                                  WordDictionary dictionary) {
        Set<WordToken> legalFormTokenSet = Collections.newSetFromMap(new IdentityHashMap<>());
        legalFormTokenSet.addAll(legalFormTokens);
        Set<String> legalForms = allLegalForms(dictionary);
        // Compound trade forms are not attached as suffixes.
        legalForms.removeAll(COMPOUND_LEGAL_FORMS);
        List<List<String>> formPhrases = splitPhrases(legalForms);
        List<OrganizationDto> result = new ArrayList<>(groups.size());
        for (OrganizationDto group : groups) {
            List<WordToken> original = group.getName();
            List<WordToken> attached = new ArrayList<>();
            // A following legal form is tried first; a form wrapped from the end of the span onto
            // the next line only when none follows.
            List<WordToken> suffix = attachNameTokens(original, legalFormTokenSet, legalForms);
            if (suffix.isEmpty()) {
                suffix = findLegalFormSuffix(original, legalForms);
            }
            attached.addAll(suffix);
            // A partnership form, status phrase or brand is looked for only after a legal form,
            // attached or already inside the span.
            if (!suffix.isEmpty() || endsWithPhrase(original, formPhrases)) {
                List<WordToken> combined = new ArrayList<>(original);
                combined.addAll(attached);
                // A second partnership form is added only when the span does not already end with
                // one.
                if (SECOND_LEGAL_FORM && !endsWithPhrase(combined, PARTNERSHIP_TOKENS)) {
                    // Each search starts after the last token attached so far, so the pieces chain
                    // in order.
                    attached.addAll(findPartnershipSuffix(lastToken(original, attached)));
                }
                if (STATUS_PHRASE) {
                    attached.addAll(findStatusPhrase(lastToken(original, attached), dictionary));
                }
                attached.addAll(findBrandAfterDash(lastToken(original, attached), dictionary));
            }
            if (attached.isEmpty()) {
                result.add(group);
                continue;
            }
            for (WordToken token : attached) {
                token.getProfile().setLastNameFlag(true);
            }
            // The group is appended to instead of replaced.
            result.add(group.append(attached));
        }
        return result;
    }

    /**
     * Finds the rest of a legal form that starts inside the span and continues on the next line.
     */
    private List<WordToken> findLegalFormSuffix(List<WordToken> span, Set<String> legalForms) {
        WordToken last = span.get(span.size() - 1);
        WordToken next = last.getNext();
        // The next token must be on the following line of wrapped text.
        if (!wrappedLegalForm || next == null || separationOf(last, next) != 1
                || !isSameRun(last, next)) {
            return List.of();
        }
        int longestForm = legalForms.stream().mapToInt(p -> p.split(DictionaryEntry.NGRAM_SEPARATOR_STRING).length)
                .max().orElse(0);
        List<WordToken> longestSuffix = List.of();
        // Tries starts within the longest form length back from the span end, so a form that began
        // inside the span can be completed.
        for (int start = span.size() - 1; start >= Math.max(0, span.size() - longestForm); start--) {
            List<WordToken> match = findFormMatch(span.get(start), legalForms, true);
            int anchor = indexOfToken(match, last);
            // Keeps only matches running past the last span token; the longest continuation wins.
            if (anchor >= 0 && match.size() - 1 - anchor > longestSuffix.size()) {
                longestSuffix = match.subList(anchor + 1, match.size());
            }
        }
        // A form followed by a dash line is not completed.
        if (!longestSuffix.isEmpty()
                && isFollowedByDashLine(longestSuffix.get(longestSuffix.size() - 1))) {
            return List.of();
        }
        for (WordToken word : longestSuffix) {
            // Any claimed token in the continuation cancels it.
            if (!isUnclaimedToken(word)) {
                return List.of();
            }
        }
        return longestSuffix;
    }

    private static int indexOfToken(List<WordToken> tokens, WordToken target) {
        for (int index = 0; index < tokens.size(); index++) {
            if (tokens.get(index) == target) {
                return index;
            }
        }
        return -1;
    }

    private static WordToken lastToken(List<WordToken> group, List<WordToken> attached) {
        return attached.isEmpty() ? group.get(group.size() - 1) : attached.get(attached.size() - 1);
    }

    private static List<List<String>> splitPhrases(Collection<String> forms) {
        return forms.stream().map(p -> List.of(p.split(DictionaryEntry.NGRAM_SEPARATOR_STRING))).toList();
    }

    /**
     * Returns the legal form tokens directly following a group, or an empty list.
     */
    private List<WordToken> attachNameTokens(List<WordToken> words,
                                             Set<WordToken> legalFormTokens, Set<String> legalForms) {
        WordToken last = words.get(words.size() - 1);
        WordToken next = last.getNext();
        // The legal form must directly follow, or follow a closing parenthesis that closes one
        // opened inside the span.
        if (next != null && isSameRun(last, next) && legalFormTokens.contains(next)
                && (isCloseNeighbour(last, next) || isInsideParentheses(words, next))) {
            return findSuffixMatch(next, legalForms);
        }
        return List.of();
    }

    /**
     * Matches a legal form at a token and rejects bare lowercase words and forms followed by a dash line.
     */
    private List<WordToken> findSuffixMatch(WordToken token, Set<String> legalForms) {
        List<WordToken> match = findLegalFormMatch(token, legalForms);
        // A bare lowercase word is not taken as a form, nor is a form followed by a dash line.
        if (!match.isEmpty() && !isLowercaseSingleToken(match)
                && !isFollowedByDashLine(match.get(match.size() - 1))) {
            for (WordToken word : match) {
                if (!isUnclaimedToken(word)) {
                    return List.of();
                }
            }
            return match;
        }
        return List.of();
    }

    /**
     * Checks whether a token after a closing parenthesis follows a group that left a parenthesis open.
     */
    private static boolean isInsideParentheses(List<WordToken> group, WordToken next) {
        Separator separator = next.getLeadingSeparator();
        String content = separator == null ? null : separator.getContent();
        // The separator must start with ")" and contain nothing but blanks after it, with no line
        // break in between.
        if (!FORM_AFTER_PARENTHESIS || content == null || !content.startsWith(")")
                || separationOf(group.get(group.size() - 1), next) > 0 || !isBlankText(content.substring(1))) {
            return false;
        }
        // Counts parentheses opened inside the span; a close without a matching open is ignored.
        int depth = 0;
        for (String separatorText : collectSeparatorTexts(group)) {
            for (char symbol : separatorText.toCharArray()) {
                if (symbol == '(') {
                    depth++;
                } else if (symbol == ')' && depth > 0) {
                    depth--;
                }
            }
        }
        return depth > 0;
    }

    private static List<String> collectSeparatorTexts(List<WordToken> words) {
        List<String> texts = new ArrayList<>();
        for (int index = 0; index < words.size(); index++) {
            WordToken token = words.get(index);
            if (index > 0 && token.getLeadingSeparator() != null
                        && token.getLeadingSeparator().getContent() != null) {
                texts.add(token.getLeadingSeparator().getContent());
            }
            List<WordToken> parts = token.getParts();
            // Separators between the parts of a multi-word token count too.
            for (int partIndex = 1; parts != null && partIndex < parts.size(); partIndex++) {
                Separator separator = parts.get(partIndex).getLeadingSeparator();
                if (separator != null && separator.getContent() != null) {
                    texts.add(separator.getContent());
                }
            }
        }
        return texts;
    }

    /**
     * Checks whether a span ends with one of the phrases; a one-word phrase does not count
     * when the span ends with a lowercase single token.
     */
    private static boolean endsWithPhrase(List<WordToken> combined, List<List<String>> phrases) {
        List<String> words = wordsOf(combined);
        // The list must not be empty, since its last token is read.
        boolean endsWithLowercase = isLowercaseSingleToken(combined.subList(combined.size() - 1, combined.size()));
        for (List<String> phrase : phrases) {
            if (phrase.size() <= words.size()
                    && words.subList(words.size() - phrase.size(), words.size()).equals(phrase)
                    && (phrase.size() != 1 || !endsWithLowercase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a partnership form directly following the anchor.
     */
    private List<WordToken> findPartnershipSuffix(WordToken anchor) {
        WordToken next = anchor.getNext();
        if (next != null && isJoinedSeparator(anchor, next)) {
            return findSuffixMatch(next, PARTNERSHIP_FORMS);
        }
        return List.of();
    }

    /**
     * Finds a status phrase from the dictionary directly after a legal form
     * ("w likwidacji").
     *
     * @param anchor last token of the group
     * @param dictionary dictionary with the status phrase list
     * @return tokens to append to the group, or an empty list
     */
    private List<WordToken> findStatusPhrase(WordToken anchor, WordDictionary dictionary) {
        WordToken first = anchor.getNext();
        if (first == null || !isJoinedSeparator(anchor, first)) {
            return List.of();
        }
        List<WordToken> tokens = new ArrayList<>();
        List<String> words = new ArrayList<>();
        List<WordToken> found = List.of();
        WordToken cursor = first;
        while (cursor != null && isUnclaimedToken(cursor) && (tokens.isEmpty()
                || isTightNeighbour(tokens.get(tokens.size() - 1), cursor))) {
            words.addAll(List.of(cursor.getText().toLowerCase(Locale.ROOT)
                    .split(DictionaryEntry.NGRAM_SEPARATOR_STRING)));
            // A status phrase has at most three words.
            if (words.size() > MAX_BRAND_TOKENS) {
                break;
            }
            tokens.add(cursor);
            // The longest phrase found wins, unless a dash line follows it.
            if (dictionary.isImportantWord(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, words),
                    ImportantWords.ORGANIZATION_STATUS_PHRASES) && !isFollowedByDashLine(cursor)) {
                found = List.copyOf(tokens);
            }
            cursor = cursor.getNext();
        }
        return found;
    }

    /**
     * Finds a brand of at most two words after a dash, closed by a field label.
     */
    private List<WordToken> findBrandAfterDash(WordToken anchor, WordDictionary dictionary) {
        WordToken first = anchor.getNext();
        // The brand must follow after a dash with blanks on both sides, e.g. "Alfa sp. z o.o. -
        // Beta".
        if (!brandAfterDash || first == null || !isDashedRange(anchor, first)) {
            return List.of();
        }
        Set<String> legalForms = allLegalForms(dictionary);
        List<WordToken> tokens = new ArrayList<>();
        WordToken cursor = first;
        while (cursor != null) {
            boolean fieldLabel = dictionary.isImportantWord(
                    cursor.getText().toLowerCase(Locale.ROOT), ImportantWords.FIELD_LABELS);
            // Every brand token after the first must be directly joined; a line break is accepted
            // only when a field label follows.
            if (!tokens.isEmpty()) {
                WordToken previous = tokens.get(tokens.size() - 1);
                int gap = separationOf(previous, cursor);
                boolean wrapped = gap == 1 && isSameRun(previous, cursor);
                if (!isBlankText(separatorText(cursor))
                        || gap != 0 && (!wrapped || !fieldLabel)) {
                    return List.of();
                }
            }
            // The brand is accepted only when a field label closes it; without a label it is
            // dropped.
            if (fieldLabel) {
                return tokens;
            }
            // At most two brand tokens, each unclaimed, a name word and not a legal form.
            if (tokens.size() == 2 || !isUnclaimedToken(cursor)
                    || !NameChecks.isNameWord(cursor.getText())
                    || !findLegalFormMatch(cursor, legalForms).isEmpty()) {
                return List.of();
            }
            tokens.add(cursor);
            cursor = cursor.getNext();
        }
        return List.of();
    }

    private static boolean isDashedRange(WordToken anchor, WordToken first) {
        if (anchor.getLineIndex() != first.getLineIndex()
                || separationOf(anchor, first) != 0) {
            return false;
        }
        String separator = separatorText(first);
        // A period after a short last word such as "o.o" is an abbreviation mark and is skipped
        // before the dash.
        String value = separator.startsWith(".") && hasShortLastWord(anchor) ? separator.substring(1) : separator;
        String dash = value.strip();
        if (!dash.equals("-") && !dash.equals("\u2013")) {
            return false;
        }
        int position = value.indexOf(dash);
        // The dash needs a blank before and after it.
        return position > 0 && position + 1 < value.length()
                && isBlankText(value.substring(0, position))
                && isBlankText(value.substring(position + 1));
    }

    private static String separatorText(WordToken token) {
        Separator separator = token.getLeadingSeparator();
        return separator != null && separator.getContent() != null ? separator.getContent() : "";
    }

    /**
     * Checks whether two tokens are joined only by whitespace, optionally after the
     * period of a short abbreviation.
     */
    private static boolean isJoinedSeparator(WordToken token, WordToken next) {
        if (!isSameRun(token, next) || separationOf(token, next) > 1) {
            return false;
        }
        Separator separator = next.getLeadingSeparator();
        String content = separator != null && separator.getContent() != null ? separator.getContent() : "";
        // A period after a short last word does not break the join.
        if (content.startsWith(".") && hasShortLastWord(token)) {
            content = content.substring(1);
        }
        // An empty separator counts as joined only across a line break.
        return !content.isEmpty() ? isBlankText(content) : separationOf(token, next) > 0;
    }

    private static boolean hasShortLastWord(WordToken token) {
        String[] words = token.getText().split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        // Three characters or fewer counts as short.
        return words[words.length - 1].length() <= 3;
    }

    /**
     * Recognizes a single one-word lowercase token not followed by a period.
     */
    private static boolean isLowercaseSingleToken(List<WordToken> tokens) {
        if (tokens.size() != 1) {
            return false;
        }
        WordToken token = tokens.get(0);
        String text = token.getText();
        Separator separator = token.getTrailingSeparator();
        boolean hasPeriod = separator != null && separator.getContent() != null
                && separator.getContent().startsWith(".");
        // A single lowercase word without a period after it, e.g. "spółka" but not "sp.".
        return !text.contains(DictionaryEntry.NGRAM_SEPARATOR_STRING)
                && text.equals(text.toLowerCase(Locale.ROOT)) && !hasPeriod;
    }

    /**
     * Checks whether the token after the anchor starts with a dash-only separator.
     */
    private static boolean isFollowedByDashLine(WordToken anchor) {
        WordToken next = anchor.getNext();
        Separator separator = next == null ? null : next.getLeadingSeparator();
        String content = separator == null ? null : separator.getContent();
        // A dash-only separator, as in a line of dashes.
        return content != null && content.startsWith("-")
                && content.chars().allMatch(ch -> ch == '-' || ch == '\r' || ch == '\n');
    }

    private List<WordToken> findLegalFormMatch(WordToken token, Set<String> legalForms) {
        // Allows wrapped and fused form endings by the per-instance switches.
        return matchLegalForm(token, legalForms, wrappedLegalForm, fusedLegalFormEnd);
    }

    /**
     * Finds the longest phrase starting exactly at a token.
     *
     * @param token checked token
     * @param legalForms all known forms
     * @param forward true when the match may continue on the next line
     * @return matched tokens, or an empty list
     */
    private List<WordToken> findFormMatch(WordToken token, Set<String> legalForms, boolean forward) {
        return matchLegalForm(token, legalForms, forward, false);
    }

    private List<WordToken> matchLegalForm(WordToken token, Set<String> legalForms, boolean forward, boolean ends) {
        List<WordToken> best = List.of();
        int bestLength = 0;
        for (String form : legalForms) {
            String[] phrase = form.split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            // Only longer phrases are tried, so the longest form wins; among equal lengths the
            // first met in set order wins.
            if (phrase.length <= bestLength) {
                continue;
            }
            List<WordToken> match = matchPhraseTokens(token, phrase, forward, ends);
            if (!match.isEmpty()) {
                best = match;
                bestLength = phrase.length;
            }
        }
        return best;
    }

    private List<WordToken> matchPhrase(WordToken token, String[] phrase) {
        return matchPhraseTokens(token, phrase, false, false);
    }

    /**
     * Matches a phrase against the words starting at a token.
     *
     * @param token start token
     * @param phrase words of the expected phrase
     * @param forward true when the match may continue on the next line
     * @param ends true when a token directly joined to the match may be split into parts
     * @return matched tokens, or an empty list
     */
    private List<WordToken> matchPhraseTokens(WordToken token, String[] phrase, boolean forward, boolean ends) {
        List<WordToken> tokens = new ArrayList<>();
        int index = 0;
        boolean joinedLineBreaks = false;
        WordToken cursor = token;
        while (index < phrase.length) {
            WordToken previous = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
            if (cursor == null) {
                return List.of();
            }
            // A step onto the next line of wrapped text is allowed only when forward matching is
            // on.
            boolean joined = forward && previous != null && separationOf(previous, cursor) == 1
                    && isSameRun(previous, cursor);
            boolean separated = cursor.getLineIndex() != (previous == null ? token : previous).getLineIndex()
                    || (previous != null && separationOf(previous, cursor) > 1);
            // Without forward matching the phrase must stay on the line of the start token.
            if (!joined && (separated || (!forward && cursor.getLineIndex() != token.getLineIndex()))) {
                return List.of();
            }
            joinedLineBreaks |= joined && cursor.getLineIndex() != previous.getLineIndex();
            String[] words = cursor.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            int remaining = phrase.length - index;
            // The token holds more words than are left in the phrase; its parts are matched
            // instead.
            if (words.length > remaining) {
                // the token is longer than the rest of the phrase: match its parts instead
                boolean fused = ends && previous != null && separationOf(previous, cursor) == 0;
                List<WordToken> tail = joined || fused
                        ? matchTokensInParts(cursor, Arrays.copyOfRange(phrase, index, phrase.length))
                        : List.of();
                if (tail.isEmpty()) {
                    return List.of();
                }
                tokens.addAll(tail);
                // Matching ends here; the last part must be able to end a phrase.
                return endsPhrase(tokens.get(tokens.size() - 1)) ? tokens : List.of();
            }
            for (String word : words) {
                if (!word.equals(phrase[index])) {
                    return List.of();
                }
                index++;
            }
            tokens.add(cursor);
            cursor = cursor.getNext();
        }
        // A phrase that crossed lines must end on a long word or a short word with a period.
        if (joinedLineBreaks && !endsPhrase(tokens.get(tokens.size() - 1))) {
            return List.of();
        }
        return tokens;
    }

    /**
     * Matches the phrase against the parts of a multi-part token.
     */
    private static List<WordToken> matchTokensInParts(WordToken token, String[] phrase) {
        List<WordToken> parts = token.getWordCount() > 1 ? token.getParts() : null;
        // Only unclaimed multi-word tokens are split.
        if (parts == null || !isUnclaimedToken(token)) {
            return List.of();
        }
        List<WordToken> temp = new ArrayList<>();
        int index = 0;
        for (WordToken part : parts) {
            if (index == phrase.length) {
                break;
            }
            for (String word : part.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
                if (index == phrase.length || !word.equals(phrase[index])) {
                    return List.of();
                }
                index++;
            }
            temp.add(part);
        }
        // All phrase words must be used; leftover parts beyond the phrase are not included.
        return index == phrase.length ? temp : List.of();
    }

    /**
     * Checks whether a token can end a phrase: a long last word, or a short one followed by a period.
     */
    private static boolean endsPhrase(WordToken last) {
        if (!hasShortLastWord(last)) {
            return true;
        }
        Separator separator = last.getTrailingSeparator();
        return separator != null && separator.getContent() != null
                && separator.getContent().startsWith(".");
    }

    /**
     * Collects every known legal form.
     *
     * @param dictionary dictionary with legal form markers
     * @return single words and multi-word forms
     */
    private Set<String> allLegalForms(WordDictionary dictionary) {
        // Copied into a new set each call, so callers may remove entries.
        Set<String> legalForms = new HashSet<>(dictionary.getMarkers().getByType(MarkerType.LEGAL_FORM));
        legalForms.addAll(ENGLISH_LEGAL_FORMS);
        legalForms.addAll(COMPOUND_LEGAL_FORMS);
        legalForms.addAll(POLISH_LEGAL_FORMS);
        return legalForms;
    }

    /**
     * Checks whether a legal form starts at a token on its line.
     */
    private boolean containsLegalForm(WordToken token, Set<String> legalForms) {
        int line = token.getLineIndex();
        for (String form : legalForms) {
            if (matchesAt(token, form.split(DictionaryEntry.NGRAM_SEPARATOR_STRING), line)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches words against a form starting at a token, without leaving the line.
     */
    private boolean matchesAt(WordToken token, String[] phrase, int line) {
        int index = 0;
        WordToken cursor = token;
        while (index < phrase.length) {
            // The form must fit within the token's line.
            if (cursor == null || cursor.getLineIndex() != line) {
                return false;
            }
            for (String word : cursor.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
                // Extra words of the last token after the form are ignored.
                if (index >= phrase.length) {
                    break;
                }
                if (!word.equals(phrase[index])) {
                    return false;
                }
                index++;
            }
            cursor = cursor.getNext();
        }
        return true;
    }

    /**
     * Collects the name tokens directly before a legal form.
     *
     * @param legalForm token starting the legal form
     * @param dictionary dictionary used for legal form phrases
     * @return preceding names, or an empty list
     */
    private List<WordToken> collectBeforeLegalForm(WordToken legalForm, WordDictionary dictionary) {
        Deque<WordToken> before = new ArrayDeque<>();
        WordToken cursor = legalForm.getPrevious();
        boolean hasNameWord = false;
        boolean shortWordJoined = false;
        int guard = 0;
        // Walks back at most six tokens on the line or a wrapped line, stopping at strong
        // separators when that switch is on.
        while (guard < MAX_LOOKAHEAD && cursor != null
                && isSameRun(cursor, cursor.getNext())
                && (!LEGAL_FORM_MERGE_STOPS_BETWEEN || !isStrongSeparatorBetween(cursor, cursor.getNext()))) {
            ScoredWord profile = cursor.getProfile();
            // A claimed, marked or profile-less token ends the name.
            if (profile == null || profile.isLastNameFlag() || profile.isMarked()) {
                break;
            }
            if (isNameLikeToken(cursor)) {
                hasNameWord = true;
            } else {
                // Only one short letter word may join.
                if (shortWordJoined || !isShortLetterWord(cursor, dictionary)) {
                    break;
                }
                shortWordJoined = true;
            }
            before.addFirst(cursor);
            cursor = cursor.getPrevious();
            guard++;
        }
        // a name does not open with a lowercase short word
        if (nameNotOpenedByLowercaseShortWord
                && !before.isEmpty() && !isNameLikeToken(before.peekFirst())
                && isLowercaseStart(before.peekFirst())) {
            before.removeFirst();
        }
        // A run made only of legal forms is not a name.
        if (isLegalFormRun(before, dictionary)) {
            return List.of();
        }
        // At least one name-like token is required.
        return hasNameWord ? new ArrayList<>(before) : List.of();
    }

    private static final List<MarkerType> ADDRESS_MARKERS = List.of(MarkerType.ADDRESS, MarkerType.ADDRESS_BUILDING,
            MarkerType.ADDRESS_STREET, MarkerType.ADDRESS_QUALIFIER);

    /**
     * Checks if the token is a word of one or two characters containing a letter,
     * other than a stop word or an address marker.
     *
     * @param token checked token
     * @param dictionary dictionary with address markers
     * @return true for a short letter word
     */
    private boolean isShortLetterWord(WordToken token, WordDictionary dictionary) {
        ScoredWord profile = token.getProfile();
        if (profile == null || profile.isLastNameFlag() || profile.isMarked()
                || containsLegalFormWord(token, dictionary)) {
            return false;
        }
        String word = token.getText().toLowerCase(Locale.ROOT);
        // One or two characters; stop words are excluded.
        if (word.isEmpty() || word.length() >= MIN_NAME_WORDS + 1
                || STOP_WORDS.contains(word)) {
            return false;
        }
        for (MarkerType marker : ADDRESS_MARKERS) {
            if (dictionary.getMarkers().isMarker(marker, word)) {
                return false;
            }
        }
        // At least one letter, so two digits do not count.
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetter(word.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a token looks like a name word: a name word that is flagged
     * or contains an uppercase letter.
     *
     * @param token checked token
     * @return true when the token could be part of a name
     */
    private boolean isNameLikeToken(WordToken token) {
        // The lowercase text must be a name word of three or more characters.
        if (!isNameWord(token.getText().toLowerCase(Locale.ROOT))) {
            return false;
        }
        ScoredWord profile = token.getProfile();
        // A flagged profile counts without an uppercase letter.
        if (profile != null && profile.isFlagged()) {
            return true;
        }
        String temp = token.getText();
        for (int index = 0; index < temp.length(); index++) {
            if (Character.isUpperCase(temp.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the longest registry organization name starting at a flagged token.
     *
     * @param token starting token
     * @param dictionary dictionary with the organization registry
     * @return organization name tokens, or null
     */
    private List<WordToken> findBestOrganizationMatch(WordToken token, WordDictionary dictionary) {
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        ScoredWord profile = token.getProfile();
        // Only flagged tokens are looked up.
        if (profile == null || !profile.isFlagged() || organizationInfo == null) {
            return null;
        }
        String text = token.getText().toLowerCase(Locale.ROOT);
        String[] parts = text.split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        List<String> keys = new ArrayList<>(2);
        keys.add(text);
        // also look up the token without its last word
        if (parts.length >= MIN_NAME_WORDS) {
            keys.add(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, Arrays.copyOf(parts, parts.length - 1)));
        }
        List<WordToken> best = null;
        int bestLength = 0;
        for (String key : keys) {
            for (OrgRecord record : organizationInfo.find(key)) {
                String[] nameParts = record.fullName().split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
                // The location at the end of a record name may be left out of the text.
                int required = trimmedNameLength(nameParts, record, dictionary);
                NameMatch match = matchNameSpan(token, nameParts, required);
                // The match with the most words wins across both keys and all records.
                if (match != null && match.wordCount() > bestLength) {
                    bestLength = match.wordCount();
                    best = match.tokens();
                }
            }
        }
        return best;
    }

    /**
     * Returns how many words of a registry name must match when its trailing location
     * (optionally after a locative preposition) may be left out.
     */
    private int trimmedNameLength(String[] nameParts, OrgRecord record, WordDictionary dictionary) {
        String location = record.location();
        int length = nameParts.length;
        // Example: name words "alfa", "w", "gdańsk" with location "gdańsk" and "w" a locative
        // preposition need only 1 word; with the preposition not locative they need 2.
        if (location == null || location.isEmpty() || length < MIN_NAME_WORDS
                || !nameParts[length - 1].equals(location)) {
            return length;
        }
        if (length >= MIN_NAME_WORDS + 1 && isLocativePreposition(nameParts[length - 2], dictionary)) {
            return length - 2;
        }
        return length - 1;
    }

    /**
     * Matches registry name words against tokens starting at an anchor token.
     *
     * @param anchor name anchor token
     * @param nameParts words of the registry name
     * @param minLength minimum number of matched words
     * @return the longest match, or null
     */
    private NameMatch matchNameSpan(WordToken anchor, String[] nameParts, int minLength) {
        int index = 0;
        WordToken cursor = anchor;
        List<WordToken> temp = new ArrayList<>();
        NameMatch best = null;
        WordToken previous = null;
        while (cursor != null && index < nameParts.length) {
            // Tokens more than two separation steps apart end the match.
            if (previous != null && separationOf(previous, cursor) > 2) {
                break;
            }
            for (String word : cursor.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
                if (index >= nameParts.length || !word.equals(nameParts[index])) {
                    // A mismatch ends the match and returns the best match so far, which may be
                    // shorter than the words read.
                    return best;
                }
                index++;
            }
            temp.add(cursor);
            // Any prefix at least minLength words long that holds two name words is kept; the
            // longest wins.
            if (index >= minLength && hasTwoNameWords(
                    String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, Arrays.copyOf(nameParts, index)))) {
                best = new NameMatch(new ArrayList<>(temp), index);
            }
            previous = cursor;
            cursor = cursor.getNext();
        }
        return best;
    }

    static int separationOf(WordToken token, WordToken next) {
        return TokenProximity.separation(token, next);
    }

    /**
     * Checks whether two tokens are on one line or on directly following lines of wrapped text.
     */
    private static boolean isSameRun(WordToken anchor, WordToken next) {
        if (anchor.getLineIndex() == next.getLineIndex()) {
            return true;
        }
        // Different lines belong to one run only when both tokens are compound and exactly one
        // line break apart.
        if (LINE_WRAP && anchor.isCompound() && next.isCompound()) {
            WordToken left = anchor.getLineIndex() < next.getLineIndex() ? anchor : next;
            WordToken right = left == anchor ? next : anchor;
            return separationOf(left, right) == LINE_BREAK_GAP;
        }
        return false;
    }

    /**
     * Checks whether two neighbouring tokens are more than one line apart and not linked.
     */
    private boolean isFarApart(WordToken token, WordToken next, boolean forward) {
        WordToken left = forward ? token : next;
        WordToken right = forward ? next : token;
        // More than one step apart counts as far unless double spacing is on and the tokens are
        // linked.
        return separationOf(left, right) > 1
                && (!doubleSpacedText || !TokenProximity.isLinked(left, right));
    }

    private record NameMatch(List<WordToken> tokens, int wordCount) {
    }

    private boolean isOrganizationCandidate(WordToken token, WordDictionary dictionary) {
        return isOrganizationWord(token, dictionary, false);
    }

    /**
     * Recognizes short organization names from the curated list.
     */
    private boolean isShortOrganizationName(WordToken token, WordDictionary dictionary) {
        String text = token.getText();
        return text.chars().anyMatch(Character::isUpperCase)
                && dictionary.isImportantWord(text.toLowerCase(Locale.ROOT),
                ImportantWords.ORGANIZATION_SHORT_NAMES);
    }

    /**
     * Checks for registry or legal form evidence that a token is part of an organization name.
     *
     * @param token checked token
     * @param dictionary dictionary with registry records and marker words
     * @param withinBlock true when the registry number search stops at a line gap
     * @return true when the token is an organization word
     */
    private boolean isOrganizationWord(WordToken token, WordDictionary dictionary, boolean withinBlock) {
        // Requires a name word and rejects a registry label followed by two-letter segments.
        if (!containsNameWord(token.getText()) || isPersonNameShape(token, dictionary)) {
            return false;
        }
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        return (organizationInfo != null && (matchesRegisteredName(token, organizationInfo)
                || hasRegisteredNeighbour(token, organizationInfo)))
                || hasLegalFormNearby(token, dictionary)
                || (!hasPlaceOrWordScore(token) && hasAnchorAround(token, withinBlock));
    }

    /**
     * Checks whether a token starts with a registry marker word followed only by
     * two-letter segments.
     *
     * @param token checked token
     * @param dictionary dictionary with registry markers
     * @return true when the token has that shape
     */
    private boolean isPersonNameShape(WordToken token, WordDictionary dictionary) {
        String[] segments = token.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        // The first segment must be a registry marker; every other segment must be empty after
        // trimming or exactly two letters.
        if (!isRegistryMarker(trimNonAlphanumeric(segments[0]), dictionary)) {
            return false;
        }
        for (int i = 1; i < segments.length; i++) {
            String segment = trimNonAlphanumeric(segments[i]);
            if (!segment.isEmpty()
                    && !(segment.length() == 2 && segment.chars().allMatch(Character::isLetter))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the token belongs to a field label followed by a colon.
     *
     * @param token checked token
     * @param dictionary dictionary with field labels
     * @return true when a field label covers the token
     */
    private boolean isFieldLabelNearby(WordToken token, WordDictionary dictionary) {
        if (!FIELD_LABEL) {
            return false;
        }
        int skipped = 0;
        WordToken line = token;
        // Tries start positions up to two tokens back on the same line, and labels of up to three
        // tokens.
        while (skipped < 3 && line != null) {
            List<String> words = new ArrayList<>();
            int offset = 0;
            WordToken cursor = line;
            while (offset < 3 && cursor != null
                    && cursor.getLineIndex() == line.getLineIndex()) {
                words.add(cursor.getText().toLowerCase(Locale.ROOT));
                // The label must reach the token, end with a colon and be a known field label.
                if (offset >= skipped
                        && hasColonSeparator(cursor)
                        && dictionary.isImportantWord(
                        String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, words),
                        ImportantWords.FIELD_LABELS)) {
                    return true;
                }
                cursor = cursor.getNext();
                offset++;
            }
            WordToken previous = line.getPrevious();
            // Moves the start back one token on the same line; a line change ends the search.
            line = previous != null && previous.getLineIndex() == line.getLineIndex()
                    ? previous : null;
            skipped++;
        }
        return false;
    }

    /**
     * Checks whether the first letter of a token is lowercase.
     */
    private static boolean isLowercaseStart(WordToken token) {
        String text = token.getText();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isLetter(text.charAt(i))) {
                // Decided by the first letter; a token without letters is not lowercase.
                return Character.isLowerCase(text.charAt(i));
            }
        }
        return false;
    }

    private static boolean hasColonSeparator(WordToken token) {
        Separator separator = token.getTrailingSeparator();
        return separator != null && separator.getContent() != null
                && separator.getContent().startsWith(":");
    }

    private boolean isRegistryMarker(String segment, WordDictionary dictionary) {
        for (MarkerType type : REGISTRY_MARKERS) {
            if (dictionary.getMarkers().isMarker(type, segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips non-alphanumeric characters from the edges of a segment.
     */
    private static String trimNonAlphanumeric(String segment) {
        int start = 0;
        int end = segment.length();
        while (start < end && !Character.isLetterOrDigit(segment.charAt(start))) {
            start++;
        }
        while (end > start && !Character.isLetterOrDigit(segment.charAt(end - 1))) {
            end--;
        }
        return segment.substring(start, end);
    }

    /**
     * Checks whether the token, alone or with following tokens of its line, names a registered entity.
     *
     * @param token checked token
     * @param organizationInfo client with registry data
     * @return true when an entity from the registry matches
     */
    private boolean matchesRegisteredName(WordToken token, OrganizationsHandlerBase organizationInfo) {
        StringBuilder key = new StringBuilder(token.getText().toLowerCase(Locale.ROOT));
        // The token alone needs two name words and a registry hit.
        if (hasTwoNameWords(key.toString()) && organizationInfo.findByName(key.toString()).isPresent()) {
            return true;
        }
        int line = token.getLineIndex();
        WordToken cursor = token.getNext();
        int tokenCount = 1;
        // Extends through up to eight tokens of the same line, checking each prefix.
        while (tokenCount < MAX_SPAN_TOKENS && cursor != null && cursor.getLineIndex() == line) {
            key.append(DictionaryEntry.NGRAM_SEPARATOR_STRING)
                    .append(cursor.getText().toLowerCase(Locale.ROOT));
            if (hasTwoNameWords(key.toString())
                    && organizationInfo.findByName(key.toString()).isPresent()) {
                return true;
            }
            cursor = cursor.getNext();
            tokenCount++;
        }
        return false;
    }

    /**
     * Checks whether a flagged token and another token of its line are found together in the registry.
     *
     * @param token checked token
     * @param organizationInfo client with registry data
     * @return true when both tokens hit the registry
     */
    private boolean hasRegisteredNeighbour(WordToken token, OrganizationsHandlerBase organizationInfo) {
        ScoredWord profile = token.getProfile();
        // Only flagged tokens are checked; the profile is read without a null check.
        if (!profile.isFlagged()) {
            return false;
        }
        if (hasPlaceOrWordScore(token)) {
            return false;
        }
        String word = token.getText().toLowerCase(Locale.ROOT);
        int line = token.getLineIndex();
        // A person-name token needs a neighbour that is not also a person name, so two names are
        // not taken as an organization.
        boolean personName = hasNameCategory(profile);
        List<WordToken> neighbours = tokensAround(token.getNext(), MAX_SPAN_TOKENS, true, line);
        neighbours.addAll(tokensAround(token.getPrevious(), MAX_SPAN_TOKENS, false, line));
        for (WordToken neighbour : neighbours) {
            String neighbourWord = neighbour.getText().toLowerCase(Locale.ROOT);
            if (isNameWord(neighbourWord) && !neighbourWord.equals(word)
                    && !organizationInfo.find(word, neighbourWord).isEmpty()
                    && (!personName || !hasNameCategory(neighbour.getProfile()))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNameCategory(ScoredWord profile) {
        return profile != null && (profile.getScore(WordCategory.FIRST_NAME) >= MIN_NAME_SCORE
                || profile.getScore(WordCategory.LAST_NAME) >= MIN_LAST_NAME_SCORE);
    }

    private boolean hasPlaceOrWordScore(WordToken token) {
        ScoredWord profile = token.getProfile();
        // An ordinary word or a city or street name.
        return profile != null && (profile.getScore(WordCategory.WORD) >= MIN_WORD_SCORE
                || profile.getScore(WordCategory.CITY) >= MIN_NAME_SCORE
                || profile.getScore(WordCategory.STREET) >= MIN_NAME_SCORE);
    }

    /**
     * Checks whether a multi-part token consists of known dictionary words, at least one
     * of which starts with a lowercase letter.
     *
     * @param token checked token
     * @return true when the token reads as ordinary words
     */
    private boolean isLowercaseWordPhrase(WordToken token, WordDictionary dictionary) {
        List<WordToken> parts = token.getParts();
        // Needs at least two parts.
        if (parts == null || parts.size() < MIN_NAME_WORDS) {
            return false;
        }
        boolean allCapitalized = true;
        boolean hasWord = false;
        for (WordToken part : parts) {
            String text = part.getText();
            if (text == null || text.isEmpty()
                    || !isNameWord(text.toLowerCase(Locale.ROOT))) {
                continue;
            }
            DictionaryEntry entry = dictionary.getEntry(text.toLowerCase(Locale.ROOT));
            // Any name-word part missing from the dictionary means the phrase is not everyday
            // words.
            if (entry == null || entry.getScore(DictionaryEntry.ScoreType.WORD) < MIN_WORD_SCORE) {
                return false;
            }
            hasWord = true;
            if (!Character.isUpperCase(text.charAt(0))) {
                allCapitalized = false;
            }
        }
        // At least one known word, and at least one not capitalized.
        return hasWord && !allCapitalized;
    }

    private Set<UnsupportedReading> readingsFor(WordToken anchor, List<WordToken> group, boolean unmatched,
                                                WordDictionary dictionary) {
        Set<UnsupportedReading> readings = EnumSet.noneOf(UnsupportedReading.class);
        OrganizationsHandlerBase organizationInfo = dictionary.getOrganizationInfo();
        // The everyday-phrase reading needs an unmatched multi-word token of known words, registry
        // records that all have legal forms and no legal form after the group.
        if (unmatched && anchor.getWordCount() >= MIN_NAME_WORDS
                && hasTwoNameWords(anchor.getText())
                && isEverydayPhrase(anchor, dictionary)
                && allMatchHaveLegalForm(wordsOf(List.of(anchor)), organizationInfo)
                && !hasLegalFormSuffix(group, dictionary)) {
            readings.add(UnsupportedReading.EVERYDAY_PHRASE);
        }
        if (TERRITORY_READING
                && isMunicipalityPhrase(group, organizationInfo) && isLocativePhrase(group, dictionary)) {
            readings.add(UnsupportedReading.TERRITORY);
        }
        return readings;
    }

    /**
     * Checks whether a group starting with a municipality word names no registry record with a legal form.
     */
    private boolean isMunicipalityPhrase(List<WordToken> group, OrganizationsHandlerBase organizationInfo) {
        List<String> words = wordsOf(group);
        // Two or three words starting with a lowercase municipality word.
        if (words.size() < MIN_NAME_WORDS || words.size() > MAX_OFFICE_TOKENS
                || !GMINA_WORDS.contains(words.get(0))) {
            return false;
        }
        for (OrgRecord record : findRecordsWithPrefix(words, organizationInfo)) {
            // A registry record with a legal form means the phrase may be an organization.
            if (hasLegalForm(record)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the words around a group describe a place rather than an organization.
     */
    private boolean isLocativePhrase(List<WordToken> group, WordDictionary dictionary) {
        List<String> after = splitWords(collectNeighbours(group.get(group.size() - 1), true, 2));
        List<String> afterLower = lowerCased(after);
        // The original case is kept so municipality words count only in lowercase.
        if (!after.isEmpty() && isLocativeWord(after.get(0))) {
            return true;
        }
        if (matchesCueWords(afterLower, false, ImportantWords.PLACE_CUE_PHRASES_AFTER, dictionary)) {
            return true;
        }
        // Three words before, in reading order.
        List<WordToken> before = collectNeighbours(group.get(0), false, 3);
        Collections.reverse(before);
        List<String> beforeWords = splitWords(before);
        List<String> beforeLower = lowerCased(beforeWords);
        if (matchesCueWords(beforeLower, true, ImportantWords.PLACE_CUE_PHRASES_BEFORE, dictionary)
                || (!beforeLower.isEmpty()
                    && isLocativePreposition(beforeLower.get(beforeLower.size() - 1), dictionary)
                    && matchesCueWords(beforeLower.subList(0, beforeLower.size() - 1), true,
                    ImportantWords.PLACE_CUE_PHRASES_BEFORE, dictionary))) {
            return true;
        }
        for (int i = beforeLower.size() - 1; i >= 0; i--) {
            // A conjunction before the group ends the backward search with no territory.
            if (CONJUNCTIONS.contains(beforeLower.get(i))) {
                return false;
            }
            if (isLocativeWord(beforeWords.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a word naming a territorial unit; municipality words count only in lowercase.
     */
    private static boolean isLocativeWord(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        return LOCATIVE_WORDS.contains(lower)
                && (!GMINA_WORDS.contains(lower) || word.equals(lower));
    }

    /**
     * Checks whether a word run begins or ends with a curated cue phrase of one or two words.
     *
     * @param words words, lowercase
     * @param fromEnd true when matching the ending of the run
     * @param category curated category key
     * @return true when a cue phrase matches
     */
    private static boolean matchesCueWords(List<String> words, boolean fromEnd,
                                           ImportantWords category, WordDictionary dictionary) {
        for (int length = 1; length <= Math.min(2, words.size()); length++) {
            // Tries one and two words from the chosen end.
            List<String> part = fromEnd
                    ? words.subList(words.size() - length, words.size())
                    : words.subList(0, length);
            if (dictionary.isImportantWord(
                    String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, part), category)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEverydayPhrase(WordToken anchor, WordDictionary dictionary) {
        return allWordsAbove(wordsOf(List.of(anchor)), MIN_SURNAME_SCORE, dictionary);
    }

    /**
     * Checks whether all name words are known and reach the given word score.
     *
     * @param words words to check
     * @param threshold minimum word score
     * @param dictionary dictionary with word scores
     * @return true when at least one word was checked and all reach the threshold
     */
    private boolean allWordsAbove(List<String> words, double threshold, WordDictionary dictionary) {
        boolean hasWord = false;
        for (String word : words) {
            if (!isNameWord(word)) {
                continue;
            }
            DictionaryEntry entry = dictionary.getEntry(word);
            if (entry == null || entry.getScore(DictionaryEntry.ScoreType.WORD) < threshold) {
                return false;
            }
            hasWord = true;
        }
        return hasWord;
    }

    private boolean allMatchHaveLegalForm(List<String> word, OrganizationsHandlerBase organizationInfo) {
        // False when no record was found.
        boolean found = false;
        for (OrgRecord record : findRecordsWithPrefix(word, organizationInfo)) {
            if (!hasLegalForm(record)) {
                return false;
            }
            found = true;
        }
        return found;
    }

    private static boolean hasLegalForm(OrgRecord record) {
        return record.legalForms() != null && !record.legalForms().isEmpty();
    }

    /**
     * Finds registry records whose keyword and detail start with the given words
     * (compared on at most three words).
     */
    private List<OrgRecord> findRecordsWithPrefix(List<String> word, OrganizationsHandlerBase organizationInfo) {
        List<OrgRecord> result = new ArrayList<>();
        if (word.isEmpty() || organizationInfo == null) {
            return result;
        }
        // Looks records up by the first word and compares the next two.
        for (OrgRecord record : organizationInfo.find(word.get(0))) {
            String fullName = record.detail() != null && !record.detail().isEmpty()
                    ? record.keyword() + DictionaryEntry.NGRAM_SEPARATOR_STRING + record.detail()
                    : record.keyword();
            List<String> recordWords = Arrays.asList(
                    fullName.toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING));
            int comparedCount = Math.min(recordWords.size(), 3);
            // The words must be exactly as many as the first three record words, e.g. two words
            // need a two-word record name; the first word is not compared, since the lookup used
            // it.
            if (comparedCount == word.size() && recordWords.subList(1, comparedCount).equals(word.subList(1, comparedCount))) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Collects the lowercase words of all tokens, trimmed of punctuation.
     */
    private static List<String> wordsOf(List<WordToken> collection) {
        return lowerCased(splitWords(collection));
    }

    private static List<String> lowerCased(List<String> word) {
        return word.stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    private static List<String> splitWords(List<WordToken> collection) {
        List<String> result = new ArrayList<>();
        for (WordToken token : collection) {
            for (String word : token.getText().split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
                String trimmed = trimNonAlphanumeric(word);
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    /**
     * Checks whether a legal form or company suffix starts within the group or the few
     * tokens after it.
     */
    private boolean hasLegalFormSuffix(List<WordToken> group, WordDictionary dictionary) {
        Set<String> phrases = new HashSet<>(allLegalForms(dictionary));
        phrases.addAll(COMPANY_SUFFIX_TOKENS);
        List<List<String>> split = phrases.stream().map(phrase -> List.of(
                phrase.split(DictionaryEntry.NGRAM_SEPARATOR_STRING))).toList();
        int longest = split.stream().mapToInt(List::size).max().orElse(1);
        List<WordToken> following = collectNeighbours(
                group.get(group.size() - 1), true, MAX_LOOKAHEAD + longest);
        List<WordToken> search = new ArrayList<>(group);
        search.addAll(following);
        List<String> temp = new ArrayList<>();
        int anchored = 0;
        for (int i = 0; i < search.size(); i++) {
            for (String token : wordsOf(List.of(search.get(i)))) {
                // A word of only zeros and o's is read with o's, e.g. "00" as "oo".
                temp.add(token.matches("[0o]+") ? token.replace('0', 'o') : token);
            }
            // Phrases must start within the group or the next six tokens, but may end in the extra
            // tokens after them.
            if (i < group.size() + MAX_LOOKAHEAD) {
                anchored = temp.size();
            }
        }
        for (List<String> phrase : split) {
            // Only starts before the anchored limit are tried.
            for (int i = 0; i < anchored && i + phrase.size() <= temp.size(); i++) {
                if (temp.subList(i, i + phrase.size()).equals(phrase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects neighbour tokens forward or backward until a token is far apart.
     *
     * @param token starting token
     * @param forward true to walk forward, false to walk backward
     * @param limit maximum number of tokens to collect
     * @return neighbour tokens, the nearest first, without the starting token
     */
    private List<WordToken> collectNeighbours(WordToken token, boolean forward, int limit) {
        List<WordToken> result = new ArrayList<>();
        WordToken neighbour = forward ? token.getNext() : token.getPrevious();
        WordToken current = token;
        while (neighbour != null && result.size() < limit
                && !isFarApart(current, neighbour, forward)) {
            result.add(neighbour);
            current = neighbour;
            neighbour = forward ? neighbour.getNext() : neighbour.getPrevious();
        }
        return result;
    }

    /**
     * Checks whether a legal form stands near the token on its line.
     */
    private boolean hasLegalFormNearby(WordToken token, WordDictionary dictionary) {
        Set<String> legalForms = allLegalForms(dictionary);
        if (LEGAL_FORM_ADJACENCY) {
            // A field label is never a name next to a legal form.
            if (dictionary.isImportantWord(token.getText().toLowerCase(Locale.ROOT), ImportantWords.FIELD_LABELS)) {
                return false;
            }
            return hasWordMatchAround(token, legalForms, true, dictionary)
                    || hasWordMatchAround(token, legalForms, false, dictionary);
        }
        int line = token.getLineIndex();
        List<String> following = wordsAround(token.getNext(), MAX_LOOKAHEAD, true, line);
        List<String> preceding = wordsAround(token.getPrevious(), MAX_LOOKAHEAD, false, line);
        for (String form : legalForms) {
            List<String> phrase = Arrays.asList(form.split(DictionaryEntry.NGRAM_SEPARATOR_STRING));
            if (containsSubsequence(following, phrase) || containsSubsequence(preceding, phrase)) {
                return true;
            }
        }
        // Compound trade forms count only for tokens that are not ordinary words or places.
        if (hasPlaceOrWordScore(token)) {
            return false;
        }
        List<String> followingWords = splitAndFlatten(following);
        List<String> precedingWords = splitAndFlatten(preceding);
        for (String form : COMPOUND_LEGAL_FORMS) {
            List<String> phrase = Arrays.asList(form.split(DictionaryEntry.NGRAM_SEPARATOR_STRING));
            if (containsSubsequence(followingWords, phrase) || containsSubsequence(precedingWords, phrase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a legal form appears on the token's line in the given direction,
     * directly adjacent or separated only by name-like words.
     *
     * @param token center token
     * @param phrases legal forms
     * @param forward true to look at the following tokens
     * @param dictionary dictionary
     * @return true when a legal form was found
     */
    private boolean hasWordMatchAround(WordToken token, Set<String> phrases, boolean forward, WordDictionary dictionary) {
        int line = token.getLineIndex();
        List<String> words = new ArrayList<>();
        List<WordToken> anchors = new ArrayList<>();
        WordToken cursor = forward ? token.getNext() : token.getPrevious();
        int index = 0;
        while (index < MAX_LOOKAHEAD && cursor != null && cursor.getLineIndex() == line) {
            String[] parts = cursor.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
            for (int i = 0; i < parts.length; i++) {
                // Backward, words are read from the nearest one outward.
                String word = forward ? parts[i] : parts[parts.length - 1 - i];
                if (!word.isEmpty()) {
                    words.add(word);
                    anchors.add(cursor);
                }
            }
            cursor = forward ? cursor.getNext() : cursor.getPrevious();
            index++;
        }
        for (String phrase : phrases) {
            List<String> form = new ArrayList<>(Arrays.asList(phrase.split(DictionaryEntry.NGRAM_SEPARATOR_STRING)));
            // The form is reversed to match words gathered backward.
            if (!forward) {
                Collections.reverse(form);
            }
            int match = indexOfSublist(words, form);
            if (match < 0) {
                continue;
            }
            // A form directly next to the token is enough.
            if (match == 0) {
                return true;
            }
            // A form further away counts only when every token between is name-like or a short
            // word, and a weak single-word token has no other organization between.
            if (isNameLikeToken(token) && allPrecedingNameLike(anchors, match, dictionary)
                    && (!isWeakOrganizationScore(token) || !hasEarlierOrganizationToken(anchors, match))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for a single-word token whose organization score is at most the weak limit.
     */
    private static boolean isWeakOrganizationScore(WordToken token) {
        ScoredWord profile = token.getProfile();
        // Single-word tokens only; the score is cast to float to compare with the float limit.
        return token.getWordCount() < MIN_NAME_WORDS && profile != null
                && (float) profile.getScore(WordCategory.ORGANIZATION) <= MAX_ORGANIZATION_SCORE;
    }

    /**
     * Checks whether a multi-word organization token stands before the given position.
     *
     * @param team tokens by word position
     * @param start position of the match
     * @return true when an earlier token is another organization
     */
    private static boolean hasEarlierOrganizationToken(List<WordToken> team, int start) {
        WordToken anchor = team.get(start);
        for (int index = 0; index < start; index++) {
            WordToken candidate = team.get(index);
            // Tokens sharing the anchor of the match do not count.
            if (candidate != anchor && candidate.getWordCount() >= MIN_NAME_WORDS
                    && candidate.getProfile() != null
                    && candidate.getProfile().getScore(WordCategory.ORGANIZATION) > 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that each token before the limit is a name token or a short letter word.
     */
    private boolean allPrecedingNameLike(List<WordToken> tokens, int limit, WordDictionary dictionary) {
        for (int i = 0; i < limit; i++) {
            WordToken token = tokens.get(i);
            // Limit is a word position; multi-word tokens appear once per word.
            if (!isNameLikeToken(token) && !isShortLetterWord(token, dictionary)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches for a word sequence inside a list.
     *
     * @param words word list
     * @param sublist searched sequence
     * @return start index, or -1 when missing
     */
    private int indexOfSublist(List<String> words, List<String> sublist) {
        if (sublist.isEmpty() || sublist.size() > words.size()) {
            return -1;
        }
        int temp = 0;
        while (temp + sublist.size() <= words.size()) {
            boolean found = true;
            for (int i = 0; i < sublist.size(); i++) {
                if (!words.get(temp + i).equals(sublist.get(i))) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return temp;
            }
            temp++;
        }
        return -1;
    }

    /**
     * Splits words on n-gram separators and collects the non-empty parts.
     */
    private List<String> splitAndFlatten(List<String> words) {
        List<String> result = new ArrayList<>(words.size());
        for (String temp : words) {
            for (String word : temp.split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
                if (!word.isEmpty()) {
                    result.add(word);
                }
            }
        }
        return result;
    }

    /**
     * Checks whether a registry number (KRS, REGON, NIP) appears on the token's line in either direction.
     */
    private boolean hasAnchorAround(WordToken token, boolean withinBlock) {
        return hasRegistryNear(token, true, withinBlock) || hasRegistryNear(token, false, withinBlock);
    }

    /**
     * Checks whether a registry number appears on the token's line in one direction.
     *
     * @param token checked token
     * @param forward true to look at the following tokens
     * @param withinBlock true to stop at tokens that are far apart
     * @return true when a registry number was found
     */
    private boolean hasRegistryNear(WordToken token, boolean forward, boolean withinBlock) {
        int line = token.getLineIndex();
        WordToken previous = token;
        WordToken cursor = forward ? token.getNext() : token.getPrevious();
        int index = 0;
        while (index < MAX_CONTEXT_TOKENS && cursor != null && cursor.getLineIndex() == line) {
            if (withinBlock && isFarApart(previous, cursor, forward)) {
                return false;
            }
            ScoredWord profile = cursor.getProfile();
            // A KRS, REGON or tax id within fifteen tokens on the line.
            if (profile != null
                    && (profile.hasCategory(WordCategory.KRS)
                    || profile.hasCategory(WordCategory.REGON)
                    || profile.hasCategory(WordCategory.TAX_ID))) {
                return true;
            }
            previous = cursor;
            cursor = forward ? cursor.getNext() : cursor.getPrevious();
            index++;
        }
        return false;
    }

    /**
     * Collects the lowercase texts of tokens on the anchor's line.
     *
     * @param anchor first token to collect
     * @param count maximum number of tokens
     * @param forward true to walk forward, false to walk backward
     * @param line physical line index
     * @return texts in reading order
     */
    private List<String> wordsAround(WordToken anchor, int count, boolean forward, int line) {
        List<String> words = new ArrayList<>();
        for (WordToken token : tokensAround(anchor, count, forward, line)) {
            words.add(token.getText().toLowerCase(Locale.ROOT));
        }
        return words;
    }

    /**
     * Collects up to {@code count} tokens of one physical line starting with the given token.
     *
     * @param anchor first token to collect
     * @param count maximum number of tokens
     * @param forward true to walk forward, false to walk backward
     * @param line physical line index
     * @return tokens in reading order
     */
    private List<WordToken> tokensAround(WordToken anchor, int count, boolean forward, int line) {
        Deque<WordToken> collected = new ArrayDeque<>();
        WordToken cursor = anchor;
        int index = 0;
        // Stops at the line end.
        while (index < count && cursor != null && cursor.getLineIndex() == line) {
            if (forward) {
                collected.addLast(cursor);
                cursor = cursor.getNext();
            } else {
                collected.addFirst(cursor);
                cursor = cursor.getPrevious();
            }
            index++;
        }
        return new ArrayList<>(collected);
    }

    /**
     * Checks whether a string contains at least two name words.
     */
    private boolean hasTwoNameWords(String text) {
        int count = 0;
        String[] words = text.toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        for (String word : words) {
            // Short words and stop words are not counted.
            if (isNameWord(word) && ++count >= MIN_NAME_WORDS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the words of a token are a prefix of a legal form.
     *
     * @param token checked token
     * @param dictionary dictionary with legal form markers
     * @return true when the token is (a part of) a legal form
     */
    private boolean containsLegalFormWord(WordToken token, WordDictionary dictionary) {
        String[] words = token.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        for (String phrase : allLegalForms(dictionary)) {
            // True when the token is a legal form or the beginning of one.
            if (startsWithTokens(words, phrase.split(DictionaryEntry.NGRAM_SEPARATOR_STRING))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recognizes tokens built entirely of two or more legal forms.
     *
     * @param tokens group tokens
     * @param dictionary dictionary with legal form markers
     * @return true for a form-only group
     */
    private boolean isLegalFormRun(Collection<WordToken> tokens, WordDictionary dictionary) {
        if (!LEGAL_FORM_RUN) {
            return false;
        }
        List<String> words = new ArrayList<>();
        for (WordToken token : tokens) {
            words.addAll(Arrays.asList(token.getText().toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING)));
        }
        // Two or more words, each from a legal form, and at least two forms.
        return words.size() >= MIN_NAME_WORDS
                && matchesLegalFormSequence(words, 0, 0, splitPhrases(allLegalForms(dictionary)));
    }

    /**
     * Checks recursively whether the words from a position on split into legal forms; the
     * last form may be cut off by the end of the words.
     */
    private static boolean matchesLegalFormSequence(List<String> words, int position, int parts,
                                                    List<List<String>> legalForms) {
        if (position == words.size()) {
            // At least two forms must be used.
            return parts >= MIN_NAME_WORDS;
        }
        for (List<String> form : legalForms) {
            int end = Math.min(words.size(), position + form.size());
            // The last form may be cut short by the end of the words.
            if (words.subList(position, end).equals(form.subList(0, end - position))
                    && ((end - position == form.size()) || end == words.size())
                    && matchesLegalFormSequence(words, end, parts + 1, legalForms)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the words of a token are a prefix of a phrase.
     *
     * @param words words of the checked token
     * @param phrase words of the phrase
     * @return true when the phrase starts with the words
     */
    private boolean startsWithTokens(String[] words, String[] phrase) {
        if (words.length > phrase.length) {
            return false;
        }
        for (int i = 0; i < words.length; i++) {
            if (!words[i].equals(phrase[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether a string contains at least one name word.
     *
     * @param text checked text
     * @return true when a word looks like a name
     */
    private boolean containsNameWord(String text) {
        for (String word : text.toLowerCase(Locale.ROOT).split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
            if (isNameWord(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a word has at least three characters, is not a stop word and contains a letter.
     *
     * @param word word to check (lowercase)
     * @return true for a name word
     */
    private boolean isNameWord(String word) {
        // Three or more characters, not a stop word and holding a letter.
        if (word.length() < MIN_PERSON_WORDS + 1 || STOP_WORDS.contains(word)) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetter(word.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether one list contains another as a contiguous sequence.
     *
     * @param words list to check
     * @param sublist searched sequence
     * @return true when the sequence exists in the list
     */
    private boolean containsSubsequence(List<String> words, List<String> sublist) {
        if (sublist.isEmpty() || sublist.size() > words.size()) {
            return false;
        }
        for (int i = 0; i <= words.size() - sublist.size(); i++) {
            if (words.subList(i, i + sublist.size()).equals(sublist)) {
                return true;
            }
        }
        return false;
    }

}
