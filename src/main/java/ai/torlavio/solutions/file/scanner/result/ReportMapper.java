/*
 * Turns a FileScanResult into a Report. Values come from the result's sensitive data search, and
 * dates are rendered as UTC strings. Hits are tallied per type, and every list is sorted before
 * the report is returned.
 */
package ai.torlavio.solutions.file.scanner.result;

import ai.torlavio.solutions.commons.mapper.data.Counters;
import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.Report;
import ai.torlavio.solutions.commons.mapper.data.Text;
import ai.torlavio.solutions.commons.report.RiskLevel;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ReportMapper {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public Report toReport(FileScanResult result) {
        Report report = new Report();
        report.setScore(result.getSensitiveDataSearch().maxParagraphScore());
        report.setRisk(RiskLevel.fromValue(result.getSensitiveDataSearch().getResultClass()));
        // The scan date is read from the clock at mapping time, so mapping the same result twice
        // gives different scan dates.
        report.setScanDate(formatDate(ZonedDateTime.now()));
        report.setCreationDate(formatDate(result.getDateOfCreation()));
        report.setModificationDate(formatDate(result.getDateOfModification()));
        report.setStatus(result.getStatus().name());
        report.setStructure(result.getSensitiveDataSearch().getDocumentStructure());
        report.setCounters(countByType(result.getSensitiveDataSearch().getHits()));
        report.getTextList().addAll(result.getSensitiveDataSearch().getTexts());
        report.getHitList().addAll(result.getSensitiveDataSearch().getHits());
        // The structure list is always replaced with an empty set, whatever structure was set
        // above.
        report.setStructureList(new HashSet<>());

        // groupingBy collects into a map with no defined order, so the counters are sorted by type
        // and then by count. Texts and hits are ordered by page index, then by word index within
        // the page.
        report.getCounters().sort(Comparator.comparing(Counters::getType).thenComparing(Counters::getCount));
        report.getTextList().sort(Comparator.comparing(Text::getPageIdx).thenComparing(Text::getWordIdx));
        report.getHitList().sort(Comparator.comparing(Hit::getPageIdx).thenComparing(Hit::getWordIdx));
        return report;
    }

    /**
     * Groups hits by type and counts each group. For example, hits of types A, A and B give
     * counters (A, 2) and (B, 1). An empty set gives an empty list, and each Long count is
     * narrowed to an int.
     */
    public static List<Counters> countByType(Set<Hit> list) {
        return list.stream().collect(Collectors.groupingBy(Hit::getType, Collectors.counting())).entrySet().stream()
                .map(entry -> new Counters(entry.getKey(), entry.getValue().intValue())).collect(Collectors.toList());
    }

    /**
     * A null date becomes an empty string. Any other date is shifted to the same instant in UTC
     * and printed with milliseconds, where the XXX offset renders as Z.
     */
    private String formatDate(ZonedDateTime zonedDateTime) {
        if (zonedDateTime != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_PATTERN);
            return zonedDateTime.withZoneSameInstant(ZoneOffset.UTC).format(formatter);
        } else {
            return "";
        }
    }
}
