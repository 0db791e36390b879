/*
 * Enumerates the kinds of personal information a scan can report and gives each a display label.
 * toString(DictionaryLanguage) reads plLabels for PL and enLabels for both English variants,
 * falling back to the constant name when the chosen map lacks the type. Both maps hold the same 31
 * of the 38 types and are immutable Map.ofEntries maps, which throw at class initialisation on a
 * duplicate key or a null value.
 */
package ai.torlavio.solutions.commons.scanner.settings.general;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.io.Serializable;
import java.util.Map;

import static java.util.Map.entry;

public enum PiType implements Serializable {
    ADDRESS,
    BIRTH_DATE,
    DATE,
    DOCUMENT_ID,
    DOCUMENT_NUMBER,
    DRIVING_LICENSE,
    EMAIL_WITH_FULL_NAME,
    EMAIL,
    FULL_NAME,
    IBAN,
    IP,
    NATIONAL_ID,
    NRB,
    NUMBER,
    PARENT_NAME,
    PASSPORT,
    PAYMENT_CARD,
    PHONE_NUMBER,
    PUBLIC_EMAIL,
    PUBLIC_PHONE_NUMBER,
    PUBLIC_TAX_ID,
    TAX_ID,
    MORTGAGE_REGISTER,
    VIN,
    LICENSE_PLATE,
    REGON,
    KRS,
    WORD,
    FIRST_NAME,
    LAST_NAME,
    STREET,
    CITY,
    REGION,
    COUNTY,
    GENDER,
    NATIONALITY,
    POSTAL_CODE,
    ORGANIZATION;

    /**
     * A null language makes the switch throw NullPointerException before any case runs.
     */
    public String toString(DictionaryLanguage dictionaryLanguage) {
        String label;
        switch (dictionaryLanguage) {
            // Only PL uses the Polish map; PiTypeLabelsPl gives different Polish text for some
            // types, e.g. EMAIL is "E-mail" there and "Email" here.
            case PL -> label = plLabels.get(this);
            case EN_GB, EN_US -> label = enLabels.get(this);
            // Reached only if DictionaryLanguage gains a constant not listed in the cases above.
            default -> throw new IllegalStateException("Invalid language");
        }
        // Types without a label fall back to the constant name
        if (label == null) {
            // WORD, FIRST_NAME, LAST_NAME, STREET, CITY, REGION and COUNTY have no entry in either
            // map, so FIRST_NAME yields "FIRST_NAME" in every language.
            label = this.name();
        }
        return label;
    }

    /**
     * Enum static fields initialise after the constants, so these maps are still null while
     * constants are built; toString reads them only at call time, when they are ready. DOCUMENT_ID
     * and DOCUMENT_NUMBER share one Polish label here.
     */
    public static final Map<PiType, String> plLabels = Map.ofEntries(
            entry(ADDRESS, "Adres"),
            entry(BIRTH_DATE, "Data urodzenia"),
            entry(DATE, "Data"),
            entry(DOCUMENT_ID, "Dowód osobisty"),
            entry(DOCUMENT_NUMBER, "Dowód osobisty"),
            entry(DRIVING_LICENSE, "Prawo jazdy"),
            entry(EMAIL_WITH_FULL_NAME, "Email z imieniem"),
            entry(EMAIL, "Email"),
            entry(FULL_NAME, "Imię i nazwisko"),
            entry(IBAN, "IBAN"),
            entry(IP, "Adres IP"),
            entry(NATIONAL_ID, "Pesel"),
            entry(NRB, "Konto bankowe"),
            entry(NUMBER, "Numer"),
            entry(PARENT_NAME, "Imię rodzica"),
            entry(PASSPORT, "Paszport"),
            entry(PAYMENT_CARD, "Karta płatnicza"),
            entry(PHONE_NUMBER, "Numer telefonu"),
            entry(PUBLIC_EMAIL, "Publiczny adres e-mail"),
            entry(PUBLIC_PHONE_NUMBER, "Publiczny numer telefonu"),
            entry(PUBLIC_TAX_ID, "Publiczny NIP"),
            entry(TAX_ID, "NIP"),
            entry(MORTGAGE_REGISTER, "Numer księgi wieczystej"),
            entry(VIN, "VIN"),
            entry(LICENSE_PLATE, "Numer rejestracyjny"),
            entry(REGON, "REGON"),
            entry(KRS, "KRS"),
            entry(NATIONALITY, "Obywatelstwo"),
            entry(GENDER, "Płeć"),
            entry(POSTAL_CODE, "Kod pocztowy"),
            entry(ORGANIZATION, "Organizacja")
    );

    /**
     * English labels used for both EN_GB and EN_US; the keys match plLabels, so a type missing
     * here is missing there too.
     */
    public static final Map<PiType, String> enLabels = Map.ofEntries(
            entry(ADDRESS, "Address"),
            entry(BIRTH_DATE, "Date of Birth"),
            entry(DATE, "Date"),
            entry(DOCUMENT_ID, "Document Id"),
            entry(DOCUMENT_NUMBER, "Document Number"),
            entry(DRIVING_LICENSE, "Driving License"),
            entry(EMAIL_WITH_FULL_NAME, "Email Containing Name"),
            entry(EMAIL, "Email"),
            entry(FULL_NAME, "Full Name"),
            entry(IBAN, "IBAN"),
            entry(IP, "IP Address"),
            entry(NATIONAL_ID, "National Id"),
            entry(NRB, "Bank Account"),
            entry(NUMBER, "Number"),
            entry(PARENT_NAME, "parent Name"),
            entry(PASSPORT, "Passport Number"),
            entry(PAYMENT_CARD, "Payment Card"),
            entry(PHONE_NUMBER, "Phone Number"),
            entry(PUBLIC_EMAIL, "Public e-mail"),
            entry(PUBLIC_PHONE_NUMBER, "Public Phone Number"),
            entry(PUBLIC_TAX_ID, "Public Tax Id"),
            entry(TAX_ID, "Tax Id"),
            entry(MORTGAGE_REGISTER, "Land Register"),
            entry(VIN, "VIN"),
            entry(LICENSE_PLATE, "Car Registration"),
            entry(REGON, "REGON"),
            entry(KRS, "KRS"),
            entry(NATIONALITY, "Nationality"),
            entry(GENDER, "Gender"),
            entry(POSTAL_CODE, "Postal code"),
            entry(ORGANIZATION, "Organization")
    );

}
