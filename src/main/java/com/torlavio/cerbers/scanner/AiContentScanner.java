/*
 * Finds personal data in a list of word tokens by first running the context and name models and
 * then a fixed sequence of address, name, organization and word detectors, whose hits are merged
 * into the ScanResult. The constructor fixes the language, the optional models and a
 * language-specific address tool. processWithSettings does the work, and process delegates to it
 * with default settings. Within one call, a LineBreakReadings object keeps two readings of the
 * same tokens. The order of propagateProcessedBreaks, propagateOriginalBreaks and applyIndexes
 * decides which line breaks each detector sees and how results map back to original positions.
 */
package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.commons.scanner.settings.app.AppSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.seperate.ContextClassifier;
import ai.torlavio.solutions.file.scanner.seperate.ContextTokens;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.StatePosteriors;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.ValidatorFactory;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;
import ai.torlavio.solutions.file.scanner.validators.Validator;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerber.dictionary.context.ContextAnnotation;
import com.torlavio.cerbers.scanner.address.AddressAssembler;
import com.torlavio.cerbers.scanner.addressing.TokenAnnotator;
import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.patterns.AddressEnricher;
import com.torlavio.cerbers.scanner.patterns.BirthplaceExtractor;
import com.torlavio.cerbers.scanner.patterns.GenderMarker;
import com.torlavio.cerbers.scanner.patterns.GivenNameDetector;
import com.torlavio.cerbers.scanner.patterns.AddressExtractor2;
import com.torlavio.cerbers.scanner.patterns.NationalityTagger;
import com.torlavio.cerbers.scanner.patterns.ParentNameScanner;
import com.torlavio.cerbers.scanner.tools.AddressExtractor;
import com.torlavio.cerbers.scanner.tools.BaseAddressParser;
import com.torlavio.cerbers.scanner.tools.CandidateGrouper;
import com.torlavio.cerbers.scanner.tools.DictionaryMatcher;
import com.torlavio.cerbers.scanner.tools.NameContextClassifier;
import com.torlavio.cerbers.scanner.tools.OrganizationTool;
import com.torlavio.cerbers.scanner.tools.PersonNameFinder;
import com.torlavio.cerbers.scanner.tools.PiHitBuilder;
import com.torlavio.cerbers.scanner.tools.PostalCodeAddressScanner;
import com.torlavio.cerbers.scanner.tools.PostalCodeScanner;
import com.torlavio.cerbers.scanner.tools.ResultClassifier;
import com.torlavio.cerbers.scanner.tools.ThresholdChecker;
import com.torlavio.cerbers.service.LineBreakReadings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * AI-driven content analyzer that bundles multiple heuristics for identifying
 * personally identifiable information inside free-form text. The scanner
 * coordinates dictionary lookups, address parsing, organization detection and
 * language-specific tools before emitting {@link ScanResult} instances.
 */
@Slf4j
public class AiContentScanner implements ScanHandler<ScanResult, ScannerMarker> {

    @Getter
    private final WordDictionary dictionary;
    private final AppSettings settings;
    /**
     * Chosen per language in the constructor. Its primary, tertiary and default extractions and
     * its postProcess step all run inside processWithSettings.
     */
    private final AddressExtractor languageTool;
    private final CandidateGrouper organizationTool;
    /**
     * Null when no name model path resolves or when load returns null; applyNameModel is then
     * skipped.
     */
    private final NameContextClassifier nameModel;
    /**
     * Null when writeback is off, when no path resolves, or when load returns null; scoreContext
     * then returns at once.
     */
    private final ContextClassifier contextModel;
    @Getter
    private final DictionaryLanguage language;

    private static final String UNSUPPORTED_MESSAGE = "Method not implemented as it is a depreciated class";
    /**
     * System property read in the constructor. Any value other than a case-insensitive true turns
     * the context model off, and an unset property counts as true.
     */
    private static final String WRITEBACK_PROPERTY = "torlavio.contextmodel.writeback";

