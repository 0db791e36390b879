/*
 * Converts dictionary entries into search word settings by copying hash, score, word count and
 * language and translating the key type into the matching search word type.
 */
package ai.torlavio.solutions.commons.scanner.settings.search;

public class DictionaryKeyMapper {

  /**
   * Score and word count are unboxed into the primitive fields of WordSettings, so a null in
   * either throws NullPointerException; the word text is left unset.
   */
  public WordSettings toWordSettings(DictionaryKey key) {
    return WordSettings.builder()
      .setHash(key.getHash())
      .setScore(key.getScore())
      .setWordType(toSearchWordType(key.getType()))
      .setWordsTogetherCount(key.getWordCount())
      .setLanguage(key.getLanguage())
      .build();
  }

  public SearchWordType toSearchWordType(DictionaryKeyType type) {
    // The switch has an arm for every DictionaryKeyType constant, so it needs no default; a null
    // type throws NullPointerException.
    return switch (type) {

      case FIRST_NAME -> SearchWordType.FIRSTNAME;
      case MIDDLE_NAME -> SearchWordType.MIDDLE_NAME;
      case LAST_NAME -> SearchWordType.LASTNAME;
      case MORE_NAMES -> SearchWordType.SECOND_LASTNAME;
      case CITY -> SearchWordType.CITY;
      case PHONE_NUMBER -> SearchWordType.PHONE_NUMBER;
      case TAX_ID -> SearchWordType.TAX_ID;
      case POSTAL_CODE -> SearchWordType.POSTAL_CODE;
      case STREET -> SearchWordType.STREET;
      case APARTMENT_NUMBER -> SearchWordType.APARTMENT_NUMBER;
      case EMAIL -> SearchWordType.EMAIL;
      case BUILDING_NUMBER -> SearchWordType.BUILDING_NUMBER;
      case NATIONAL_ID -> SearchWordType.NATIONAL_ID;
      case PASSPORT -> SearchWordType.PASSPORT;
      case DRIVING_LICENSE -> SearchWordType.DRIVING_LICENSE;
      case DOCUMENT_ID -> SearchWordType.DOCUMENT_ID;
      case PAYMENT_CARD -> SearchWordType.PAYMENT_CARD;
      case IBAN -> SearchWordType.IBAN;
      case BANK_ACCOUNT -> SearchWordType.NRB;
      case DATE -> SearchWordType.DATE;
    };
  }
}
