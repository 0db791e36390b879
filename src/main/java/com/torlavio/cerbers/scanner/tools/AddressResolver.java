package com.torlavio.cerbers.scanner.tools;

import com.google.gson.internal.LinkedTreeMap;
import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.EntryTag;
import com.torlavio.cerber.dictionary.LocationInfo;
import com.torlavio.cerber.dictionary.MarkerRepo;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerber.dictionary.context.WordType;
import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.patterns.HouseNumberPattern;
import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Collects per-role scores for the words around one anchor word, either a postal code or a city,
 * and then picks one word per address role in resolveAddress.
 */
public class AddressResolver {
    @Getter
    @Setter
    WordToken postalCodeWord;
    @Getter
    WordToken cityWord;
    @Getter
    LocationInfo locationInfo;

    /**
     * Each score map is filled by scoreWord and can be rescaled by scaleScores before
     * resolveAddress reads it; a later scoreWord call for the same word overwrites its earlier
     * score.
     */
    @Getter
    Map<WordToken, Double> cityScores = new HashMap<>();
    @Getter
    Map<WordToken, Double> municipalityScores = new HashMap<>();
    @Getter
    Map<WordToken, Double> streetScores = new HashMap<>();
    @Getter
    Map<WordToken, Double> regionScores = new HashMap<>();
    @Getter
    Map<WordToken, Double> countyScores = new HashMap<>();
    /**
     * Proper city names that are not among the cities of the postal code;
     * the best one becomes the city when no other city was found.
     */
    @Getter
    Map<WordToken, Double> fallbackCityScores = new HashMap<>();

    /**
     * scaleScores rescales this map, but nothing in this class adds to it.
     */
    @Getter
    Map<WordToken, Double> fallbackCandidates = new LinkedTreeMap<>();

    /**
     * Postal-code words and their distance; only filled when no postal code
     * word was given.
     */
    @Getter
    final Map<WordToken, Integer> postalCodeSlots = new LinkedHashMap<>();

    /**
     * This set is shared with the caller: markUsed adds to it, and resolveAddress removes the
     * words it marked but did not choose.
     */
    @Getter
    final Set<WordToken> usedWords;
    /**
     * Only the words this resolver marked, so that resolveAddress releases none of the words the
     * caller had already put in usedWords.
     */
    @Getter
    final Set<WordToken> addedWords;
    @Getter
    final MarkerRepo markerRepo;

    @Getter
    Set<String> cities;
    @Getter
    Set<String> streets;
    @Getter
    Set<String> regions;
    @Getter
    Set<String> counties;
    @Getter
    Set<String> municipalities;

    /**
     * Set only when the resolver is anchored on a city; applyPostalCodeMatch compares postal code
     * and street locations against these ids.
     */
    @Getter
    Set<Integer> cityLocationIds;

    @Getter
    String cityName;

    @Getter
    String postalCode;

    /** Minimum street score a word needs to be kept. */
    static final double MIN_SCORE = 0.001;

    /**
     * A street name glued to a house number ({@code Keskuskatu32}) is matched
     * by its letter part. Kill-switch:
     * {@code -Dmycroft.address.fusedStreetNumber=false}.
     */
    static final boolean FUSED_STREET_NUMBER = !"false".equalsIgnoreCase(
            System.getProperty("torlavio.address.fusedStreetNumber"));
    /**
     * Not read in this class.
     */
    private static final int MAX_ENTRY_SCAN = 3;

    static final double MIN_CITY_SCORE = 0.01;
    static final double MIN_REGION_SCORE = 0.01;
    /**
     * Linear decay per edit step: a score of 100 at distance 3 becomes 100 * (1 - 0.003) = 99.7.
     */
    static final double DECAY_PER_STEP = 0.001;
    /**
     * Ten times the normal decay: a county score of 100 at distance 3 becomes 97.
     */
    static final double DECAY_PER_COUNTY_STEP = 0.01;
    static final double MIN_MUNICIPALITY_SCORE = 0.01;

    /**
     * Score for a proper place name that is not among the names of this
     * postal code.
     */
    static final double PARTIAL_MATCH_SCORE = 0.03;
    /**
     * County and fallback city share the partial-match score, so they compete with proper region
     * names on equal terms.
     */
    static final double COUNTY_SCORE = PARTIAL_MATCH_SCORE;
    static final double CITY_SCORE = PARTIAL_MATCH_SCORE;

