package query.search.words;

import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;
import ai.torlavio.solutions.commons.scanner.settings.search.WordSettings;

import com.torlavio.security.SaltedHasher;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import query.aliases.DeclinerFactory;
import query.aliases.Gender;
import query.aliases.GenderGuesser;
import query.search.WordSettingsProvider;

/**
 * Class for generating {@link WordSettings} objects for different {@link SearchWordType}s.
 *
 */
@Slf4j
public class WordSettingsGenerator implements WordSettingsProvider {
  /**
   * This format follows the usual day-month-year pattern (for example 31-12-2020). dateSettings
   * hashes the date string exactly as it is given, so dates written in any other form produce a
   * different hash.
   */
  private static final String DATE_FORMAT = "dd-MM-yyyy";
  private final DeclinerFactory nameVariantSource;
  private final GenderGuesser genderResolver;
  private final WordDictionary dictionary;

  public WordSettingsGenerator(WordDictionary dictionary) {
    this.nameVariantSource = new DeclinerFactory();
    this.genderResolver = new GenderGuesser();
    this.dictionary = dictionary;
  }

  @Override
  public List<WordSettings> findWordSettings(String word, byte[] salt, SearchWordType searchWordType) {
    // The switch has no default branch, so each SearchWordType constant must appear in exactly one
    // case. A new constant makes this expression fail to compile until it gets a case. A null type
    // makes the switch throw NullPointerException before any of the null checks in the helpers
    // run.
    List<WordSettings> wordSettings = switch (searchWordType) {
      case LASTNAME, SECOND_LASTNAME ->
          lastNameSettings(word, salt, searchWordType);

      case FIRSTNAME, MIDDLE_NAME ->
          firstNameSettings(word, salt, searchWordType);

      // Every type in this list is hashed as a single whitespace-free token with no variants.
      // BUILDING_NUMBER and APARTMENT_NUMBER also go through here one at a time, not through
      // buildingApartmentSettings.
      case NATIONAL_ID, TAX_ID, DRIVING_LICENSE, PAYMENT_CARD, PHONE_NUMBER, IBAN, NRB, EMAIL, IP, BUILDING_NUMBER, APARTMENT_NUMBER, POSTAL_CODE ->
          buildWordSettings(word, salt, searchWordType);

      case DATE ->
          dateSettings(word, salt);

      case CITY ->
          citySettings(word, salt);

      case STREET ->
          streetSettings(word, salt);

      case DOCUMENT_ID ->
          documentIdSettings(word, salt);

      case PASSPORT ->
          passportSettings(word, salt);
    };
    return wordSettings;
  }

