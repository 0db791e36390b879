/*
 * Maps each ValidatorType and dictionary language to a fresh validator instance. Types with one
 * implementation ignore the language, and the rest pick a Polish, US or UK variant. Classes that
 * share a simple name with an imported one are written out in full. ValidatorSet calls create once
 * per type, skips a null result and checks that the returned validator reports the requested type,
 * so every class chosen here must report the type of its case.
 */
package ai.torlavio.solutions.file.scanner.validators;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.validators.a.DateCheck;
import ai.torlavio.solutions.file.scanner.validators.a.EmailCheck;
import ai.torlavio.solutions.file.scanner.validators.a.IbanCheck;
import ai.torlavio.solutions.file.scanner.validators.a.KrsCheck;
import ai.torlavio.solutions.file.scanner.validators.a.PaymentCardCheck;
import ai.torlavio.solutions.file.scanner.validators.a.RegonCheck;
import ai.torlavio.solutions.file.scanner.validators.a.VinCheck;
import ai.torlavio.solutions.file.scanner.validators.documents.NationalIdValidator;
import ai.torlavio.solutions.file.scanner.validators.documents.NrbValidator;
import ai.torlavio.solutions.file.scanner.validators.documents.PassportValidator;
import ai.torlavio.solutions.file.scanner.validators.documents.PhoneNumberValidator;
import ai.torlavio.solutions.file.scanner.validators.documents.SocialSecurityNumberValidator;
import ai.torlavio.solutions.file.scanner.validators.rules.uk.BankAccountValidator;
import ai.torlavio.solutions.file.scanner.validators.rules.uk.DateValidator;
import ai.torlavio.solutions.file.scanner.validators.rules.uk.NumberValidator;
import ai.torlavio.solutions.file.scanner.validators.rules.uk.PostalCodeValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.ApartmentNumberValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.DictionaryWordValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.DocumentIdValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.DrivingLicenseValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.LicensePlateValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.MonthNameValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.MortgageRegisterValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.PlNationalIdValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.PlNrbValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.PlPassportValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.PlPhoneNumberValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.PlPostalCodeValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.PlRegonValidator;
import ai.torlavio.solutions.file.scanner.validators.lexical.TaxIdValidator;

public class ValidatorFactory {

    private ValidatorFactory() {}

    /**
     * Both switches are expressions, so a new ValidatorType constant without a case here, or a new
     * language missing from an inner switch with no default, fails to compile. A null type throws
     * NullPointerException. A null language does too, but only for types whose case switches on
     * it: WORD with a null language still returns a DictionaryWordValidator.
     */
    public static Validator create(ValidatorType type, DictionaryLanguage language) {
        return switch (type) {
            case WORD -> new DictionaryWordValidator();

            case DATE -> new DateCheck();
            // Polish uses MonthNameValidator, and both English variants share the UK
            // DateValidator, which therefore must report DATE_WORD rather than DATE.
            case DATE_WORD -> switch (language) {
                case PL -> new MonthNameValidator();
                case EN_US, EN_GB -> new DateValidator();
            };

            case DOCUMENT_ID -> switch (language) {
                case PL -> new DocumentIdValidator();
                case EN_US -> new SocialSecurityNumberValidator();
                // Fully qualified because the imported lexical DocumentIdValidator already holds
                // the simple name.
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.DocumentIdValidator();
            };

            case DRIVING_LICENSE -> switch (language) {
                case PL -> new DrivingLicenseValidator();
                case EN_US -> new ai.torlavio.solutions.file.scanner.validators.documents.DrivingLicenseValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.DrivingLicenseValidator();
            };

            // US has no building number check: the null makes ValidatorSet leave BUILDING_NUMBER
            // out, and asking that set for it then throws IllegalStateException.
            case BUILDING_NUMBER -> switch (language) {
                case PL -> new ApartmentNumberValidator();
                case EN_GB -> new NumberValidator();
                case EN_US -> null;  // Skip validation for US
            };

            case EMAIL -> new EmailCheck();
            case IBAN -> new IbanCheck();

            case LICENSE_PLATE -> switch (language) {
                case PL -> new LicensePlateValidator();
                case EN_US -> new ai.torlavio.solutions.file.scanner.validators.documents.LicensePlateValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.LicensePlateValidator();
            };

            case MORTGAGE_REGISTER -> switch (language) {
                case PL -> new MortgageRegisterValidator();
                case EN_US -> new ai.torlavio.solutions.file.scanner.validators.documents.MortgageRegisterValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.MortgageRegisterValidator();
            };

            case NRB -> switch (language) {
                case PL -> new PlNrbValidator();
                case EN_US -> new NrbValidator();
                case EN_GB -> new BankAccountValidator();
            };

            case NATIONAL_ID -> switch (language) {
                case PL -> new PlNationalIdValidator();
                case EN_US -> new NationalIdValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.NationalIdValidator();
            };

            case PASSPORT -> switch (language) {
                case PL -> new PlPassportValidator();
                case EN_US -> new PassportValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.PassportValidator();
            };

            case PAYMENT_CARD -> new PaymentCardCheck();

            // As with BUILDING_NUMBER, no postal code validator is registered under EN_US.
            case POSTAL_CODE -> switch (language) {
                case PL -> new PlPostalCodeValidator();
                case EN_GB -> new PostalCodeValidator();
                case EN_US -> null;  // Skip validation for US
            };

            case PHONE_NUMBER -> switch (language) {
                case PL -> new PlPhoneNumberValidator();
                case EN_US -> new PhoneNumberValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.PhoneNumberValidator();
            };

            // Only Polish gets PlRegonValidator. The default sends EN_US and EN_GB to the
            // language-free RegonCheck, and it would also take any language added later, unlike
            // the other inner switches.
            case REGON -> switch (language) {
                case PL -> new PlRegonValidator();
                default -> new RegonCheck();
            };

            // KRS, like DATE, EMAIL, IBAN, PAYMENT_CARD and VIN, uses one checker for all
            // languages.
            case KRS -> new KrsCheck();

            case TAX_ID -> switch (language) {
                case PL -> new TaxIdValidator();
                case EN_US -> new ai.torlavio.solutions.file.scanner.validators.documents.TaxIdValidator();
                case EN_GB -> new ai.torlavio.solutions.file.scanner.validators.rules.uk.VatValidator();
            };

            case VIN -> new VinCheck();
        };
    }
}
