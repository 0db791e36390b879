package ai.torlavio.solutions.file.scanner.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The Polish validators the factory picks, each accepting a valid number and refusing a wrong check. */
class PlValidatorsTest {

    static Stream<Arguments> numbers() {
        return Stream.of(
                // PESEL: the check digit, and the birth date coded in it (month 33 is no month)
                Arguments.of(ValidatorType.NATIONAL_ID, "44051401359", "44051401358"),
                Arguments.of(ValidatorType.NATIONAL_ID, "02270803624", "02330803623"),
                // NRB: IBAN mod 97 over the account with country PL
                Arguments.of(ValidatorType.NRB, "61 1090 1014 0000 0712 1981 2874", "62 1090 1014 0000 0712 1981 2874"),
                // passport: series letters count from A=10, weights 7-3-9-1-7-3-1-7-3
                Arguments.of(ValidatorType.PASSPORT, "ZS0000177", "ZS1000177"),
                // REGON: nine digits, and fourteen digits whose first nine are a REGON too
                Arguments.of(ValidatorType.REGON, "123456785", "123456784"),
                Arguments.of(ValidatorType.REGON, "12345678500010", "12345678500011"),
                // phone and postal code have no check digit: their layout is the check
                Arguments.of(ValidatorType.PHONE_NUMBER, "+48 600 123 456", "060 123 456"),
                Arguments.of(ValidatorType.POSTAL_CODE, "00-950", "00-9500"));
    }

    @ParameterizedTest
    @MethodSource("numbers")
    void acceptsValidAndRefusesWrongCheck(ValidatorType type, String valid, String wrong) {
        Validator validator = ValidatorFactory.create(type, DictionaryLanguage.PL);

        assertEquals(type, validator.getType());
        assertTrue(validator.isValid(valid), valid);
        assertFalse(validator.isValid(wrong), wrong);
    }

    @Test
    void apartmentNumberKeepsItsPatternBesideTheEnglishBuildingNumber() {
        Validator polish = ValidatorFactory.create(ValidatorType.BUILDING_NUMBER, DictionaryLanguage.PL);
        Validator english = ValidatorFactory.create(ValidatorType.BUILDING_NUMBER, DictionaryLanguage.EN_GB);

        assertTrue(polish.isValid("12m15"));
        assertTrue(english.isValid("1234a"));
    }
}