    /**
     * Builds a scanner for a specific dictionary/language pair.
     *
     * @param dictionary runtime dictionary describing the target language
     * @param settings   scanner settings, including the language
     */
    public AiContentScanner(WordDictionary dictionary, AppSettings settings) {
        this.dictionary = Objects.requireNonNull(dictionary, "Dictionary is null");
        this.settings = Objects.requireNonNull(settings, "Settings are null");
        try {
            // The language from settings is upper-cased with Locale.ROOT to match the enum
            // constant, e.g. pl becomes PL. An unknown name makes valueOf throw, and the catch
            // below turns that into an IllegalStateException.
            DictionaryLanguage dictLang = DictionaryLanguage.valueOf(settings.getLanguage().toUpperCase(Locale.ROOT));
            this.language = dictLang;

            // the name classifier is optional; without it names are scanned on
            // the dictionary alone
            Path modelPath = ModelPaths.resolveNameModelPath();
            this.nameModel = modelPath == null ? null : NameContextClassifier.load(modelPath, dictionary);
            if (modelPath != null && nameModel == null) {
                log.warn("{} names {} but it did not load; names will be scanned on the dictionary alone",
                        "torlavio.namemodel.path", modelPath);
            }

            // scanning without a context model is allowed, but a configured model
            // that does not load, or a missing configuration, is logged
            boolean writeback = Boolean.parseBoolean(
                    System.getProperty(WRITEBACK_PROPERTY, "true"));
            Path contextModelPath = ModelPaths.resolveContextModelPath(dictLang);
            // The model is loaded only when writeback is on and a path resolves; in every other
            // case the field is null.
            if (writeback && contextModelPath != null) {
                this.contextModel = ContextClassifier.load(contextModelPath, dictionary, dictLang);
                if (contextModel == null) {
                    log.warn("{} is on but no context type model was found at {}; nothing will be scored",
                            WRITEBACK_PROPERTY, contextModelPath);
                }
            } else {
                this.contextModel = null;
                if (writeback && contextModelPath == null) {
                    log.info("No context type model is configured for {}; scanning without one", dictLang);
                }
            }

            // Picks the address tool by enum name: PL and EN_GB get postal-code scanners, and
            // every other language gets the base parser. All branches use the same
            // OrganizationTool.
            switch(dictLang.name()) {
                case "PL" :
                    languageTool = new PostalCodeAddressScanner(dictionary);
                    organizationTool = new OrganizationTool();
                    break;
                case "EN_GB" :
                    languageTool = new PostalCodeScanner(dictionary);
                    organizationTool = new OrganizationTool();
                    break;
                default:
                    languageTool = new BaseAddressParser(dictionary);
                    organizationTool = new OrganizationTool();
            }

        } catch (Exception e) {
            // Any failure above, including a bad language or an exception while loading a model,
            // is logged and rethrown as IllegalStateException, so no partly built scanner is
            // returned.
            String errorMessage = "Unable to initialize Torlavio scanner: " +e.getLocalizedMessage();
            log.error("AIContentScanner: {}",errorMessage);
            throw new IllegalStateException(errorMessage);
        }
    }

    @Override
    public ScanResult process(ScannerMarker file, ScanResult result,
                       List<WordToken> tokens) {
        // Runs the full pipeline with a new default ScanSettings, so thresholds come from its
        // defaults.
        return processWithSettings(file,result,tokens,new ScanSettings());
    }

