/*
 * Collects the results of scanning one document for personal data: hits, text fragments, external
 * ids, per-type hit counts, the set of types found, paragraph scores, a result class, and maps of
 * structure and feature values. addHit keeps the hit set, the type set and the counter in step,
 * and maxParagraphScore reduces the collected scores to one value. The hit and text sets, the ids
 * and the key cache are transient, so Java serialization writes only the counts, types, class,
 * scores, structures and features.
 */
package ai.torlavio.solutions.file.scanner.result.scan;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.Text;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SensitiveDataSearch implements Serializable {

    @Serial
    private static final long serialVersionUID = 2924063286091837291L;

    /** Klucz pozycji dla hita, liczony raz i trzymany weakly. */
    private final transient Map<Hit, String> positionKeyCache = new WeakHashMap<>();
    /**
     * Two hits that are equal on page, word index, type, text and position key count as one, so
     * add ignores such a duplicate. Iteration runs by page, then by word index.
     */
    private transient Set<Hit> hits = new TreeSet<>(Comparator
            .comparingInt(Hit::getPageIdx)
            .thenComparingInt(Hit::getWordIdx)
            .thenComparing(Hit::getType)
            .thenComparing(Hit::getText)
            .thenComparing(this::positionKeyOf));
    /**
     * Texts are ordered by page and word index only, so a second text at a position already held
     * is dropped.
     */
    private transient Set<Text> texts = new TreeSet<>(Comparator
            .comparingInt(Text::getPageIdx)
            .thenComparingInt(Text::getWordIdx));
    private transient Set<Integer> externalIds = new HashSet<>();

    private EnumMap<PiType, Integer> piTypeCounter = new EnumMap<>(PiType.class);
    private EnumSet<PiType> piTypes = EnumSet.noneOf(PiType.class);
    private int resultClass = 0;
    private List<Double> piiParagraphScores = new ArrayList<>();

    private Map<String, Double> documentStructures = new HashMap<>();
    private String documentStructure = "nierozpoznany";
    private Map<String, Integer> features = new HashMap<>();

    /**
     * Dodaje hit do wyników wyszukiwania.
     *
     * @param hit Obiekt reprezentujący trafienie w tekście.
     */
    public void addHit(final Hit hit) {
        hits.add(hit);
        piTypes.add(hit.getType());
        // The counter still rises when the set rejects a duplicate, so it counts calls rather than
        // distinct hits.
        piTypeCounter.put(hit.getType(), piTypeCounter.getOrDefault(hit.getType(), 0) + 1);
    }

    /**
     * Dodaje wynik punktacji paragrafu PII do listy wyników.
     *
     * @param paragraphScore Wartość wyniku punktacji paragrafu.
     */
    public void addParagraphScore(final Double paragraphScore) {
        piiParagraphScores.add(paragraphScore);
    }

    /**
     * Zwraca maksymalny wynik punktacji paragrafu PII.
     *
     * @return Maksymalny wynik punktacji paragrafu.
     */
    public double maxParagraphScore() {
        // The maximum starts at zero, so no scores, or only negative ones, give 0. For 0.2, 0.8
        // and 0.5 the result is 0.8, and a null entry fails on unboxing.
        double max = 0;
        for (Double score : piiParagraphScores) {
            max = Math.max(score, max);
        }
        return max;
    }

    private String positionKeyOf(final Hit hit) {
        // The key is built once per hit and then reused, and the weak map drops it once the hit is
        // no longer held elsewhere.
        return positionKeyCache.computeIfAbsent(hit, h -> {
            List<TextPosition> positions = h.getPositions();
            if (positions == null || positions.isEmpty()) {
                // Hits without positions share this key, which sorts after any key that starts
                // with a digit.
                return "~~~~~";
            }
            TextPosition p = positions.get(0);
            // Zero padding makes string order follow numeric order for non-negative values below
            // 100000. A first position at container 3, row 12, column 0, offsets 45 to 50, with
            // text abc, gives 00003|00012|00000|00045|00050|abc.
            return String.format("%05d|%05d|%05d|%05d|%05d|%s",
                    p.getContainerIdx(),
                    p.getRowIdx(),
                    p.getColumnIdx(),
                    p.getStartOffset(),
                    p.getEndOffset(),
                    p.getText() == null ? "" : p.getText()
            );
        });
    }
}