    /**
     * With no city found, the best proper city name is taken as the city.
     * Kill-switch: {@code -Dmycroft.address.properPlaceFallback=false}.
     */
    static final boolean PROPER_PLACE_FALLBACK =
            Boolean.parseBoolean(System.getProperty("torlavio.address.properPlaceFallback", "true"));

    /**
     * Region and county take the best word not already chosen for another
     * role, not only the top scorer. Kill-switch:
     * {@code -Dmycroft.address.bestUnconsumedSlot=false}.
     */
    static final boolean BEST_UNCONSUMED_SLOT =
            Boolean.parseBoolean(System.getProperty("torlavio.address.bestUnconsumedSlot", "true"));

    /**
     * Near-miss match score (see {@link #isNearMiss}).
     */
    static final double NEAR_MISS_SCORE = 50.0;
    /**
     * Shortest word and name compared for a near miss.
     */
    static final int MIN_WORD_LENGTH = 5;
    /**
     * Names from this length tolerate an edit distance of two.
     */
    static final int LONG_WORD_LENGTH = 9;
    /**
     * Near-miss matching enabled. Kill-switch:
     * {@code -Dmycroft.address.nearMissMatch=false}.
     */
    static final boolean NEAR_MISS_MATCH =
            Boolean.parseBoolean(System.getProperty("torlavio.address.nearMissMatch", "true"));
    /**
     * Street gap check (see {@link #isStreetGap}). Kill-switch:
     * {@code -Dmycroft.address.forwardStreetGap=false}.
     */
    static final boolean FORWARD_STREET_GAP =
            Boolean.parseBoolean(System.getProperty("torlavio.address.forwardStreetGap", "true"));

    /**
     * Words checked for a street marker beyond the word right before the
     * candidate.
     */
    private static final int MAX_STREET_DEPTH = 2;
    /**
     * A street scoring at least this is kept whatever the city scores are
     * (with {@link #STREET_KEEPS_EVIDENCE}).
     */
    static final double STRONG_SCORE = 75.0;

    /**
     * Kill-switch: {@code -Dmycroft.address.streetKeepsItsEvidence=false}.
     */
    static final boolean STREET_KEEPS_EVIDENCE =
            Boolean.parseBoolean(System.getProperty("torlavio.address.streetKeepsItsEvidence", "true"));

    /**
     * Off by default: a word without a category may score by its type score
     * when that reaches {@link #CONTEXT_SLOT_MIN}. Switch / tuning:
     * {@code -Dmycroft.address.contextSlots=true -Dmycroft.address.contextSlotMin=0.50}.
     */
    static final boolean CONTEXT_SLOTS =
            Boolean.parseBoolean(System.getProperty("torlavio.address.contextSlots", "false"));
    /**
     * Parsed once at class load; a value that is not a number fails class initialization with
     * NumberFormatException.
     */
    static final double CONTEXT_SLOT_MIN =
            Double.parseDouble(System.getProperty("torlavio.address.contextSlotMin", "0.50"));

    /**
     * Without a given postal code, a postal code word is taken when its
     * locations match those of the street, or those of the city when the
     * street matches the city. Kill-switch:
     * {@code -Dmycroft.address.corroboratedPostalCode=false}.
     */
    static final boolean CORROBORATED_POSTAL_CODE =
            Boolean.parseBoolean(System.getProperty("torlavio.address.corroboratedPostalCode", "true"));

    /**
     * Exactly one of postalCodeWord and cityWord must be non-null; otherwise the constructor
     * throws IllegalArgumentException.
     */
    public AddressResolver(WordToken postalCodeWord, WordToken cityWord,
            LocationInfo locationInfo, Set<WordToken> usedWords, MarkerRepo markerRepo) {
        super();
        if (postalCodeWord != null) {
            if (cityWord != null) {
                throw new IllegalArgumentException(
                        "Only one: city or postal code must be non-null");
            }

        } else {
            if (cityWord == null) {
                throw new IllegalArgumentException(
                        "Either city or postal code must be non-null");
            }
        }
        this.postalCodeWord = postalCodeWord;
        this.cityWord = cityWord;
        this.usedWords = usedWords;
        this.markerRepo = markerRepo;
        this.locationInfo = locationInfo;
        this.addedWords = new HashSet<>();

        if (postalCodeWord != null) {
            // With a postal code, the candidate names of each role come from the location data for
            // that code.
            postalCode = postalCodeWord.getProfile().getWord().toLowerCase();
            cities = locationInfo.getCitiesForPostalCode(postalCode);
            streets = locationInfo.getStreetsForPostalCode(postalCode);
            regions = locationInfo.getRegionsForPostalCode(postalCode);
            counties = locationInfo.getCountiesForPostalCode(postalCode);
            municipalities = locationInfo.getMunicipalitiesForPostalCode(postalCode);
        }
        else {
            // With a city, every name set except cities stays empty, so street, region, county and
            // municipality only score through proper names, categories or markers. The anchor city
            // is seeded at 100.
            cityName = cityWord.getProfile().getWord();
            cityLocationIds = locationInfo.getCityToLocation(cityName);
            cityScores.put(cityWord, 100d);
            cities = new HashSet<>();
            streets = new HashSet<>();
            counties = new HashSet<>();
            regions = new HashSet<>();
            municipalities = new HashSet<>();
            cities.add(cityName);
        }

    }

