/*
 * Supplies English-language formatters for the date-word checks of DateWordValidator. All matching
 * logic lives in the base class; this class only replaces its formatters when it is initialised.
 */
package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.words.DateWordValidator;

import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DateValidator extends DateWordValidator implements Validator{

  // configures the shared formatters of the base class
  static {
    // A static initialiser can only assign static fields, so these formatters replace the
    // base-class values for every user of DateWordValidator once this class is initialised. This
    // one reads a full standalone month name and then the year, case-insensitively, in English.
    monthFormatter = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("LLLL uuuu")
            .toFormatter(Locale.forLanguageTag("en"))
            .withResolverStyle(ResolverStyle.SMART);

    // Parses a day number with an optional st, nd, rd or th suffix, a space, a full or short UK
    // month name, an optional comma, a space and a four-digit year. Each suffix and each month
    // form is an independent optional section.
    dateFormatter = new DateTimeFormatterBuilder()
              .parseCaseInsensitive()
              // day (allow int or '09' or '9nd')
              .appendValue(ChronoField.DAY_OF_MONTH)
              .optionalStart().appendLiteral("st").optionalEnd()
              .optionalStart().appendLiteral("nd").optionalEnd()
              .optionalStart().appendLiteral("rd").optionalEnd()
              .optionalStart().appendLiteral("th").optionalEnd()
              // space
              .appendLiteral(' ')
              // month name (allow full or abbreviated)
              .optionalStart().appendText(ChronoField.MONTH_OF_YEAR, TextStyle.FULL).optionalEnd()
              .optionalStart().appendText(ChronoField.MONTH_OF_YEAR, TextStyle.SHORT).optionalEnd()
              // optional comma and space
              .optionalStart().appendLiteral(',').optionalEnd()
              .appendLiteral(' ')
              // year (required)
              .appendValue(ChronoField.YEAR, 4)
              // build formatter
              .toFormatter(Locale.UK);
  }

}
