package ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

/**
 * The template trace rendered as summary rows: template name with its
 * claimed pages and per-page confidence, the unrecognised pages, and any
 * required region that didn't produce text. Pure data → text.
 */
@UtilityClass
public class TemplateSummary {

    public final String TEMPLATES_LABEL = "Szablony";

    /** Note that the rows reflect the state at the time the file was processed. */
    public final String STATE_NOTE = "Stan z chwili przetworzenia tego pliku.";

    /** One summary row: title, detail and the page it points to, if any. */
    public record SummaryRow(String title, String detail, OptionalInt page) {

        public SummaryRow(String title, String detail) {
            this(title, detail, OptionalInt.empty());
        }
    }

    /**
     * Template claims first (claim order), then one "Nierozpoznane" row
     * — "cały plik" when the whole file is unrecognised — then required
     * regions that produced no data, in trace order.
     */
    public List<SummaryRow> build(TemplateTrace trace) {
        List<SummaryRow> rows = new ArrayList<>();

        // Each claim list is read at index 0 for its name, so every list is assumed non-empty;
        // rows follow the map's iteration order.
        trace.claimedByTemplate().values().forEach(claimed -> rows.add(
            new SummaryRow(
                claimed.get(0).templateName(),
                "s. " + claimed.stream()
                    .map(TemplateSummary::formatPage)
                    .collect(Collectors.joining(", "))
            )
        ));

        // A whole-file trace wins over the page list, so a single "cały plik" row replaces the
        // ranges.
        if (trace.wholeFile()) {
            rows.add(new SummaryRow("Nierozpoznane", "cały plik"));
        } else if (!trace.unrecognised().isEmpty()) {
            rows.add(new SummaryRow("Nierozpoznane", "s. " + PageRanges.format(trace.unrecognised())));
        }

        // Missing-region rows carry their page so the row can point to it; the other rows carry no
        // page.
        trace.missing().forEach(field -> rows.add(
            new SummaryRow("Brak regionu", formatMissing(field), OptionalInt.of(field.page()))
        ));

        return rows;
    }

    /** A claimed page as "3 (0,97)"; an em dash when there is no confidence. */
    private String formatPage(TemplateTrace.ClaimedPage page) {
        return TemplateTrace.shown(page.page()) + " (" + formatConfidence(page) + ")";
    }

    private String formatConfidence(TemplateTrace.ClaimedPage page) {
        BigDecimal confidence = page.shownConfidence();
        // The decimal point becomes a comma for Polish display: 0.97 shows as "0,97".
        // toPlainString avoids exponent notation.
        return confidence == null ? "—" : confidence.toPlainString().replace('.', ',');
    }

    private String formatMissing(TemplateTrace.MissingField field) {
        return field.templateName() + ", s. " + TemplateTrace.shown(field.page()) + " — " + field.fieldName();
    }
}
