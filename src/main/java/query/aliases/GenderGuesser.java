package query.aliases;

import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.EntryTag;
import com.torlavio.cerber.dictionary.NameEntry;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * is responsible for assessing the gender based on first name and last name
 */
public class GenderGuesser {
    /**
     * Masculinity scores run from FEMALE_SCORE 0 to MALE_SCORE 1; only these exact ends decide a
     * gender outright.
     */
    private static final double MALE_SCORE = 1D;
    private static final double FEMALE_SCORE = 0D;
    /**
     * With two scores the sum is judged: 0.7 + 0.6 = 1.3 gives MALE, 0.4 + 0.3 = 0.7 gives FEMALE,
     * 0.5 + 0.5 = 1.0 stays NOT_DEFINED.
     */
    private static final double MALE_SUM_THRESHOLD = 1.2;
    private static final double FEMALE_SUM_THRESHOLD = 0.8;
    /**
     * A single score of 0.6 or more is MALE, 0.4 or less FEMALE; the band between stays
     * NOT_DEFINED.
     */
    private static final double MALE_THRESHOLD = 0.6;
    private static final double FEMALE_THRESHOLD = 0.4;
    private static final String DICTIONARY_NULL_MESSAGE = "WordDictionary is null";


    /**
     * Guesses the gender based on the masculinity scores of the provided first and last name found in the dictionary.
     * <p>
     * When both scores are known, a score of exactly FEMALE_SCORE or MALE_SCORE decides directly (first name checked
     * before last name); otherwise the sum of both scores is compared with MALE_SUM_THRESHOLD and FEMALE_SUM_THRESHOLD.
     * When only one score is known, it is compared with MALE_THRESHOLD and FEMALE_THRESHOLD.
     * In all other cases NOT_DEFINED is returned.
     *
     * @param firstName      first name, may be null or blank
     * @param lastName       last name, may be null or blank
     * @param wordDictionary dictionary with the name scores
     * @return the guessed gender
     */
    public Gender guessGender(String firstName, String lastName, WordDictionary wordDictionary) {
        // The dictionary is checked before the names, so a null dictionary fails even when both
        // names are blank.
        Objects.requireNonNull(wordDictionary, DICTIONARY_NULL_MESSAGE);
        final Optional<Float> firstMasculinity = firstNameMasculinity(wordDictionary, firstName);
        final Optional<Float> lastMasculinity = lastNameMasculinity(wordDictionary, lastName);

        if (firstMasculinity.isPresent() && lastMasculinity.isPresent()) return genderFromScores(firstMasculinity.get(), lastMasculinity.get());
        else if (firstMasculinity.isPresent()) return genderFromScores(firstMasculinity.get(), null);
        else if (lastMasculinity.isPresent()) return genderFromScores(null, lastMasculinity.get());
        else return Gender.NOT_DEFINED;
    }

    /**
     * Unlike guessGender, a null or blank name here is an error rather than a NOT_DEFINED result.
     */
    public Gender guessFirstNameGender(
            final String name,
            final WordDictionary wordDictionary) {
        Objects.requireNonNull(wordDictionary, DICTIONARY_NULL_MESSAGE);
        Objects.requireNonNull(name, "Name is null");
        if (StringUtils.isBlank(name)) throw new IllegalArgumentException("Name is blank");

        final Optional<Float> firstMasculinity = firstNameMasculinity(wordDictionary, name);

        if (firstMasculinity.isPresent())
            return genderFromScores(firstMasculinity.get(), null);
        else return Gender.NOT_DEFINED;

    }

    public Gender guessLastNameGender(
            final String name,
            final WordDictionary wordDictionary) {
        Objects.requireNonNull(wordDictionary, DICTIONARY_NULL_MESSAGE);
        Objects.requireNonNull(name, "Name is null");
        if (StringUtils.isBlank(name)) throw new IllegalArgumentException("Name is blank");

        final Optional<Float> lastMasculinity = lastNameMasculinity(wordDictionary, name);

        // The last name score is passed in the first slot; with one score present both slots use
        // the same thresholds, so the result is unchanged.
        if (lastMasculinity.isPresent()) return genderFromScores(lastMasculinity.get(), null);
        else return Gender.NOT_DEFINED;
    }