  /**
   * For Regex words like PESEL, Email, Phone, and other that has continuous nature (Word)
   *
   * @param word           to be hashed
   * @param salt           for hashing
   * @param searchWordType NATIONAL_ID || EMAIL || PHONE_NUMBER || BUILDING_NUMBER || APARTMENT_NUMBER
   * @return list of settings
   * @throws IllegalArgumentException on illegal arguments
   */
  private List<WordSettings> buildWordSettings(String word, byte[] salt, SearchWordType searchWordType) {
    if (word == null) {
      throw new IllegalArgumentException("Word is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }
    if (searchWordType == null) {
      throw new IllegalArgumentException("WordType is null");
    }

    // The whitespace check compares the length before and after removing whitespace. Any
    // whitespace character, including tabs and newlines, makes the lengths differ and rejects the
    // word.
    if (word.replaceAll("\\s", "").length() != word.length()) {
      throw new IllegalArgumentException("Name should be one word, no white spaces");
    }

    List<WordSettings> wordSettings = new ArrayList<>();
    WordSettings setting = WordSettings.builder()
        .setWordType(searchWordType).setHash(SaltedHasher.hash(word, salt))
        .setWordsTogetherCount(1).setScore(1.0).build();
    wordSettings.add(setting);
    return wordSettings;
  }

  /**
   * Method for creating {@link WordSettings} for given {@code name}
   *
   * @param name           to create variations for
   * @param salt           for hashing
   * @param gender         to find name variations
   * @param searchWordType first or middle name {@link SearchWordType}
   * @return list with word settings
   */
  private List<WordSettings> buildFirstNameSettings(String name, byte[] salt, Gender gender, SearchWordType searchWordType) {
    if (name == null) {
      throw new IllegalArgumentException("Name is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }
    if (gender == null) {
      throw new IllegalArgumentException("Gender is null");
    }
    if (searchWordType == null) {
      throw new IllegalArgumentException("SearchWordType is null");
    }

    // The decliner is chosen by word type, so only first and middle names are accepted here. Other
    // types would select a decliner meant for a different kind of word.
    if (
        !searchWordType.equals(SearchWordType.FIRSTNAME) &&
            !searchWordType.equals(SearchWordType.MIDDLE_NAME)) {
      throw new IllegalArgumentException("Illegal SearchWordType");
    }

    if (name.replaceAll("\\s", "").length() != name.length()) {
      throw new IllegalArgumentException("Name should be one word, no white spaces");
    }

    // StringUtils.isAlpha returns false for an empty string, so "" is rejected here along with
    // digits and punctuation.
    if (!StringUtils.isAlpha(name)) {
      throw new IllegalArgumentException("Name should use only letters");
    }

    List<WordSettings> wordSettings = new ArrayList<>();

    // Names
    List<String> declinedNames = nameVariantSource.getDecliner(name, searchWordType).decline(name, gender);
    if (searchWordType.equals(SearchWordType.FIRSTNAME)) {
      for (String firstName : declinedNames) {
        WordSettings setting = WordSettings.builder()
            .setWordType(SearchWordType.FIRSTNAME).setHash(SaltedHasher.hash(firstName, salt))
            .setWordsTogetherCount(1).setScore(1.0).build();
        wordSettings.add(setting);
      }
    }

    if (searchWordType.equals(SearchWordType.MIDDLE_NAME)) {
      for (String middleName : declinedNames) {
        WordSettings setting = WordSettings.builder()
            .setWordType(SearchWordType.MIDDLE_NAME).setHash(SaltedHasher.hash(middleName, salt))
            .setWordsTogetherCount(1).setScore(1.0).build();
        wordSettings.add(setting);
      }
    }
    return wordSettings;
  }

  /**
   * Method for creating {@link WordSettings} objects for first name
   *
   * @param name           to be hashed
   * @param salt           for hashing
   * @param searchWordType for how should first names will be searching {@link SearchWordType}
   * @return list of {@link WordSettings}
   */
  private List<WordSettings> firstNameSettings(String name, byte[] salt, SearchWordType searchWordType) {
    if (name == null) {
      throw new IllegalArgumentException("Name is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }
    if (searchWordType == null) {
      throw new IllegalArgumentException("SearchWordType is null");
    }

    if (
        !searchWordType.equals(SearchWordType.FIRSTNAME) &&
            !searchWordType.equals(SearchWordType.MIDDLE_NAME)) {
      throw new IllegalArgumentException("Illegal SearchWordType");
    }

    if (name.replaceAll("\\s", "").length() != name.length()) {
      throw new IllegalArgumentException("Name should be one word, no white spaces");
    }
    if (!StringUtils.isAlpha(name)) {
      throw new IllegalArgumentException("Name should use only letters");
    }

    // The gender is guessed from the dictionary and then picks the declension pattern. The checks
    // above repeat the ones in buildFirstNameSettings, so this method fails before the guess runs
    // on input the builder would reject anyway.
    Gender gender = genderResolver.guessFirstNameGender(name, dictionary);
    return buildFirstNameSettings(name, salt, gender, searchWordType);
  }

  /**
   * Method for building last name word settings
   *
   * @param lastName       to build settings for
   * @param salt           for hashing
   * @param gender         of a lastName
   * @param searchWordType how last name should be searched {@link SearchWordType}
   * @return list of word settings
   */
  private List<WordSettings> buildLastNameSettings(String lastName, byte[] salt, Gender gender, SearchWordType searchWordType) {
    if (lastName == null) {
      throw new IllegalArgumentException("Surname is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }
    if (gender == null) {
      throw new IllegalArgumentException("Gender is null");
    }
    if (searchWordType == null) {
      throw new IllegalArgumentException("SearchWordType is null");
    }

    if (
        !searchWordType.equals(SearchWordType.LASTNAME) &&
            !searchWordType.equals(SearchWordType.SECOND_LASTNAME)) {
      throw new IllegalArgumentException("Illegal WordType");
    }

    if (lastName.replaceAll("\\s", "").length() != lastName.length()) {
      throw new IllegalArgumentException("Name should be one word, no white spaces");
    }

    if (!StringUtils.isAlpha(lastName)) {
      throw new IllegalArgumentException("Surname should use only letters");
    }

    List<WordSettings> wordSettings = new ArrayList<>();
    // Each declined surname is hashed separately and keeps the caller's word type. An empty
    // declension list gives an empty result.
    List<String> declinedSurnames = nameVariantSource.getDecliner(lastName, searchWordType).decline(lastName, gender);
    if (searchWordType.equals(SearchWordType.LASTNAME)) {
      for (String surname : declinedSurnames) {
        WordSettings setting = WordSettings.builder()
            .setWordType(SearchWordType.LASTNAME).setHash(SaltedHasher.hash(surname, salt))
            .setWordsTogetherCount(1).setScore(1.0).build();
        wordSettings.add(setting);
      }
    }
    if (searchWordType.equals(SearchWordType.SECOND_LASTNAME)) {
      for (String surname : declinedSurnames) {
        WordSettings setting = WordSettings.builder()
            .setWordType(SearchWordType.SECOND_LASTNAME).setHash(SaltedHasher.hash(surname, salt))
            .setWordsTogetherCount(1).setScore(1.0).build();
        wordSettings.add(setting);
      }
    }

    return wordSettings;
  }

  /**
   * Method for building last name word settings
   *
   * @param lastName       to build word settings for
   * @param salt           for hashing
   * @param searchWordType how last name should be searched {@link SearchWordType}
   * @return list of word settings
   */
  private List<WordSettings> lastNameSettings(String lastName, byte[] salt, SearchWordType searchWordType) {
    if (lastName == null) {
      throw new IllegalArgumentException("Name is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }

    if (searchWordType == null) {
      throw new IllegalArgumentException("SearchWordType is null");
    }

    if (
        !searchWordType.equals(SearchWordType.LASTNAME) &&
            !searchWordType.equals(SearchWordType.SECOND_LASTNAME)) {
      throw new IllegalArgumentException("Illegal WordType");
    }

    if (lastName.replaceAll("\\s", "").length() != lastName.length()) {
      throw new IllegalArgumentException("Name should be one word, no white spaces");
    }
    if (!StringUtils.isAlpha(lastName)) {
      throw new IllegalArgumentException("Surname should use only letters");
    }

    // Last names get their gender from a separate lookup than first names, and that gender drives
    // the surname declension.
    Gender gender = genderResolver.guessLastNameGender(lastName, dictionary);
    return buildLastNameSettings(lastName, salt, gender, searchWordType);
  }

  /**
   * Method for creating {@link WordSettings} objects for dates
   *
   * @param date for what {@link WordSettings} will be generated
   * @param salt for hashing
   * @return list of list word settings
   */
  private List<WordSettings> dateSettings(String date, byte[] salt) {
    if (date == null) {
      throw new IllegalArgumentException("Date is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }

    List<WordSettings> wordSettings = new ArrayList<>();
    WordSettings dateWordSetting = WordSettings.builder()
        .setWordType(SearchWordType.DATE).setHash(SaltedHasher.hash(date, salt))
        .setWordsTogetherCount(1).setScore(1.0).build();
    wordSettings.add(dateWordSetting);
    return wordSettings;
  }

  /**
   * Method for creating {@link WordSettings} objects for cities
   *
   * @param city for what {@link WordSettings} will be generated
   * @param salt for hashing
   * @return list of list word settings
   */
  private List<WordSettings> citySettings(String city, byte[] salt) {
    if (city == null) {
      throw new IllegalArgumentException("City is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }

    // Spaces and dashes are not allowed together. Either one on its own becomes the same "~"
    // separator, so "Nowe Miasto" and "Nowe-Miasto" give the same hash.
    if (city.contains(" ") && city.contains("-")) {
      throw new IllegalArgumentException("City should be separated only by empty spaces OR " +
          "dashes not by empty spaces AND dashes");
    }

    // Separators are removed before the letters-only check. An empty string or a string of only
    // separators leaves "", which isAlpha rejects, so the split below always has at least one
    // non-blank part.
    if (!StringUtils.isAlpha(city.replaceAll("[-\\s]", ""))) {
      throw new IllegalArgumentException("City should use only letters and spaces OR letters" +
          " and dashes");
    }
    List<WordSettings> wordSettings = new ArrayList<>();
    String[] resultWords = city.split("[-\\s]");
    // The count starts at the number of split parts and loses one for each blank part, so it ends
    // up equal to the number of "~"-joined words. For example, "Nowe  Miasto" splits into ["Nowe",
    // "", "Miasto"], the count goes 3 to 2, and the hashed text is "Nowe~Miasto".
    int wordsTogetherCount = resultWords.length;

    StringBuilder builder = new StringBuilder();
    for (String element : resultWords) {
      if (element.isBlank()) {
        wordsTogetherCount--;
      } else {
        builder.append(element).append("~");
      }
    }
    // This drops the trailing "~". If every split part is blank, nothing was appended, the builder
    // is empty, and substring(0, -1) throws StringIndexOutOfBoundsException.
    String wordCombination = builder.substring(0, builder.length() - 1);

    WordSettings dateWordSetting = WordSettings.builder()
        .setWordType(SearchWordType.CITY).setHash(SaltedHasher.hash(wordCombination, salt))
        .setWordsTogetherCount(wordsTogetherCount).setScore(1.0).build();
    wordSettings.add(dateWordSetting);
    return wordSettings;
  }

  /**
   * Method for creating {@link WordSettings} objects for streets
   *
   * @param street for what {@link WordSettings} will be generated
   * @param salt   for hashing
   * @return list of list word settings
   */
  private List<WordSettings> streetSettings(String street, byte[] salt) {
    if (street == null) {
      throw new IllegalArgumentException("Street is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }

    if (street.contains(" ") && street.contains("-")) {
      throw new IllegalArgumentException("Street should be separated only by empty spaces OR " +
          "dashes not by empty spaces AND dashes");
    }
    // Digits are allowed here, unlike in cities. The check runs with separators removed, so ""
    // from empty or separator-only input is rejected by isAlphanumeric.
    if (!StringUtils.isAlphanumeric(street.replaceAll("[-\\s]", ""))) {
      throw new IllegalArgumentException("Street should use only letters and spaces and digit " +
          "OR letters and dashes and digit");
    }

    List<WordSettings> wordSettings = new ArrayList<>();
    // The count starts at the number of split parts and loses one for each blank part made by
    // leading or doubled separators, so it ends up equal to the number of words joined by "~" in
    // the hashed text.
    String[] resultWords = street.split("[-\\s]");
    int wordsTogetherCount = resultWords.length;
    StringBuilder builder = new StringBuilder();
    for (String element : resultWords) {
      if (element.isBlank()) {
        wordsTogetherCount--;
      } else {
        builder.append(element).append("~");
      }
    }
    // This drops the trailing "~". An input made only of separators leaves the builder empty, and
    // substring then throws StringIndexOutOfBoundsException.
    String wordCombination = builder.substring(0, builder.length() - 1);
    WordSettings dateWordSetting = WordSettings.builder()
        .setWordType(SearchWordType.STREET).setHash(SaltedHasher.hash(wordCombination, salt))
        .setWordsTogetherCount(wordsTogetherCount).setScore(1.0).build();
    wordSettings.add(dateWordSetting);
    return wordSettings;
  }

  /**
   * Method for creating {@link WordSettings} objects for Identity Cart
   *
   * @param documentId for what {@link WordSettings} will be generated
   * @param salt       for hashing
   * @return list of list word settings
   */
  private List<WordSettings> documentIdSettings(String documentId, byte[] salt) {
    if (documentId == null) {
      throw new IllegalArgumentException("Document Id is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }
    if (documentId.replaceAll("\\s", "").length() != documentId.length()) {
      throw new IllegalArgumentException("Document Id should be one word, no white spaces");
    }
    // After the whitespace check above, only dashes can still be removed here. So "ABC-123"
    // passes, and it is hashed with its dash included.
    if (!StringUtils.isAlphanumeric(documentId.replaceAll("[-\\s]", ""))) {
      throw new IllegalArgumentException("DocumentId should use only letters and digits");
    }
    List<WordSettings> wordSettings = new ArrayList<>();

    //single word search
    WordSettings documentIdOneWordSetting = WordSettings.builder()
        .setWordType(SearchWordType.DOCUMENT_ID).setHash(SaltedHasher.hash(documentId, salt))
        .setWordsTogetherCount(1).setScore(1.0).build();
    wordSettings.add(documentIdOneWordSetting);

    //two separate words search
    StringBuilder builder = new StringBuilder(documentId);
    // The "~" goes after the first three characters, e.g. "ABC123456" becomes "ABC~123456", so the
    // hash matches the ID when it is scanned as two adjacent words. An ID shorter than three
    // characters makes insert throw StringIndexOutOfBoundsException.
    builder.insert(3, "~");
    WordSettings documentIdTwoWordSetting = WordSettings.builder()
        .setWordType(SearchWordType.DOCUMENT_ID).setHash(SaltedHasher.hash(builder.toString(), salt))
        .setWordsTogetherCount(2).setScore(1.0).build();
    wordSettings.add(documentIdTwoWordSetting);

    return wordSettings;
  }

  /**
   * Method for creating {@link WordSettings} objects for Passports
   *
   * @param passport for what {@link WordSettings} will be generated
   * @param salt     for hashing
   * @return list of list word settings
   */
  private List<WordSettings> passportSettings(String passport, byte[] salt) {
    if (passport == null) {
      throw new IllegalArgumentException("Passport is null");
    }
    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }
    if (passport.replaceAll("\\s", "").length() != passport.length()) {
      throw new IllegalArgumentException("Passport should be one word, no white spaces");
    }
    if (!StringUtils.isAlphanumeric(passport.replaceAll("[-\\s]", ""))) {
      throw new IllegalArgumentException("Passport should use only letters and digits");
    }

    List<WordSettings> wordSettings = new ArrayList<>();

    //single word search
    WordSettings oneWordSetting = WordSettings.builder()
        .setWordType(SearchWordType.PASSPORT).setHash(SaltedHasher.hash(passport, salt))
        .setWordsTogetherCount(1).setScore(1.0).build();
    wordSettings.add(oneWordSetting);

    //two separate words search
    StringBuilder builder = new StringBuilder(passport);
    // The "~" goes after the first two characters, e.g. "AB1234567" becomes "AB~1234567", so the
    // hash matches the passport number when it is scanned as two adjacent words. A value shorter
    // than two characters makes insert throw StringIndexOutOfBoundsException.
    builder.insert(2, "~");
    WordSettings twoWordsSetting = WordSettings.builder()
        .setWordType(SearchWordType.PASSPORT).setHash(SaltedHasher.hash(builder.toString(), salt))
        .setWordsTogetherCount(2).setScore(1.0).build();
    wordSettings.add(twoWordsSetting);
    return wordSettings;
  }

  /**
   * Method for building word settings for building and apartment.
   * <p>
   * If ther is only building number specified the building word settings will be returned
   * If there is only apartment number specified the apartment word settings will be returned
   * If there are only both of them several word settings will be created
   *
   * @param apartmentNumber to create settings for
   * @param buildingNumber to create settings for
   * @param salt for hashing
   * @return list with word settings
   */
  private List<WordSettings> buildingApartmentSettings(String apartmentNumber, String buildingNumber, byte[] salt) {
    // At least one of the two numbers must be present. A null one is simply skipped, so one
    // non-null value gives a single setting.
    if (apartmentNumber == null && buildingNumber == null) {
      throw new IllegalArgumentException("ApartmentNumber is null, BuildingNumber is null");
    }

    if (salt == null) {
      throw new IllegalArgumentException("Salt is null");
    }

    if (apartmentNumber != null) {
      if (apartmentNumber.replaceAll("\\s", "").length() != apartmentNumber.length()) {
        throw new IllegalArgumentException("Incorrect element in ApartmentNumber, no white spaces allowed");
      }
    }

    if (buildingNumber != null) {
      if (buildingNumber.replaceAll("\\s", "").length() != buildingNumber.length()) {
        throw new IllegalArgumentException("Incorrect element in BuildingNumber, no white spaces allowed");
      }
    }

    List<WordSettings> wordSettings = new ArrayList<>();
    if (apartmentNumber != null) {
      WordSettings apartmentSetting = WordSettings.builder()
          .setWordType(SearchWordType.APARTMENT_NUMBER).setHash(SaltedHasher.hash(apartmentNumber, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(apartmentSetting);
    }

    if (buildingNumber != null) {
      WordSettings buildingSetting = WordSettings.builder()
          .setWordType(SearchWordType.BUILDING_NUMBER).setHash(SaltedHasher.hash(buildingNumber, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(buildingSetting);
    }

    // When both numbers are present, each joined form ("12\"5", "12/5", "12-5") is added twice,
    // once as BUILDING_NUMBER and once as APARTMENT_NUMBER, with the same hash. For one pair that
    // makes 2 + 6 = 8 settings.
    if (apartmentNumber != null && buildingNumber != null) {
      String buildingApartmentNumber_qmark = buildingNumber + "\"" + apartmentNumber;
      String buildingApartmentNumber_slash = buildingNumber + "/" + apartmentNumber;
      String buildingApartmentNumber_dash = buildingNumber + "-" + apartmentNumber;

      WordSettings buildingSetting1 = WordSettings.builder()
          .setWordType(SearchWordType.BUILDING_NUMBER).setHash(SaltedHasher.hash(buildingApartmentNumber_qmark, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(buildingSetting1);

      WordSettings apartmentSetting1 = WordSettings.builder()
          .setWordType(SearchWordType.APARTMENT_NUMBER).setHash(SaltedHasher.hash(buildingApartmentNumber_qmark, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(apartmentSetting1);

      WordSettings buildingSetting2 = WordSettings.builder()
          .setWordType(SearchWordType.BUILDING_NUMBER).setHash(SaltedHasher.hash(buildingApartmentNumber_slash, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(buildingSetting2);

      WordSettings apartmentSetting2 = WordSettings.builder()
          .setWordType(SearchWordType.APARTMENT_NUMBER).setHash(SaltedHasher.hash(buildingApartmentNumber_slash, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(apartmentSetting2);

      WordSettings buildingSetting3 = WordSettings.builder()
          .setWordType(SearchWordType.BUILDING_NUMBER).setHash(SaltedHasher.hash(buildingApartmentNumber_dash, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(buildingSetting3);

      WordSettings apartmentSetting3 = WordSettings.builder()
          .setWordType(SearchWordType.APARTMENT_NUMBER).setHash(SaltedHasher.hash(buildingApartmentNumber_dash, salt))
          .setWordsTogetherCount(1).setScore(1.0).build();
      wordSettings.add(apartmentSetting3);
    }

    return wordSettings;
  }
}
