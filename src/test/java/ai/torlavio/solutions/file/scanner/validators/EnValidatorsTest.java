package ai.torlavio.solutions.file.scanner.validators;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The English validators the factory picks, each accepting a valid number and refusing a wrong one. */
class EnValidatorsTest {

    /**
     * NHS worked: 987654321 times weights 10 to 2 sums to 330 = 11 × 30, so check digit 0 and a
     * final 1 is wrong.
     */
    static Stream<Arguments> numbers() {
        return Stream.of(
                // NHS number: weights 10 to 2, a weighted sum divisible by 11 gives check digit 0
                Arguments.of(ValidatorType.NATIONAL_ID, DictionaryLanguage.EN_GB, "9876543210", "9876543211"),
                // ITIN: a 9, and digits 4 and 5 in 50-65, 70-88, 90-92 or 94-99
                Arguments.of(ValidatorType.TAX_ID, DictionaryLanguage.EN_US, "912-70-1234", "912-93-1234"));
    }

    @ParameterizedTest
    @MethodSource("numbers")
    void acceptsValidAndRefusesWrong(ValidatorType type, DictionaryLanguage language, String valid, String wrong) {
        Validator validator = ValidatorFactory.create(type, language);

        // ITIN: digits 4 and 5 are 70, inside 70-88; 93 in the wrong number lies in the gap before
        // 94.
        assertTrue(validator.isValid(valid), valid);
        assertFalse(validator.isValid(wrong), wrong);
    }
}