    @Override
    public ScanResult processWithSettings(ScannerMarker file, ScanResult result,
                               List<WordToken> tokens, ScanSettings settings ) {

        // Dictionary matching, given names, people and organizations read the
        // processed tokens, with word-wrapping repaired; address and birthplace
        // detection read the original tokens with the file's own line breaks.
        LineBreakReadings readings = LineBreakReadings.create(tokens, dictionary);
        List<WordToken> rawTokens = readings.getOriginalTokens();
        List<WordToken> mergedTokens = readings.getProcessedTokens();

        // Words already in the result come from earlier calls. This count lets buildCountryAddress
        // see only those earlier words, because the raw tokens are appended next.
        int preProcessedWordCount = result.getWords().size();
        result.getWords().addAll(rawTokens);

        // Score both readings with the context type model before the detectors run.
        scoreContext(rawTokens);
        // The processed reading is scored as well only when hasChanges reports a difference
        // between the two readings.
        if (readings.hasChanges()) {
            scoreContext(mergedTokens);
        }

        if (nameModel != null) {
            applyNameModel(rawTokens);
            if (readings.hasChanges()) {
                applyNameModel(mergedTokens);
            }
        }

        // Raw lists that mix element types. piiResultHits gathers address and birthplace hits,
        // candidatesLoc gathers word candidates, and candidatesLocExt gathers parent names plus
        // anything TokenAnnotator adds; all three go to PiHitBuilder at the end.
        List piiResultHits = new ArrayList<>();
        List candidatesLoc = new ArrayList<>();
        List candidatesLocExt = new ArrayList<>();

        // One building-number validator per call, shared by every languageTool extraction and by
        // AddressAssembler.
        Validator buildingNumberValidator = ValidatorFactory.create(ValidatorType.BUILDING_NUMBER,this.language);
        List standardHits = languageTool.extractPrimary(rawTokens, this.dictionary.getLocationInfo(), buildingNumberValidator);
        List additionalHits = languageTool.extractTertiary(rawTokens, this.dictionary.getLocationInfo(), buildingNumberValidator);
        piiResultHits.addAll(standardHits);
        piiResultHits.addAll(additionalHits);
        piiResultHits.addAll(AddressExtractor2.findLabelledAddresses(rawTokens,dictionary));
        // postProcess and annotateAddressTokens see only the primary, tertiary and labelled hits;
        // hits added after this point never pass through them.
        languageTool.postProcess(piiResultHits);
        TokenAnnotator.annotateAddressTokens(piiResultHits, candidatesLoc, candidatesLocExt, rawTokens);

        // Written fully qualified because the tools package's AddressExtractor is imported under
        // the same simple name.
        piiResultHits.addAll(com.torlavio.cerbers.scanner.patterns.AddressExtractor.extractAddresses(rawTokens, dictionary));

        // Switch to the processed line breaks for the word detectors.
        readings.propagateProcessedBreaks();

        // Each dictionary category is matched separately, and the results are appended to
        // candidatesLoc in this order.
        List matchedDI = DictionaryMatcher.matchDi(mergedTokens, dictionary);
        List matchedCA = DictionaryMatcher.matchCa(mergedTokens, dictionary);
        List matchedCP = DictionaryMatcher.matchCp(mergedTokens, dictionary);
        List matchedAB = DictionaryMatcher.matchAb(mergedTokens, dictionary);

        candidatesLoc.addAll(matchedDI);
        candidatesLoc.addAll(matchedCA);
        candidatesLoc.addAll(matchedCP);
        candidatesLoc.addAll(matchedAB);

        List matchedFN = GivenNameDetector.findGivenNames(mergedTokens,dictionary);
        candidatesLoc.addAll(matchedFN);

        candidatesLoc.addAll(PersonNameFinder.extract(mergedTokens, dictionary));
        candidatesLocExt.addAll(ParentNameScanner.detectParentNames(mergedTokens, dictionary));

        // A copy, so organization grouping sees both candidate lists without adding to
        // candidatesLoc. The custom and additional words matched later are not part of it.
        List organizationCandidates = new ArrayList<>(candidatesLoc);
        organizationCandidates.addAll(candidatesLocExt);
        List organizationHits = organizationTool.groupCandidates(mergedTokens, organizationCandidates, dictionary);

        // Restore the original line breaks for the structural detectors.
        readings.propagateOriginalBreaks();

        piiResultHits.addAll(BirthplaceExtractor.extractBirthplaces(dictionary, rawTokens));

        GenderMarker.inferGenders(rawTokens);
        NationalityTagger.markNationality(rawTokens, dictionary);

        // The secondary pass is switched by the global Settings singleton, not by the per-call
        // ScanSettings.
        if (Settings.INSTANCE.isSecondaryPass()) {
            AddressAssembler.assemble(piiResultHits, candidatesLoc, candidatesLocExt, rawTokens,
                    buildingNumberValidator, this.languageTool, dictionary);
        }

        // These three detectors add their hits after AddressAssembler has run, so it never sees
        // them.
        List defaultHits = languageTool.extractDefault(rawTokens, this.dictionary.getLocationInfo(), buildingNumberValidator);

        piiResultHits.addAll(defaultHits);
        piiResultHits.addAll(AddressExtractor2.findRegionCodeAddresses(rawTokens,this.dictionary));
        piiResultHits.addAll(AddressExtractor2.findRunAddresses(rawTokens,dictionary));

        // Enrichment runs over every hit gathered so far. The country address is built from the
        // raw tokens, the earlier words and the result's existing sensitive-data hits, and it is
        // added only when not null.
        AddressEnricher.enrichAddresses(piiResultHits, rawTokens, this.dictionary);
        AddressDto countryAddressDto = AddressEnricher.buildCountryAddress(rawTokens, result.getWords().subList(0,preProcessedWordCount), result.getSensitiveDataSearch().getHits(), this.dictionary);
        if (countryAddressDto != null) {
            piiResultHits.add(countryAddressDto);
        }
        // Custom and additional words are matched on the processed breaks again, after the
        // structural detectors have finished on the original ones.
        readings.propagateProcessedBreaks();
        List customWords = DictionaryMatcher.matchCustomWords(mergedTokens, dictionary);
        candidatesLoc.addAll(customWords);

        candidatesLoc.addAll(DictionaryMatcher.matchAdditionalWords(mergedTokens,dictionary));

        // Map the results back to positions in the original tokens.
        readings.applyIndexes();

        // Here settings is the ScanSettings parameter, which shadows the AppSettings field, so
        // thresholds are set per call.
        PiHitBuilder.extractHits(piiResultHits, candidatesLoc, candidatesLocExt, organizationHits, result, rawTokens, dictionary, ThresholdChecker.fromSettings(settings));
        ResultClassifier.classify(result);
        this.settings.setCollectContextStats(false);
        if (this.settings.isCollectContextStats()) {
            new ScanStatsCollector(tokens,piiResultHits,candidatesLoc).exportTo(this.settings.getContextStatsFolder());
        }
        // Returns the same result object that was passed in, now holding the appended words and
        // the classified hits.
        return result;
    }