    /**
     * Roles are filled in a fixed order: city, second city, street, postal code, fallback city,
     * region, county. The chosen set keeps one word from filling two roles, so an earlier role
     * takes priority.
     */
    public AddressDto resolveAddress() {
        AddressDto ad = new AddressDto();
        Set<WordToken> chosen = new HashSet<>();
        if (postalCodeWord != null) {
            ad.setPostalCodeFromWord(postalCodeWord);
            chosen.add(postalCodeWord);
        }

        Entry<WordToken, Double> max = null;
        LinkedHashMap<WordToken, Double> sorted = sortByScore(getCityScores());
        String cityName = null;
        WordToken maxCityWord = null;
        double maxPostalCodeCity = 0;
        double cityScore2 = 0;
        if (sorted.entrySet().iterator().hasNext()) {
            max = sorted.entrySet().iterator().next();
        }
        if (max != null && !chosen.contains(max.getKey())) {
            cityName = max.getKey().getProfile().getWord();
            maxCityWord = max.getKey();
            // Later compared with the street score, so that a weak street only enters when it
            // beats a city score.
            maxPostalCodeCity = max.getValue();
            ad.setCity(new NGram(max.getKey(), 1));
            chosen.add(max.getKey());
            sorted.remove(max.getKey());
        }
        Entry<WordToken, Double> cityName2 = null;
        if (sorted.entrySet().iterator().hasNext()) {
            cityName2 = sorted.entrySet().iterator().next();
        }
        if (cityName2 != null && cityName != null) {
            if (!chosen.contains(cityName2.getKey())) {
                // A second word with the same text as the top city is only kept when a postal code
                // precedes one of the two words. When the postal code precedes the top city, the
                // cities are swapped.
                if (!cityName.equals(cityName2.getKey().getProfile().getWord())) {
                    ad.setCity2(new NGram(cityName2.getKey(), 1));
                    cityScore2 = cityName2.getValue();
                    chosen.add(cityName2.getKey());
                    // a postal code right before the top city swaps the city order
                    if (maxCityWord.getPrevious() != null) {
                        if (maxCityWord.getPrevious().getProfile().getScore(WordCategory.POSTAL_CODE) > 0) {
                            ad.swapCities();
                        }
                    }
                }
                else {
                    WordToken thisWord = cityName2.getKey();
                    if (thisWord.getPrevious() != null
                            && thisWord.getPrevious().getProfile().getScore(WordCategory.POSTAL_CODE) > 0) {
                        ad.setCity2(new NGram(cityName2.getKey(), 1));
                        cityScore2 = cityName2.getValue();
                        chosen.add(cityName2.getKey());
                    }
                    else {
                        if (maxCityWord.getPrevious() != null) {
                            if (maxCityWord.getPrevious().getProfile().getScore(WordCategory.POSTAL_CODE) > 0) {
                                ad.setCity2(new NGram(cityName2.getKey(), 1));
                                cityScore2 = cityName2.getValue();
                                chosen.add(cityName2.getKey());
                                ad.swapCities();
                            }
                        }
                    }
                }
            }
        }

        Entry<WordToken, Double> maxStreet = null;
        sorted = sortByScore(getStreetScores());
        if (sorted.entrySet().iterator().hasNext()) {
            maxStreet = sorted.entrySet().iterator().next();
        }
        if (maxStreet != null && !chosen.contains(maxStreet.getKey())) {
            // a strong street is kept; otherwise it must beat one of the city scores
            if (
                    (STREET_KEEPS_EVIDENCE && maxStreet.getValue() >= STRONG_SCORE) || (maxStreet.getValue() > maxPostalCodeCity || maxStreet.getValue() > cityScore2)) {
                ad.setStreet(maxStreet.getKey());
                chosen.add(maxStreet.getKey());
            }
        }
        // This runs after the street is set because the postal code match needs the street's
        // locations.
        if (CORROBORATED_POSTAL_CODE && postalCodeWord == null) {
            applyPostalCodeMatch(ad, chosen);
        }
        if (PROPER_PLACE_FALLBACK && ad.getCity() == null) {
            applyFallbackCity(ad, chosen);
        }
        WordToken region = firstUnusedWord(getRegionScores(), chosen);
        if (region != null) {
            ad.setRegion(region);
            chosen.add(region);
        }
        WordToken county = firstUnusedWord(getCountyScores(), chosen);
        if (county != null) {
            ad.setCounty(county);
            chosen.add(county);
        }
        // Release marked words that were not chosen for the address
        for (WordToken addedWord : addedWords) {
            if (!chosen.contains(addedWord)) {
                addedWord.getProfile().setLastNameFlag(false);
                this.usedWords.remove(addedWord);
            }
        }

        return ad;
    }

