/*
 * Lists the kinds of words a search can look for and gives each one a display label in Polish or
 * English. Two fixed maps hold the labels. toString(DictionaryLanguage) picks the map by language
 * and falls back to the constant's name when that map has no label.
 */
package ai.torlavio.solutions.commons.scanner.settings.search;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.util.Map;

public enum SearchWordType {
  LASTNAME, SECOND_LASTNAME, FIRSTNAME, MIDDLE_NAME, CITY, STREET, POSTAL_CODE, APARTMENT_NUMBER, BUILDING_NUMBER, EMAIL, NATIONAL_ID,
  /**
   * IP has no DictionaryKeyType counterpart, so DictionaryKeyMapper never produces it.
   */
  PHONE_NUMBER, TAX_ID, DRIVING_LICENSE, PASSPORT, DOCUMENT_ID, PAYMENT_CARD, IBAN, NRB, IP, DATE;

  /**
   * Map.ofEntries builds an immutable map and rejects duplicate keys when the class initialises;
   * both maps cover all 21 constants, so a new constant needs an entry in each to get a label.
   */
  public static final Map<SearchWordType, String> plLabels = Map.ofEntries(
    Map.entry(LASTNAME, "Nazwisko"),
    Map.entry(SECOND_LASTNAME, "Drugie nazwisko"),
    Map.entry(FIRSTNAME, "Imię"),
    Map.entry(MIDDLE_NAME, "Drugie imię"),
    Map.entry(CITY, "Miasto"),
    Map.entry(STREET, "Ulica"),
    Map.entry(POSTAL_CODE, "Kod pocztowy"),
    Map.entry(APARTMENT_NUMBER, "Numer mieszkania"),
    Map.entry(BUILDING_NUMBER, "Numer budynku"),
    Map.entry(EMAIL, "Adres e-mail"),
    Map.entry(NATIONAL_ID, "Pesel"),
    Map.entry(PHONE_NUMBER, "Numer telefonu"),
    Map.entry(TAX_ID, "NIP"),
    Map.entry(DRIVING_LICENSE, "Prawo jazdy"),
    Map.entry(PASSPORT, "Paszport"),
    Map.entry(DOCUMENT_ID, "Dowód osobisty"),
    Map.entry(PAYMENT_CARD, "Karta płatnicza"),
    Map.entry(IBAN, "IBAN"),
    Map.entry(NRB, "Konto bankowe"),
    Map.entry(IP, "Adres IP"),
    Map.entry(DATE, "Data"));

  public static final Map<SearchWordType, String> enLabels = Map.ofEntries(
    Map.entry(LASTNAME, "Surname"),
    Map.entry(SECOND_LASTNAME, "Second Surname"),
    Map.entry(FIRSTNAME, "First Name"),
    Map.entry(MIDDLE_NAME, "Middle Name"),
    Map.entry(CITY, "City"),
    Map.entry(STREET, "Street"),
    Map.entry(POSTAL_CODE, "Postal Code"),
    Map.entry(APARTMENT_NUMBER, "Apartment Number"),
    Map.entry(BUILDING_NUMBER, "Building Number"),
    Map.entry(EMAIL, "E-mail"),
    Map.entry(NATIONAL_ID, "National Id"),
    Map.entry(PHONE_NUMBER, "Phone Number"),
    Map.entry(TAX_ID, "Tax Id"),
    Map.entry(DRIVING_LICENSE, "Driving License"),
    Map.entry(PASSPORT, "Passport"),
    Map.entry(DOCUMENT_ID, "Document Id"),
    Map.entry(PAYMENT_CARD, "Payment Card"),
    Map.entry(IBAN, "IBAN"),
    Map.entry(NRB, "Bank Account"),
    Map.entry(IP, "IP Address"),
    Map.entry(DATE, "Date"));

  public String toString(DictionaryLanguage language) {
    // PL uses the Polish map and both English variants share the English map; any other
    // DictionaryLanguage throws IllegalStateException.
    var result = switch (language) {
      case PL -> plLabels.get(this);
      case EN_GB, EN_US -> enLabels.get(this);
      default -> throw new IllegalStateException("Invalid language");
    };
    if(result == null) {
      result = this.name();
    }
    return result;
  }
}
