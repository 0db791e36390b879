package com.torlavio.filescanner.ocr;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Модель, на которую вышел разборщик, и с какой уверенностью.
 * <p>
 * Тип заодно несёт своё заполнение — вариант бланка.
 *
 * @see #withDetail(String, String)
 */
@Getter
@Accessors(fluent = true)
public final class OcrDocumentType implements Serializable {
    private static final long serialVersionUID = 2L;

    /**
     * Код документа, модель которого не определена.
     */
    public static final String UNKNOWN_CODE = "UNKNOWN";

    /**
     * Документ без вида.
     */
    public static final OcrDocumentType UNKNOWN = new OcrDocumentType(UNKNOWN_CODE, 0, Fill.NOT_APPLICABLE, List.of(), Map.of());

    /**
     * Короткий код модели, без варианта.
     */
    private final String code;

    /**
     * Уверенность отнесения к модели. Для неизвестного — 0.
     */
    private final double confidence;

    /**
     * Заполнение вида.
     */
    private final Fill fill;

    /**
     * Почему именно так: сработавшие надписи.
     */
    private final List<OcrTypeEvidence> evidence;

    /**
     * Детали, поднятые из текста страниц. В {@link #toString()} не входят.
     */
    private final Map<String, String> details;

    public OcrDocumentType(String code, double confidence, Fill fill,
                           List<OcrTypeEvidence> evidence, Map<String, String> details) {
        this.code = Objects.requireNonNull(code, "Type code is null");
        // Confidence is not range-checked here, unlike in DocumentTemplatePage.
        this.confidence = confidence;
        this.fill = Objects.requireNonNull(fill, "Fill is null");
        this.evidence = List.copyOf(Objects.requireNonNull(evidence, "Evidence is null"));
        // Map.copyOf rejects null keys and values and does not keep insertion order.
        this.details = Map.copyOf(Objects.requireNonNull(details, "Details are null"));
    }

    public boolean isKnown() {
        return !UNKNOWN_CODE.equals(code);
    }

    /**
     * Полный код с вариантом через "_", если вариант назван; иначе сам код.
     */
    public String fullCode() {
        // An undetermined candidate never enters the code. For example, code "F" with NAMED "B"
        // gives "F_B", and UNDETERMINED gives "F".
        return fill.isNamed() ? code + "_" + fill.namedCandidate() : code;
    }

    /**
     * Тот же вид с дополнительной деталью: заполнение, уверенность и оправдания не меняются.
     */
    public OcrDocumentType withDetail(String key, String value) {
        // A LinkedHashMap copy is used because the stored map is immutable. An existing key is
        // overwritten.
        Map<String, String> grown = new LinkedHashMap<>(details);
        grown.put(key, value);
        return new OcrDocumentType(code, confidence, fill, evidence, grown);
    }

    @Override
    public String toString() {
        // The fill is printed only when undetermined, since a named variant already shows in
        // fullCode.
        return fullCode() + String.format(" (%.2f)", confidence)
                + (fill.state() == Fill.State.UNDETERMINED ? " [" + fill + "]" : "")
                + (evidence.isEmpty() ? "" : " " + evidence);
    }

    /**
     * Вариант бланка, если его видно.
     *
     * @param state      что удалось разобрать
     * @param candidate  вариант для {@link State#NAMED}, кандидат — для {@link State#UNDETERMINED}, для {@link State#NOT_APPLICABLE} нет
     * @param confidence уверенность в варианте или кандидате
     */
    public record Fill(State state, String candidate, double confidence) implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * На бланке этого вида вариантов нет.
         */
        public static final Fill NOT_APPLICABLE = new Fill(State.NOT_APPLICABLE, null, 0);

        public Fill {
            Objects.requireNonNull(state, "Fill state is null");
        }

        /**
         * {@link State#NAMED} — вариант; иначе null, а не кандидат.
         */
        public String namedCandidate() {
            // Returns null for UNDETERMINED even when a candidate is set, so fullCode never uses
            // an unconfirmed variant.
            return state == State.NAMED ? candidate : null;
        }

        /**
         * Вариант определён.
         */
        public boolean isNamed() {
            return state == State.NAMED;
        }

        /**
         * У этого вида варианты вообще есть.
         */
        public boolean isApplicable() {
            return state != State.NOT_APPLICABLE;
        }

        /**
         * Вариант назван.
         */
        public static Fill named(String value, double range) {
            // Only a named fill needs a value. The range argument becomes the fill's confidence.
            return new Fill(State.NAMED, Objects.requireNonNull(value, "Fill value is null"), range);
        }

        /**
         * Вариант не определён; кандидат может быть null.
         */
        public static Fill undetermined(String candidate, double range) {
            return new Fill(State.UNDETERMINED, candidate, range);
        }

        @Override
        public String toString() {
            return switch (state) {
                case NAMED -> candidate + String.format(" (%.2f)", confidence);
                case UNDETERMINED -> "fill undetermined"
                        + (candidate == null ? "" : String.format(", %s led at %.2f", candidate, confidence));
                case NOT_APPLICABLE -> "no fill";
            };
        }

        /**
         * Что удалось разобрать о варианте.
         */
        public enum State {

            /**
             * Вариантов нет.
             */
            NOT_APPLICABLE,

            /**
             * Вариант не определён.
             */
            UNDETERMINED,

            /**
             * Вариант определён; только в этом состоянии {@link #candidate} — вариант.
             */
            NAMED,
        }
    }
}