    /**
     * Scores the word for every address role; scores decay with
     * {@code editDistance}. Returns 1 when any role took the word, else 0.
     */
    public int scoreWord(WordToken word, WordDictionary dictionary, int editDistance, boolean usedByRestrictedMatcher, WordToken search) {
        // The postal code distance is recorded before scoring, for every postal-code word, even
        // one that scores in no role.
        int total = 0;
        if (postalCodeWord == null
                && word.getProfile().hasCategory(WordCategory.POSTAL_CODE)) {
            // putIfAbsent: the first distance seen for the word is kept
            postalCodeSlots.putIfAbsent(word, editDistance);
        }
        // A word from the restricted matcher decays 10 times slower per step, at 0.0001 instead of
        // 0.001.
        double score = streetScore(word, search) *
                (1 - (usedByRestrictedMatcher ? 0.0001 :
                        DECAY_PER_STEP) * editDistance);
        // The street gap check is skipped for words from the restricted matcher.
        if (score > MIN_SCORE
                && (usedByRestrictedMatcher || !isStreetGap(word, search))) {
            getStreetScores().put(word, score);
            total++;
            markUsed(word);
        }
        score = cityScore(word, search) * (1 - DECAY_PER_STEP * editDistance);
        if (score > MIN_CITY_SCORE) {
            getCityScores().put(word, score);
            total++;
            markUsed(word);
        }
        else if (PROPER_PLACE_FALLBACK) {
            // not a city of this postal code, keep it as a proper place fallback
            double fb = fallbackCityScore(word) * (1 - DECAY_PER_STEP * editDistance);
            if (fb > MIN_CITY_SCORE) {
                getFallbackCityScores().put(word, fb);
            }
        }
        score = municipalityScore(word, search) * (1 - DECAY_PER_STEP * editDistance);
        if (score > MIN_MUNICIPALITY_SCORE) {
            getMunicipalityScores().put(word, score);
            total++;
            markUsed(word);
        }
        score = regionScore(word, dictionary)
                * (1 - DECAY_PER_STEP * editDistance);
        if (score > MIN_REGION_SCORE) {
            getRegionScores().put(word, score);
            total++;
            markUsed(word);
        }
        // county scores decay faster with distance
        score = countyScore(word) * (1 - DECAY_PER_COUNTY_STEP * editDistance);
        if (score > MIN_REGION_SCORE) {
            getCountyScores().put(word, score);
            total++;
            markUsed(word);
        }

        // Returns 0 or 1, not the number of roles the word took.
        return total > 0 ? 1 : 0;
    }

