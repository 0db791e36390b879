/*
 * Gives every PiType a Polish label through a switch expression that covers all 38 constants with
 * no default, so a new PiType constant without a case here stops compilation. Unlike
 * PiType.toString(PL), it never falls back to the constant name, and a null argument throws
 * NullPointerException.
 */
package ai.torlavio.solutions.commons.scanner.settings.general;

public class PiTypeLabelsPl {

    /**
     * Texts differ from PiType.plLabels for several types: NATIONAL_ID gives "PESEL" here and
     * "Pesel" there, and PARENT_NAME and EMAIL_WITH_FULL_NAME differ too.
     */
    public static String label(PiType piType) {
        return switch (piType) {
            case FULL_NAME -> "Imię i nazwisko";
            case ADDRESS -> "Adres";
            case NUMBER -> "Numer";
            case EMAIL -> "E-mail";
            case EMAIL_WITH_FULL_NAME -> "E-mail z imieniem i nazwiskiem";
            case PHONE_NUMBER -> "Numer telefonu";
            case DOCUMENT_ID -> "Dowód osobisty";
            case NATIONAL_ID -> "PESEL";
            case TAX_ID -> "NIP";
            case DRIVING_LICENSE -> "Prawo jazdy";
            case PARENT_NAME -> "Imiona rodziców";
            case PASSPORT -> "Paszport";
            case PAYMENT_CARD -> "Karta płatnicza";
            case IBAN -> "IBAN";
            case NRB -> "Konto bankowe";
            case IP -> "Adres IP";
            case DATE -> "Data";
            case BIRTH_DATE -> "Data urodzenia";
            case PUBLIC_EMAIL -> "Publiczny e-mail";
            case PUBLIC_TAX_ID -> "Publiczny NIP";
            case PUBLIC_PHONE_NUMBER -> "Publiczny numer telefonu";
            // Has its own text here, whereas plLabels gives DOCUMENT_NUMBER the same label as
            // DOCUMENT_ID.
            case DOCUMENT_NUMBER -> "Numer dokumentu";
            case MORTGAGE_REGISTER -> "Księga wieczysta";
            case VIN -> "VIN";
            case LICENSE_PLATE -> "Numer rejestracyjny";
            case REGON -> "REGON";
            case KRS -> "KRS";
            case WORD -> "Słowo";
            case FIRST_NAME -> "Imię";
            case LAST_NAME -> "Nazwisko";
            case STREET -> "Ulica";
            case CITY -> "Miejscowość";
            case REGION -> "Województwo";
            case COUNTY -> "Powiat";
            case GENDER -> "Płeć";
            case NATIONALITY -> "Kraj/Obywatelstwo";
            case POSTAL_CODE -> "Kod pocztowy";
            case ORGANIZATION -> "Organizacja";
        };
    }
}
