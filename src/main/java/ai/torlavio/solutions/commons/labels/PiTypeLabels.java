/*
 * Maps each PiType to a display label, mostly by looking up a fixed custom.* key in the Properties
 * the caller passes in, so the text comes from whatever bundle was loaded. Some types return fixed
 * Polish literals instead of a lookup, NUMBER gives an empty string, and a constant with no case
 * here throws.
 */
package ai.torlavio.solutions.commons.labels;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import java.util.Properties;

public class PiTypeLabels {
    /**
     * Keys read from the caller's Properties; if a key is absent there, getPiTypeLabel returns
     * null for that type.
     */
    private static final String ADDRESS_PROPERTY = "custom.address";
    private static final String DATE_PROPERTY = "custom.date";
    private static final String BIRTH_DATE_PROPERTY = "custom.date.of.birth";
    private static final String DOCUMENT_ID_PROPERTY = "custom.document.id";
    private static final String DRIVING_LICENSE_PROPERTY = "custom.driving.license";
    private static final String EMAIL_PROPERTY = "custom.email";
    private static final String EMAIL_FULL_PROPERTY = "custom.email_full";
    private static final String IBAN_PROPERTY = "custom.iban";
    private static final String IP_PROPERTY = "custom.ip";
    private static final String NATIONAL_ID_PROPERTY = "custom.national.id";
    private static final String NRB_PROPERTY = "custom.nrb";
    private static final String PASSPORT_PROPERTY = "custom.passport";
    private static final String PAYMENT_CARD_PROPERTY = "custom.payment.card";
    private static final String PHONE_NUMBER_PROPERTY = "custom.phone.number";
    private static final String TAX_ID_PROPERTY = "custom.tax.id";
    /**
     * Public, unlike the other keys, so code outside this class can use the full-name key
     * directly.
     */
    public static final String FULL_NAME_PROPERTY = "custom.full.name";
    private static final String PUBLIC_EMAIL_PROPERTY = "custom.public.email";
    private static final String PUBLIC_TAX_ID_PROPERTY = "custom.public.tax.id";
    private static final String PUBLIC_PHONE_NUMBER_PROPERTY = "custom.public.phone.number";
    private static final String DOCUMENT_NUMBER_PROPERTY = "custom.document.number";
    private static final String MORTGAGE_REGISTER_PROPERTY = "custom.mortgage.register";
    private static final String VIN_PROPERTY = "custom.vin";
    private static final String LICENSE_PLATE_PROPERTY = "custom.license.plate";

    public PiTypeLabels() {
    }

    /**
     * For EMAIL this returns whatever the bundle holds under custom.email. Lookup cases need a
     * non-null properties, while literal cases never touch it; a null piType fails at the switch
     * with NullPointerException.
     */
    public String getPiTypeLabel(Properties properties, PiType piType) {
        String label;
        switch (piType) {
            case FULL_NAME:
                label = properties.getProperty(FULL_NAME_PROPERTY);
                break;
                case ADDRESS:
                label = properties.getProperty(ADDRESS_PROPERTY);
                break;
                case NUMBER:
                // NUMBER has no key and maps to an empty string rather than null.
                label = "";
                break;
                case EMAIL:
                label = properties.getProperty(EMAIL_PROPERTY);
                break;
                case EMAIL_WITH_FULL_NAME:
                label = properties.getProperty(EMAIL_FULL_PROPERTY);
                break;
                case PHONE_NUMBER:
                label = properties.getProperty(PHONE_NUMBER_PROPERTY);
                break;
                case DOCUMENT_ID:
                label = properties.getProperty(DOCUMENT_ID_PROPERTY);
                break;
                case NATIONAL_ID:
                label = properties.getProperty(NATIONAL_ID_PROPERTY);
                break;
                case TAX_ID:
                label = properties.getProperty(TAX_ID_PROPERTY);
                break;
            case DRIVING_LICENSE:
                label = properties.getProperty(DRIVING_LICENSE_PROPERTY);
                break;
                case PARENT_NAME:
                // A fixed literal rather than a lookup, so this label stays Polish whichever
                // bundle is passed.
                label = "Imiona rodziców";
                break;
                case PASSPORT:
                label = properties.getProperty(PASSPORT_PROPERTY);
                break;
                case PAYMENT_CARD:
                label = properties.getProperty(PAYMENT_CARD_PROPERTY);
                break;
                case IBAN:
                label = properties.getProperty(IBAN_PROPERTY);
                break;
                case NRB:
                label = properties.getProperty(NRB_PROPERTY);
                break;
            case IP:
                label = properties.getProperty(IP_PROPERTY);
                break;
                case DATE:
                label = properties.getProperty(DATE_PROPERTY);
                break;
                case BIRTH_DATE:
                label = properties.getProperty(BIRTH_DATE_PROPERTY);
                break;
                case PUBLIC_EMAIL:
                label = properties.getProperty(PUBLIC_EMAIL_PROPERTY);
                break;
                case PUBLIC_TAX_ID:
                label = properties.getProperty(PUBLIC_TAX_ID_PROPERTY);
                break;
                case PUBLIC_PHONE_NUMBER:
                label = properties.getProperty(PUBLIC_PHONE_NUMBER_PROPERTY);
                break;
                case DOCUMENT_NUMBER:
                label = properties.getProperty(DOCUMENT_NUMBER_PROPERTY);
                break;
                case MORTGAGE_REGISTER:
                label = properties.getProperty(MORTGAGE_REGISTER_PROPERTY);
                break;
                case VIN:
                label = properties.getProperty(VIN_PROPERTY);
                break;
                case LICENSE_PLATE:
                label = properties.getProperty(LICENSE_PLATE_PROPERTY);
                break;
                // From REGON down to POSTAL_CODE every label is a fixed literal, so these cases
                // ignore properties and its language entirely.
                case REGON:
                label = "REGON";
                break;
                case KRS:
                label = "KRS";
                break;
                case WORD:
                label = "SŁowo";
                break;
                case FIRST_NAME:
                label = "Imię";
                break;
                case LAST_NAME:
                label = "Nazwisko";
                break;
                case STREET:
                label = "Ulica";
                break;
                case CITY:
                label = "Miejscowość";
                break;
                case REGION:
                label = "Województwo";
                break;
                case COUNTY:
                label = "Powiat";
                break;
                case GENDER:
                label = "Płeć";
                break;
                case NATIONALITY:
                label = "Obywatelstwo";
                break;
                case POSTAL_CODE:
                label = "Kod pocztowy";
                break;
            case ORGANIZATION:
                // Returns straight away instead of setting label and breaking; the result is the
                // same.
                return "Organizacja";
            default:
                // Reached only by a PiType constant with no case above, such as one added to the
                // enum without a matching branch; it fails loudly instead of returning null.
                throw new IncompatibleClassChangeError();
        }

        // Can be null when the key looked up is absent from properties.
        return label;
    }
}