    /**
     * True when the word before {@code word} (and the one before that) is
     * not scored and no street marker stands among the nearest capitalized
     * words before it.
     */
    private boolean isStreetGap(WordToken word, WordToken search) {
        if (!FORWARD_STREET_GAP) {
            return false;
        }
        WordToken previous = word.getPrevious();
        // A gap needs both the previous word and the one before it to be unscored. The word before
        // the previous one only counts when it exists.
        if (previous != null && !isAlreadyScored(previous, search)
                && (previous.getPrevious() == null
                || !isAlreadyScored(previous.getPrevious(), search))) {
            int steps = 0;
            // With MAX_STREET_DEPTH 2 this checks at most three words back. A lowercase or empty
            // word stops the search, and no marker found means a gap.
            for (WordToken cursor = previous; cursor != null && steps <= MAX_STREET_DEPTH;
                    cursor = cursor.getPrevious(), steps++) {
                if (markerRepo.isMarker(MarkerType.ADDRESS_STREET, cursor.getProfile().getWord())) {
                    return false;
                }
                String text = cursor.getText();
                if (text == null || text.isEmpty() || !Character.isUpperCase(text.charAt(0))) {
                    break;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isAlreadyScored(WordToken w, WordToken search) {
        return w == search || getCityScores().containsKey(w)
                || getFallbackCityScores().containsKey(w);
    }

    /**
     * The lowercase leading part of a fused address token such as
     * {@code keskuskatu32}: at least 3 letters followed by a house number and
     * nothing else. Null otherwise.
     */
    static String leadingWordPrefix(String lower) {
        if (lower == null || lower.length() < 4) {
            return null;
        }
        int i = 0;
        while (i < lower.length() && Character.isLetter(lower.charAt(i))) {
            i++;
        }
        // Needs at least 3 letters and some remainder: "ab12" gives null, "keskuskatu32" gives
        // "keskuskatu" when "32" matches a house number.
        if (i < 3 || i == lower.length()) {
            return null;
        }
        return HouseNumberPattern.matchesHouseNumber(lower.substring(i))
                ? lower.substring(0, i) : null;
    }

    private double streetScore(WordToken word, WordToken search) {
        String w = word.getProfile().getWord();
        if (getStreets().contains(w)) {
            return 100;
        }
        if (NEAR_MISS_MATCH && isNearMiss(w, getStreets())) {
            return NEAR_MISS_SCORE;
        }

        // a street glued to its house number is matched by its letter part
        String fusedPrefix = FUSED_STREET_NUMBER
                ? leadingWordPrefix(word.getText() == null ? null
                : word.getText().toLowerCase(Locale.ROOT)) : null;
        if (fusedPrefix != null) {
            if (getStreets().contains(fusedPrefix)) {
                return 100;
            }
            if (NEAR_MISS_MATCH && isNearMiss(fusedPrefix, getStreets())) {
                return NEAR_MISS_SCORE;
            }
            WordToken markerBefore = word.getPrevious();
            if (markerBefore != null && markerRepo
                    .getByType(MarkerType.ADDRESS_STREET)
                    .contains(markerBefore.getProfile().getWord())) {
                return NEAR_MISS_SCORE;
            }
        }
        double catScore = categoryScore(word, WordCategory.STREET, WordType.STREET);
        // a word that looks more like a postal code is no street
        if (catScore < word.getProfile().getScore(WordCategory.POSTAL_CODE)) {
            return 0;
        }
        // all-digit tokens stay just below MIN_SCORE
        if (w != null && !w.isEmpty() && w.chars().allMatch(Character::isDigit)) {
            // 0.0009 is just under MIN_SCORE 0.001, so a bare number never scores as a street,
            // even with no decay.
            return 0.0009000000000000001;
        }
        if (catScore > 0) {
            // a street word right behind a street marker
            WordToken markerBefore = word.getPrevious();
            if (markerBefore != null && markerRepo
                    .getByType(MarkerType.ADDRESS_STREET)
                    .contains(markerBefore.getProfile().getWord())) {
                return NEAR_MISS_SCORE;
            }
        }
        // words on another line than the search word score lower
        return word.getLineIndex() != search.getLineIndex() ?
                catScore * 0.9 : catScore;
    }

    private double regionScore(WordToken word, WordDictionary dictionary) {
        String w = word.getProfile().getWord();

        if (getRegions().contains(w)) {
            // only a noun in the nominative or locative counts as the region
            DictionaryEntry entry = dictionary.getEntry(w);
            if (entry != null) {
                Set<EntryTag> tags = entry.getTags();
                if (tags != null && (tags.contains(EntryTag.NOUN_NOM) || tags.contains(EntryTag.NOUN_LOC))) {
                    return 100;
                }
            }
            return 0;
        } else if (locationInfo.isProperRegionName(w) && !locationInfo.isProperCityName(w)) {
            return PARTIAL_MATCH_SCORE;
        }

        return 0;
    }

    private double countyScore(WordToken word) {
        String w = word.getProfile().getWord();
        if (getCounties().contains(w)) {
            return 100;
        }
        if (locationInfo.isProperCountyName(w) && !locationInfo.isProperCityName(w)) {
            return COUNTY_SCORE;
        }
        // a city name right behind an address qualifier marker reads as a county
        if (isQualifierBefore(word) && locationInfo.isProperCityName(w)) {
            return COUNTY_SCORE;
        }
        return 0;
    }

    /**
     * True when the word right before {@code word} is an address qualifier
     * marker.
     */
    private boolean isQualifierBefore(WordToken word) {
        return word != null && word.getPrevious() != null
                && markerRepo.isMarker(MarkerType.ADDRESS_QUALIFIER,
                        word.getPrevious().getProfile().getWord());
    }

    /**
     * True when {@code w} is within a small edit distance of one of
     * {@code names}: one edit, two from {@link #LONG_WORD_LENGTH}. Only with
     * a postal code word, and never for proper city names or names already
     * known for this postal code.
     */
    private boolean isNearMiss(String w, Set<String> names) {
        // Near misses are only allowed when anchored on a postal code, because a city anchor
        // leaves the name sets empty.
        if (postalCodeWord == null) {
            return false;
        }
        if (w == null || w.length() < MIN_WORD_LENGTH
                || locationInfo.isProperCityName(w)) {
            return false;
        }
        if (isKnownPlace(w)) {
            return false;
        }
        for (String street : names) {
            if (street == null || street.length() < MIN_WORD_LENGTH) {
                continue;
            }
            int maxDistance = street.length() >= LONG_WORD_LENGTH ? 2 : 1;
            // The length check avoids a Levenshtein run whenever the distance must already be too
            // large.
            if (Math.abs(street.length() - w.length()) > maxDistance) {
                continue;    // length difference alone exceeds the distance
            }
            int d = LevenshteinDistance.getDefaultInstance().apply(w, street);
            // d > 0 leaves exact matches to the contains checks made before this one.
            if (d > 0 && d <= maxDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code w} is one of the cities, streets or municipalities of
     * this postal code.
     */
    private boolean isKnownPlace(String w) {
        return getCities().contains(w) || getStreets().contains(w)
                || getMunicipalities().contains(w);
    }

    private double cityScore(WordToken word, WordToken search) {
        String w = word.getProfile().getWord();

        if (getCities().contains(w)) {
            double catScore = 100;
            // words on another line than the search word score lower
            return word.getLineIndex() != search.getLineIndex() ? catScore * 0.9 : catScore;
        }
        if (NEAR_MISS_MATCH && isNearMiss(w, getCities())) {
            return NEAR_MISS_SCORE;
        }

        // A proper city name from elsewhere gets exactly MIN_CITY_SCORE, which does not pass the
        // strict > test in scoreWord. Such a name therefore goes to the fallback map instead.
        return locationInfo.isProperCityName(w) ? MIN_CITY_SCORE : 0;
    }

    /**
     * Score of a proper city name that is not a city of this postal code;
     * used only through {@link #applyFallbackCity}.
     */
    private double fallbackCityScore(WordToken word) {
        String w = word.getProfile().getWord();
        if (getCities().contains(w)) {
            return 0;    // already scored as a city
        }
        return locationInfo.isProperCityName(w) ? CITY_SCORE : 0;
    }

    private double municipalityScore(WordToken word, WordToken search) {
        String w = word.getProfile().getWord();

        if (getMunicipalities().contains(w)) {
            double catScore = 100;
            // words on another line than the search word score lower
            return word.getLineIndex() != search.getLineIndex() ? catScore * 0.9 : catScore;
        }
        if (NEAR_MISS_MATCH && isNearMiss(w, getMunicipalities())) {
            return NEAR_MISS_SCORE;
        }

        return locationInfo.isProperMunicipalityName(w) ? MIN_MUNICIPALITY_SCORE : 0;
    }

    private static double categoryScore(WordToken word, WordCategory category,
            WordType contextType) {
        ScoredWord profile = word.getProfile();
        double score = profile.getScore(category);
        // The type score is used only when the switch is on and the word has no category score, no
        // category, and type scores.
        if (score > 0 || !CONTEXT_SLOTS
                || !profile.isNoCategory() || !profile.hasTypeScores()) {
            return score;
        }
        // a word without a category scores by its type score
        double context = profile.getTypeScore(contextType);
        return context >= CONTEXT_SLOT_MIN ? context : 0;
    }


    /**
     * Takes the best fallback city not yet chosen as the city.
     */
    private void applyFallbackCity(AddressDto ad, Set<WordToken> chosen) {
        LinkedHashMap<WordToken, Double> sorted = sortByScore(getFallbackCityScores());
        for (Entry<WordToken, Double> entry : sorted.entrySet()) {
            WordToken w = entry.getKey();
            if (chosen.contains(w)) {
                continue;
            }
            getCityScores().put(w, entry.getValue());
            ad.setCity(new NGram(w, 1));
            chosen.add(w);
            markUsed(w);
            break;
        }
    }

    /**
     * Takes the nearest postal code word whose locations match the street's,
     * or the city's when the street matches the city.
     */
    private void applyPostalCodeMatch(AddressDto ad, Set<WordToken> chosen) {
        if (ad.getStreet() == null) {
            return;
        }
        Set<Integer> streetLocations = BaseAddressParser.findLocations(ad.getStreet(), locationInfo);
        // With no street locations or no city ids, cityKnown is false, and only a street match can
        // select a postal code.
        boolean cityKnown = BaseAddressParser.intersects(streetLocations, cityLocationIds);

        // Nearest first, by the edit distance stored at the first sighting. A tie keeps the
        // LinkedHashMap insertion order, because the sort is stable.
        for (WordToken w : postalCodeSlots.entrySet().stream()
                .sorted(Entry.comparingByValue())
                .map(Entry::getKey)
                .toList()) {
            if (chosen.contains(w)) {
                continue;
            }
            Set<Integer> postalCodeLocations = locationInfo.getPostalCodeToLocation(w
                    .getProfile().getWord());
            boolean matchesStreet = BaseAddressParser.intersects(postalCodeLocations,
                    streetLocations);
            boolean matchesCity = BaseAddressParser.intersects(postalCodeLocations,
                    cityLocationIds);
            if (matchesStreet || (cityKnown && matchesCity)) {
                ad.setPostalCodeFromWord(w);
                chosen.add(w);
                markUsed(w);
                break;
            }
        }
    }

    private WordToken firstUnusedWord(Map<WordToken, Double> scores, Set<WordToken> chosen) {
        // With the switch off, a top scorer that is already chosen leaves the role empty.
        for (WordToken w : sortByScore(scores).keySet()) {
            if (!chosen.contains(w)) {
                return w;
            }
            if (!BEST_UNCONSUMED_SLOT) {
                // without the switch only the top scorer counts
                return null;
            }
        }
        return null;
    }

    private void markUsed(WordToken w) {
        if (this.usedWords.add(w)) {
            this.addedWords.add(w);
        }
        w.getProfile().setLastNameFlag(true);
    }

    private LinkedHashMap<WordToken, Double> sortByScore(Map<WordToken, Double> scores) {
        // Sorted by descending score, and ties go to the lower profile index. Keys are unique, so
        // the merge function is never called.
        return scores.entrySet().stream()
                .sorted(Entry.<WordToken, Double>comparingByValue(Comparator.reverseOrder())
                        .thenComparingInt(e -> e.getKey().getProfile().getIndex()))
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue, (e1, e2) -> e1,
                        LinkedHashMap::new));
    }

    /**
     * Multiplies every score the word already holds by the factor; maps that lack the word get no
     * entry.
     */
    public void scaleScores(WordToken w, double score) {
        if (getStreetScores().containsKey(w)) {
            getStreetScores().replace(w, score * getStreetScores().get(w));
        }
        if (getCityScores().containsKey(w)) {
            getCityScores().replace(w, score * getCityScores().get(w));
        }
        if (getFallbackCityScores().containsKey(w)) {
            getFallbackCityScores().replace(w, score * getFallbackCityScores().get(w));
        }
        if (getMunicipalityScores().containsKey(w)) {
            getMunicipalityScores().replace(w, score * getMunicipalityScores().get(w));
        }
        if (getRegionScores().containsKey(w)) {
            getRegionScores().replace(w, score * getRegionScores().get(w));
        }
        if (getCountyScores().containsKey(w)) {
            getCountyScores().replace(w, score * getCountyScores().get(w));
        }
        if (getFallbackCandidates().containsKey(w)) {
            getFallbackCandidates().replace(w, score * getFallbackCandidates().get(w));
        }
    }

}
