/*
 * Sets up the inherited month parsing for Polish: a case-insensitive "LLLL uuuu" month-and-year
 * formatter, a "d MMMM uuuu" date formatter and two inherited replacement maps. One map rewrites
 * nominative or unaccented month names to the accented genitive. The other rewrites genitive or
 * unaccented forms to the accented nominative.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.words.DateWordValidator;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.util.Locale;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MonthNameValidator extends DateWordValidator implements Validator {

	static {
		// In Polish, LLLL is the standalone month name, which is the nominative form, such as
		// styczeń.
		monthFormatter = new DateTimeFormatterBuilder()
				.parseCaseInsensitive()
				.appendPattern("LLLL uuuu")
				.toFormatter(Locale.forLanguageTag("pl-PL"))
				.withResolverStyle(ResolverStyle.SMART);

		// MMMM after a day uses the genitive form, such as stycznia, which is the form the
		// dateReplacements targets produce.
		dateFormatter = new DateTimeFormatterBuilder()
				.appendOptional(DateTimeFormatter.ofPattern("d MMMM uuuu", new Locale("pl")))
				.toFormatter(new Locale("pl"));
	}

	private static void registerNominative(String nominative, String replacement) {
		// Pattern.quote keeps the name literal, and UNICODE_CHARACTER_CLASS makes letters such as
		// ń count for \b. As a result, "maj" does not match inside "maja" and "pazdziernik" does
		// not match inside "pazdziernika".
		dateReplacements.put(Pattern.compile("\\b" + Pattern.quote(nominative) + "\\b", Pattern.UNICODE_CHARACTER_CLASS), replacement);
	}

	private static void registerGenitive(String genitive, String replacement) {
		monthReplacements.put(Pattern.compile("\\b" + Pattern.quote(genitive) + "\\b", Pattern.UNICODE_CHARACTER_CLASS), replacement);
	}

	static {
		registerNominative("styczeń", "stycznia");
		registerNominative("styczen", "stycznia");
		registerNominative("luty", "lutego");
		registerNominative("marzec", "marca");
		registerNominative("kwiecień", "kwietnia");
		registerNominative("kwiecien", "kwietnia");
		registerNominative("maj", "maja");
		registerNominative("czerwiec", "czerwca");
		registerNominative("lipiec", "lipca");
		registerNominative("sierpień", "sierpnia");
		registerNominative("sierpien", "sierpnia");
		registerNominative("wrzesień", "września");
		registerNominative("wrzesien", "września");
		// "wrzesnia" is already genitive but unaccented, so it is mapped to the accented form.
		registerNominative("wrzesnia", "września");
		registerNominative("październik", "października");
		registerNominative("pazdziernik", "października");
		registerNominative("pazdziernika", "października");
		registerNominative("listopad", "listopada");
		registerNominative("grudzień", "grudnia");
		registerNominative("grudzien", "grudnia");

		registerGenitive("stycznia", "styczeń");
		registerGenitive("styczen", "styczeń");
		registerGenitive("lutego", "luty");
		registerGenitive("marca", "marzec");
		registerGenitive("kwietnia", "kwiecień");
		registerGenitive("kwiecien", "kwiecień");
		registerGenitive("maja", "maj");
		registerGenitive("czerwca", "czerwiec");
		registerGenitive("lipca", "lipiec");
		registerGenitive("sierpnia", "sierpień");
		registerGenitive("sierpien", "sierpień");
		registerGenitive("września", "wrzesień");
		registerGenitive("wrzesien", "wrzesień");
		registerGenitive("października", "październik");
		registerGenitive("pazdziernik", "październik");
		registerGenitive("listopada", "listopad");
		registerGenitive("grudnia", "grudzień");
		registerGenitive("grudzien", "grudzień");

	}
}