    @Override
    public ScanResult processFiltered(ScannerMarker file, ScanResult result,
                               List<WordToken> tokens) {
        // Always throws; callers use process or processWithSettings instead.
        throw new IllegalStateException(UNSUPPORTED_MESSAGE);
    }

    /**
     * Passes the words the dictionary reads as first or last names to the name
     * model.
     */
    private void applyNameModel(List<WordToken> tokens) {
        // Each qualifying word is annotated in place through its ScoredWord profile; words with
        // neither category are left untouched.
        for (WordToken token : tokens) {
            ScoredWord scoredWord = token.getProfile();
            if (scoredWord.hasCategory(WordCategory.LAST_NAME)
                    || scoredWord.hasCategory(WordCategory.FIRST_NAME)) {
                this.nameModel.annotate(scoredWord);
            }
        }
    }

    /**
     * Runs the context type model over the tokens and spreads its read over each
     * word's classifications.
     *
     * <p>Markers, boundaries, numbers, house numbers and postal codes are left
     * unscored. If the model fails, the failure is logged and the words are left
     * unscored.
     */
    private void scoreContext(List<WordToken> tokens) {
        // With no model or no tokens there is nothing to score, and annotate is never called on an
        // empty sequence.
        if (contextModel == null || tokens.isEmpty()) {
            return;
        }

        try {
            List contextTokens = ContextTokens.toContextTokens(tokens);
            ContextAnnotation[] annotations = contextModel.annotate(contextTokens);
            List states = contextModel.getStates();

            // Pairs each context token with the word at the same index in tokens, so the
            // conversion has to keep one context token per word, in order.
            for (int index = 0; index < contextTokens.size(); index += 1) {
                ScoredWord scoredWord = tokens.get(index).getProfile();
                // Words without a profile, and words that isScorable rejects, keep their
                // classifications unchanged.
                if (scoredWord == null || !isScorable(annotations[index])) {
                    continue;
                }

                StatePosteriors.applyPosteriors(scoredWord,
                        states, contextModel.posteriorAt(annotations, contextTokens, index));
            }
        } catch (Exception exception) {
            // Words updated before the exception keep their posteriors; only the remaining words
            // stay unscored.
            log.error("Context type model failed over {} words; leaving them unscored: {}",
                    tokens.size(), exception.getMessage(), exception);
        }
    }

    /**
     * Whether a word is one the context model gets to score.
     */
    private static boolean isScorable(ContextAnnotation annotation) {
        // A null annotation or a marker is never scored; otherwise the observation kind decides.
        return annotation != null
                && !annotation.isMarker()
                && switch (annotation.observation()) {
                case BOUNDARY, NUMBER, HOUSE_NUMBER, POSTAL_CODE -> false;
                default -> true;
            };
    }

}
