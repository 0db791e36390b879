package ai.torlavio.solutions.torlavio.sweeper.util;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Polish labels for {@link PiType}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PiTypeLabels {

  /** Locale driving {@link #collator}'s rules. */
  private static final Locale polishLocale = new Locale("pl", "PL");

  /** Language rules the label comparator uses. */
  private static final Collator collator = createCollator();

  /** The label shown when no type is given. */
  public static final String undeterminedLabel = "Nie określono";

  /** Polish label for a type; a total switch, so a new {@link PiType} breaks the build here. */
  public static String labelOf(final PiType type) {
    // A null type throws NullPointerException here.
    return switch (type) {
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

  /**
   * Polish label for a type named as text.
   *
   * <p>A name that is not a {@link PiType} is returned as it is.
   *
   * @param typeName a type's enum name
   * @return its Polish label, the name itself when there is no such type, or {@code ""} for a
   *         missing or blank name
   */
  public static String labelOf(final String typeName) {
    if (typeName == null || typeName.isBlank()) {
      return "";
    }
    try {
      // valueOf matches the exact enum name only, so case differs means the name is returned
      // unchanged.
      return labelOf(PiType.valueOf(typeName));
    } catch (final IllegalArgumentException exc) {
      return typeName;
    }
  }

  /**
   * {@link #labelOf(String)} with the undetermined placeholder standing in for an empty label.
   *
   * @param typeName a type's enum name, or empty
   * @return the label to show
   */
  public static String labelOrUndetermined(final String typeName) {
    final String label = labelOf(typeName);
    // Only a null or blank name reaches the placeholder; an unknown name shows as itself.
    return label.isEmpty() ? undeterminedLabel : label;
  }

  /**
   * Orders types by their Polish label.
   *
   * @return comparator over {@link PiType} by Polish label
   */
  public static Comparator<PiType> labelComparator() {
    return Comparator.comparing(PiTypeLabels::labelOf, collator);
  }

  private static Collator createCollator() {
    final Collator instance = Collator.getInstance(polishLocale);
    // Primary strength compares base letters only, so case and diacritics alone never separate two
    // labels; "Ulica" and "ulica" are equal.
    instance.setStrength(Collator.PRIMARY);
    return instance;
  }
}
