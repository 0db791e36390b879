package com.torlavio.filescanner.ocr;

import java.io.Serializable;
import java.util.List;

/**
 * Поле шаблона, подлежащее закрашиванию: где искать значение относительно фразы-метки.
 * <p>
 * {@code lines} — сколько строк захватывается дополнительно; 0 не выводится в {@link #toString()}.
 */
public record OcrRedactionField(String template, String field, Placement placement, int lines, List<String> phrase) implements Serializable {
    private static final long serialVersionUID = 1L;

    public OcrRedactionField {
        // Immutable copy; a null phrase or a null word throws.
        phrase = List.copyOf(phrase);
    }

    @Override
    public String toString() {
        // Example output: "name[RIGHT+1 'Full name']".
        return field + "[" + placement + (lines == 0 ? "" : "+" + lines) + " '" + String.join(" ", phrase) + "']";
    }

    public enum Placement {
        /**
         * Значение справа от метки.
         */
        RIGHT,
        /**
         * Метка над значением.
         */
        ABOVE
    }
}
