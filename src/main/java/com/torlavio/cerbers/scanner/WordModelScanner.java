/*
 * Searches token lists for words the user asked to find by comparing salted hashes of single
 * tokens and of runs of adjacent tokens with the hashes in PersonalSearchSettings, and counts each
 * hit in the result's personal-search map. A SearchModel then turns the searched word types and
 * the matched ones into a PII probability, which is added to the result as a paragraph score. The
 * model is loaded once in the constructor from the path in the global Settings. process does the
 * work, and the other two handlers delegate to it.
 */
package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.commons.scanner.ScannerMarker;
import ai.torlavio.solutions.commons.scanner.settings.app.AppSettings;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.commons.scanner.settings.search.PersonalSearchSettings;
import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;
import ai.torlavio.solutions.commons.scanner.settings.search.WordSettings;
import ai.torlavio.solutions.file.scanner.handlers.ScanHandler;
import ai.torlavio.solutions.file.scanner.result.comparators.WordSettingsComparator;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;
import ai.torlavio.solutions.file.scanner.result.search.SearchResult;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.SearchModel;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerbers.service.TokenValidators;
import com.torlavio.security.SaltedHasher;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WordModelScanner implements ScanHandler<ScanResult, ScannerMarker> {

    @Getter
    private final WordDictionary dictionary;
    private final AppSettings settings;
    @Getter
    private final DictionaryLanguage language;
    /**
     * Stays null when loading in the constructor fails; that failure is only logged.
     */
    private SearchModel model;
    private final PersonalSearchSettings searchSettings;

    public WordModelScanner(WordDictionary dictionary, AppSettings settings, PersonalSearchSettings searchSettings) {
        // Parsed outside the try, so an unknown language still makes the constructor throw, while
        // a model load error is only logged.
        this.language = DictionaryLanguage.valueOf(settings.getLanguage().toUpperCase(Locale.ROOT));
        this.dictionary = dictionary;
        this.settings = settings;
        this.searchSettings = searchSettings;
        try {
            loadModel();
        } catch (Exception e) {
            log.error("Can't initialize scanner. Problem with initializing AiContentScanner",e);
        }
    }

    private void loadModel() throws Exception {
        this.model = SearchModel.load(
                ModelPaths.normalizeModelPath(Settings.INSTANCE.getInstance().getScannerSettings().getAiSearchModel()),
                ModelPaths.resolveModelKey());
    }

    /**
     * Builds the evidence as a baseline for all word types first, then adds the matched types, and
     * returns the model's PII probability for it.
     */
    private double score(Map<WordSettings, SearchResult> matches, String text, String fileName) {

        SearchModel.EvidenceBuilder b = SearchModel.evidence();
        applyWordTypes(b);
        addMatches(b, matches);

        SearchModel.Evidence e = b.build();
        SearchModel.Score s = model.score(e);

        // With the global debug flag on, each scored paragraph is also written to a debug model
        // file.
        if (Settings.INSTANCE.getInstance().getScannerSettings().isDebug()) {
            writeDebugModel(e,s.getPii(),text,fileName);
        }

        return s.getPii();
    }

    /**
     * Scores every searched word type false and blocks every word type nobody
     * searches for; the types of the words actually found are scored true in
     * {@link #addMatches}.
     */
    private void applyWordTypes(SearchModel.EvidenceBuilder b) {
        // Collecting into an EnumSet drops duplicate types, so each searched type gets one false
        // score of 1.0 however many words share it.
        Set<SearchWordType> searched = searchSettings.getWordsList().stream()
                .map(WordSettings::getWordType)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(SearchWordType.class)));
        for (SearchWordType type : searched) {
            b.scoreFalse(type, 1.0);
        }
        // Every type missing from the search settings is blocked, e.g. with two types searched,
        // all the others are blocked.
        for (SearchWordType type : Arrays.stream(SearchWordType.values())
                .filter(type -> !searched.contains(type))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(SearchWordType.class)))) {
            b.blocked(type);
        }
    }

    private void addMatches(SearchModel.EvidenceBuilder b, Map<WordSettings, SearchResult> matches) {
        // Sorted with WordSettingsComparator so evidence is added in a fixed order rather than the
        // map's iteration order; each match adds a true score with its own weight.
        List<WordSettings> searchResultList = matches.keySet().stream().toList();
        List<WordSettings> sortedSearchResultList = new ArrayList<>(searchResultList);
        sortedSearchResultList.sort(new WordSettingsComparator());
        sortedSearchResultList.forEach(w -> b.scoreTrue(w.getWordType(), w.getScore()));
    }

    private void writeDebugModel(
            SearchModel.Evidence evidence,
            Double ps,
            String text,
            String fileName
    ) {
        try {
            String defaultPath = settings.getDebugModelFolder();
            String folderName = "word-model";
            // mkdir creates only the last folder, so the configured debug folder has to exist
            // already.
            File modelFolder = new File(defaultPath+ File.separator+folderName);
            if(!modelFolder.exists()) {
                modelFolder.mkdir();
            }
            // The name starts with the score to four decimals and ends with a random UUID, so
            // repeated writes do not overwrite each other.
            String filePath = defaultPath
                    +File.separator+folderName
                    +File.separator
                    +String.format("%.4f",ps)+"-"+ UUID.randomUUID()+".xdsl";
            if(fileName != null) {
                // Keeps the text after the last backslash and turns dots into underscores, e.g.
                // C:\docs\cv.pdf becomes cv_pdf; a name without a backslash is used whole.
                String sanitizedFileName = fileName.substring(fileName.lastIndexOf("\\")+1).replace(".","_");
                filePath = defaultPath
                        +File.separator+folderName
                        +File.separator+String.format("%.4f",ps)+"-"+sanitizedFileName+ UUID.randomUUID()+".xdsl";
            }

            this.model.writeDebugModel(Path.of(filePath),evidence,text);
        } catch (Exception e) {
            // Any failure while writing is logged as a warning and does not stop the scan.
            log.warn(e.getMessage());
        }
    }

    @Override
    public ScanResult process(ScannerMarker file, ScanResult result, List<WordToken> tokens) {
        result.setDictionaryVersion(dictionary.getVersion());
        List<WordSettings> wordSettings = searchSettings.getWordsList();
        Map<WordSettings, SearchResult> resultList = result.getPersonalSearch().getWords();

        // All configured hashes joined into one string act as a quick substring check in
        // recordWordMatch before the exact comparison for each setting.
        String hashes = wordSettings.stream().map(WordSettings::getHash).reduce("", String::concat);

        // The TreeSet keeps each distinct phrase length once, in ascending order, e.g. lengths 2,
        // 1 and 2 give 1 then 2.
        Set<Integer> lengths = new TreeSet<>();

        for (WordSettings settings : wordSettings) {
            lengths.add(settings.getWordsTogetherCount());
        }

        // For each start position and each length, the string forms of up to len tokens are joined
        // with ~, lower-cased and hashed with the search salt. Near the end, fewer tokens remain,
        // so with two tokens printing as Jan and Kowalski and length 2, position 0 gives
        // jan~kowalski and position 1 gives kowalski.
        for (int position = 0; position < tokens.size(); position++) {
            for (Integer len : lengths) {
                StringBuilder sb = new StringBuilder();
                for (int count = 0; count < len; count++) {
                    if ((count + position) < tokens.size()) {
                        sb.append(tokens.get(count + position)).append("~");
                    }
                }

                // Drops the trailing ~ added after the last joined token.
                String originalWordsJoin = sb.substring(0, sb.length() - 1).toLowerCase(Locale.ROOT);
                String joinedWords = SaltedHasher.hash(originalWordsJoin, searchSettings.getSalt());
                recordWordMatch(wordSettings, originalWordsJoin, joinedWords,resultList,hashes);
            }
        }

        // Single words are matched on the tokens returned by TokenValidators, not on the raw list,
        // and those are the tokens appended to the result's words.
        List<WordToken> processedWords = TokenValidators.validate(tokens, this.dictionary);
        result.getWords().addAll(processedWords);
        result.setDictionaryVersion(dictionary.getVersion());

        // Each token is tried twice: as its text, and as its resolved text with spaces removed, so
        // a value written with spaces can still match. Unlike phrases, these are not lower-cased
        // here.
        for (WordToken token : processedWords) {
            String text = token.getText();
            String hash = SaltedHasher.hash(text, searchSettings.getSalt());
            recordWordMatch(wordSettings, text, hash,resultList,hashes);
            String textNoSpaces = token.getResolvedText().replace(" ","");
            String hashNoSpaces = SaltedHasher.hash(textNoSpaces, searchSettings.getSalt());
            recordWordMatch(wordSettings, textNoSpaces, hashNoSpaces, resultList,hashes);
        }

        String fileName = null;

        if(result instanceof FileScanResult fileScanResult) {
            fileName = fileScanResult.getFileName();
        }

        // Scores the map as it stands now, which includes any counts already stored in this
        // result's personal search.
        double score = score(resultList,tokens.toString(),fileName);
        result.getPersonalSearch().addParagraphScore(score);
        result.getPersonalSearch().updateResultClass();
        // The word count is the number of raw tokens, not of validated ones.
        result.getPersonalSearch().setWordCount(tokens.size());
        return result;
    }

    @Override
    public ScanResult processWithSettings(ScannerMarker file, ScanResult result, List<WordToken> tokens, ScanSettings scanSettings) {
        // The ScanSettings argument is not used.
        return process(file,result,tokens);
    }

    @Override
    public ScanResult processFiltered(ScannerMarker file, ScanResult result, List<WordToken> tokens) {
        result.setDictionaryVersion(dictionary.getVersion());
        return process(file,result,tokens);
    }

    private void recordWordMatch(List<WordSettings> wordSettings, String originalWord, String hash, Map<WordSettings, SearchResult> resultList,String hashes) {
        // The substring check only skips hashes that cannot match. A match is confirmed by exact
        // equality, and every setting that shares the hash is updated.
        if (hashes.contains(hash)) {
            for (WordSettings conf : wordSettings) {
                if (conf.getHash().equals(hash)) {
                    SearchResult matchResult = resultList.get(conf);
                    // On the first hit, the setting records the matched text and starts at count
                    // 1; later hits only raise the count.
                    if (matchResult == null){
                        conf.setWord(originalWord);
                        resultList.put(conf, new SearchResult(1));
                    }
                    else {
                        matchResult.setCount(matchResult.getCount()+1);
                    }
                }
            }
        }
    }
}
