package ai.torlavio.solutions.commons.scanner.settings.search;

/**
 * Type of the word in the dictionary key.
 *
 */
public enum DictionaryKeyType {
	/**
	 * Each constant needs a case in DictionaryKeyMapper.toSearchWordType, or that switch no longer
	 * compiles.
	 */
	FIRST_NAME,
	MIDDLE_NAME,
	LAST_NAME,
	MORE_NAMES,
	CITY,
	PHONE_NUMBER,
	TAX_ID,
	POSTAL_CODE,
	STREET,
	APARTMENT_NUMBER,
	EMAIL,
	BUILDING_NUMBER,
	NATIONAL_ID,
	PASSPORT,
	DRIVING_LICENSE,
	DOCUMENT_ID,
	PAYMENT_CARD, 
	IBAN, 
	BANK_ACCOUNT, DATE;
}