    /**
     * At least one argument should be non-null; with both null the result is NOT_DEFINED.
     */
    private Gender genderFromScores(@Nullable final Float firstMasculinity,
                                    @Nullable final Float lastMasculinity) {


        if (firstMasculinity != null && lastMasculinity != null) {
            // Float is unboxed and widened to double, so only scores stored as exactly 0 or 1
            // match; a last name at 1 still loses to a first name at 0.
            if (firstMasculinity == FEMALE_SCORE) return Gender.FEMALE;
            else if (firstMasculinity == MALE_SCORE) return Gender.MALE;
            else if (lastMasculinity == FEMALE_SCORE) return Gender.FEMALE;
            else if (lastMasculinity == MALE_SCORE) return Gender.MALE;
            else if (firstMasculinity + lastMasculinity >= MALE_SUM_THRESHOLD) return Gender.MALE;
            else if (firstMasculinity + lastMasculinity <= FEMALE_SUM_THRESHOLD) return Gender.FEMALE;
        } else if (firstMasculinity != null) {
            if (firstMasculinity >= MALE_THRESHOLD) return Gender.MALE;
            else if (firstMasculinity <= FEMALE_THRESHOLD) return Gender.FEMALE;
        } else if (lastMasculinity != null) {
            if (lastMasculinity >= MALE_THRESHOLD) return Gender.MALE;
            else if (lastMasculinity <= FEMALE_THRESHOLD) return Gender.FEMALE;
        }
        // Reached when scores fall between the thresholds, such as a sum of 1.0 or a single score
        // of 0.5.
        return Gender.NOT_DEFINED;
    }


    /**
     * Masculinity is 1 minus the stored first name femininity, so femininity 0.25 gives 0.75.
     * Blank names, unknown words and words not typed as first names all give an empty result, and
     * so does a name without name information whose entry has no single gender tag.
     */
    private Optional<Float> firstNameMasculinity(final WordDictionary wordDictionary, final String firstName) {
        if (firstName != null && !firstName.isBlank()) {
            // The entry type is checked through getEntry, while the score is read from
            // getNameInfo, or from the entry's gender tags when the name has no name information.
            if (wordDictionary.isInDictionary(firstName) && wordDictionary.getEntry(firstName).checkType(DictionaryEntry.ScoreType.FIRST_NAME)) {
                final NameEntry name = wordDictionary.getNameInfo().getEntry(firstName);
                return name != null ? Optional.of(1.0F - name.getFirstNameFemininity()) : tagMasculinity(wordDictionary.getEntry(firstName));
            } else {
                return Optional.empty();
            }
        } else return Optional.empty();
    }


    /**
     * Fetches the last name masculinity as 1 minus the last name femininity stored in the dictionary
     *
     * @param wordDictionary a dictionary containing last name scores
     * @return Optional with the score, empty if the last name is blank or not a known last name
     */
    private Optional<Float> lastNameMasculinity(final WordDictionary wordDictionary, final String lastName) {
        if (lastName != null && !lastName.isBlank()) {
            if (wordDictionary.isInDictionary(lastName) && wordDictionary.getEntry(lastName).checkType(DictionaryEntry.ScoreType.LAST_NAME)) {
                final NameEntry name = wordDictionary.getNameInfo().getEntry(lastName);
                return name != null ? Optional.of(1.0F - name.getLastNameFemininity()) : tagMasculinity(wordDictionary.getEntry(lastName));
            } else {
                return Optional.empty();
            }
        } else return Optional.empty();
    }

    /**
     * A dictionary read from file has no name information (WordDictionary does not write it); its
     * entries carry gender tags instead. A male tag alone gives MALE_SCORE, a female tag alone
     * FEMALE_SCORE; both or neither give an empty result.
     */
    private static Optional<Float> tagMasculinity(final DictionaryEntry entry) {
        final Set<EntryTag> tags = entry.getTags();
        final boolean male = tags.contains(EntryTag.GENDER_MALE);
        if (male == tags.contains(EntryTag.GENDER_FEMALE)) return Optional.empty();
        return Optional.of((float) (male ? MALE_SCORE : FEMALE_SCORE));
    }
}
