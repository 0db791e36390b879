package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.InputRule;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.NumberParser;

import java.math.BigDecimal;
import java.util.Optional;

public final class DecimalValidators {

    /**
     * At most four decimals, matching the scale message.
     */
    private static final int MAX_SCALE = 4;
    private static final String RANGE_MESSAGE = "Wpisz wartość od 0 do 1, np. 0,75 dla 75%.";
    private static final String SCALE_MESSAGE = "Wpisz najwyżej 4 cyfry po przecinku, np. 0,1235.";

    /** A fraction between 0 and 1 with at most four decimals. */
    public static final InputRule FRACTION_VALIDATOR = text -> {
        // Bounds are inclusive: 0 and 1 both pass.
        var parsed = NumberParser.parseDecimal(text)
                .filter(n -> n.compareTo(BigDecimal.ZERO) >= 0)
                .filter(n -> n.compareTo(BigDecimal.ONE) <= 0);
        // Unparsable and out-of-range input give the same range message.
        if (parsed.isEmpty()) return Optional.of(RANGE_MESSAGE);
        // Scale is checked on the parsed number, so 0,12345 fails while 0,1235 passes.
        return parsed.get().scale() > MAX_SCALE ? Optional.of(SCALE_MESSAGE) : Optional.empty();
    };

    /** DPI between 72 and 300. */
    public static final InputRule DPI_VALIDATOR = InputRule.longRange(
            72, 300, "Rozdzielczość (DPI): wpisz liczbę całkowitą od 72 do 300, np. 150.");

    /** Image quality between 0.30 and 1.00, at most two decimals. */
    public static final InputRule QUALITY_VALIDATOR = InputRule.decimalRange(
            new BigDecimal("0.30"), BigDecimal.ONE, 2,
            "Jakość obrazu: wpisz wartość od 0,30 do 1,00, np. 0,75.");

    /** Maximum number of copies, 1 to 10 000. */
    public static final InputRule COPIES_VALIDATOR = InputRule.longRange(
            1, 10_000, "Maksymalna liczba kopii: wpisz liczbę całkowitą od 1 do 10 000, np. 100.");

    /** Maximum size on disk in MB, 100 to 1 048 576. */
    public static final InputRule SIZE_VALIDATOR = InputRule.longRange(
            100, 1_048_576, "Maksymalny rozmiar na dysku (MB): wpisz liczbę całkowitą od 100 do 1 048 576, np. 2048.");

    /** Parses a decimal text; throws when it does not parse. */
    public static double parseDouble(String text) {
        // Meant for text that already passed validation; unparsable text throws
        // NoSuchElementException.
        return NumberParser.parseDecimal(text).orElseThrow().doubleValue();
    }

    private DecimalValidators() {}
}
