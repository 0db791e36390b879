package ai.torlavio.solutions.torlavio.sweeper.ui.text;

import java.util.Locale;

import lombok.experimental.UtilityClass;

/**
 * Polish plural wording for the counts the interface shows.
 */
@UtilityClass
public final class PolishCount {

    /** The Polish locale, so thousands are grouped the Polish way. */
    private static final Locale POLISH = Locale.forLanguageTag("pl-PL");

    /** {@code 1 prostokąt}, {@code 4 prostokąty}, {@code 5 prostokątów}. */
    public static String rectangles(final int count) {
        if (count == 1) {
            return "1 prostokąt";
        }
        // Counts other than 1, including 0 and 11–14, take "prostokąty" only when few() says so: 0
        // gives "0 prostokątów", 22 gives "22 prostokąty".
        return count + (few(count) ? " prostokąty" : " prostokątów");
    }

    public static String hits(final int count) {
        if (count == 1) {
            return "1 trafienie";
        }
        return count + (few(count) ? " trafienia" : " trafień");
    }

    /** {@code 1 wystąpienie}, {@code 4 wystąpienia}, {@code 5 wystąpień}. */
    public static String occurrences(final int count) {
        if (count == 1) {
            return "1 wystąpienie";
        }
        // Unlike the other forms, this count is grouped by thousands through number().
        return number(count) + (few(count) ? " wystąpienia" : " wystąpień");
    }

    /** A count with its thousands separated — {@code 3 478}. */
    public static String number(final int count) {
        // Grouping follows the Polish locale, so the separator is the locale's grouping character
        // rather than a comma.
        return String.format(POLISH, "%,d", count);
    }

    public static String selected(final int count) {
        // Here 1 shares the 2–4 form: "1 zaznaczone", "3 zaznaczone", "5 zaznaczonych".
        return count + ((count == 1 || few(count)) ? " zaznaczone" : " zaznaczonych");
    }

    public static String hitsWillBeRejected(final int count) {
        if (count == 1) {
            return "Zostanie odrzucone 1 trafienie";
        }
        // The verb agrees with the noun: 2–4 take the plural "Zostaną odrzucone", the 5+ forms
        // "Zostanie odrzuconych".
        return few(count) ? "Zostaną odrzucone " + count + " trafienia" : "Zostanie odrzuconych " + count + " trafień";
    }

    /** {@code 1 pole}, {@code 4 pola}, {@code 5 pól}. */
    public static String fields(final int count) {
        if (count == 1) {
            return "1 pole";
        }
        return count + (few(count) ? " pola" : " pól");
    }

    /**
     * {@code 1 nakładki}, {@code 2 nakładek} — the genitive of {@code nakładka}, which is why
     * {@link #few} does not govern it: every number past one takes {@code nakładek}.
     */
    public static String sheets(final int count) {
        return count + (count == 1 ? " nakładki" : " nakładek");
    }

    /** {@code 1 stronę}, {@code 4 strony}, {@code 5 stron} — the accusative. */
    public static String pages(final int count) {
        if (count == 1) {
            return "1 stronę";
        }
        return count + (few(count) ? " strony" : " stron");
    }

    /** {@code 1 stronie}, {@code 2 stronach} — the locative. */
    public static String pagesLocative(final int count) {
        return count + (count == 1 ? " stronie" : " stronach");
    }

    /** Whether a count takes the Polish 2–4 form; counts ending in 12–14 take the "5+" forms. */
    private static boolean few(final int count) {
        // 12–14 end in 2–4 yet take the 5+ form, so the last two digits are checked as well: 22 is
        // "few", 112 is not.
        final int breadth = count % 100;
        // Negative counts give a negative remainder here, so they never take the 2–4 form.
        final int tail = count % 10;
        return tail >= 2 && tail <= 4 && (breadth < 12 || breadth > 14);
    }
}
