package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.ui.render.RectangleFlash;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.time.Instant;
import java.time.InstantSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javafx.util.Duration;

/**
 * Stan pulsacji — zakresy źródła według bloku i chwila startu odczytana
 * z podanego zegara. Każdy blok tekstu dostaje puls przesunięty o czas,
 * który upłynął od startu, więc wszystkie bloki pulsują zgodnie.
 */
final class Pulses {

    private final InstantSource clock;

    /** Zakresy źródła do pulsowania, według bloku. */
    private Map<Integer, List<Range>> places = Map.of();
    private Optional<Instant> start = Optional.empty();

    Pulses(InstantSource clock) {
        this.clock = clock;
    }

    /** Grupuje miejsca według bloku i zapamiętuje chwilę startu. */
    void start(List<HitAddress> next) {
        var grouped = new HashMap<Integer, List<Range>>();
        next.forEach(place -> grouped.computeIfAbsent(place.index(), block -> new ArrayList<>())
                .add(place.range()));
        // Immutable copy so later mutation of the grouping map cannot change stored ranges.
        places = Map.copyOf(grouped);
        // One shared start instant keeps every block's flash in phase however late it is drawn.
        start = Optional.of(clock.instant());
    }

    void stop() {
        places = Map.of();
        start = Optional.empty();
    }

    /**
     * Uruchamia puls na bloku tekstu dla jego zakresów przeliczonych przez
     * {@code shown}. Bez zakresów, po upływie czasu błysku albo po
     * {@link #stop()} — zatrzymuje puls bloku.
     */
    void playOn(BlockText text, Function<Range, Optional<Range>> shown) {
        var ranges = places.getOrDefault(text.block(), List.of());
        var elapsed = elapsed();
        if (ranges.isEmpty() || elapsed.isEmpty()) {
            text.stopPulse();
        } else {
            // Ranges with no shown mapping are dropped; the pulse starts mid-animation at the
            // elapsed time.
            text.pulse(ranges.stream().map(shown).flatMap(Optional::stream).toList(), elapsed.get());
        }
    }

    /** Czas od startu, dopóki jest krótszy niż długość błysku. */
    private Optional<Duration> elapsed() {
        return start
                .map(started -> java.time.Duration.between(started, clock.instant()).toMillis())
                .filter(millis -> millis < RectangleFlash.LENGTH.toMillis())
                .map(Duration::millis);
    }
}
