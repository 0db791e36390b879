/*
 * Kinds of value checked; ValidatorSet builds one validator per constant through ValidatorFactory,
 * which needs a case for each.
 */
package ai.torlavio.solutions.file.scanner.validators;

public enum ValidatorType {
    WORD,
    DATE,
    DATE_WORD,
    DOCUMENT_ID,
    DRIVING_LICENSE,
    BUILDING_NUMBER,
    EMAIL,
    IBAN,
    LICENSE_PLATE,
    MORTGAGE_REGISTER,
    NRB,
    NATIONAL_ID,
    PASSPORT,
    PAYMENT_CARD,
    POSTAL_CODE,
    PHONE_NUMBER,
    KRS,
    REGON,
    TAX_ID,
    VIN,
}
