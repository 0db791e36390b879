package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.MetadataOutcome;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetMismatch;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.StoredMetadataChoice;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Appends project events to the project file {@code logs/batch.log}.
 * 
 * <p>One line per event, fields separated by {@code " | "}.
 */
@Slf4j
public class BatchLogger {

    private static final String LOGS_FOLDER = "logs";

    private static final String BATCH_LOG_NAME = "batch.log";

    // Characters percent-encoded in template and model codes
    private static final String ESCAPED_CHARS = "%,:@=|";

    private static final String EMPTY_MARK = "-";

    private static final String TEMPLATE_AREAS_KEY = "TEMPLATE_AREAS";

    /** Event kinds written to batch.log. Use {@link #label()} for the event field */
    public enum Event {
        FILE,
        PROJECT_CREATED,
        PROJECT_RENAMED,
        UNTOUCHED_PAGES_RISK,
        CLEANED,
        IMPORTED,
        DELETED,
        MISSING,
        REJECTED_FORMAT,
        UNREADABLE,
        AIM_FAILED,
        HISTORY_EVICTED,
        HISTORY_REMOVED,
        SHEET_APPLIED,
        SHEET_REMOVED,
        REVIEW_EXPORT,
        REVERTED,
        CONFIG_APPROVED,
        RUN_SUMMARY,
        TEMPLATES_WAITING,
        TEMPLATES_RESUMED,
        PROJECT_SKIPPED,
        MASK_SHEET_WAITING,
        MASK_SHEET_RESUMED,
        OPENED,
        REVIEW_SAVED,
        FILE_RENAMED,
        RETURNED_TO_QUEUE,
        FILE_REPLACED,
        REVIEW_UNREADABLE;

        /** The name written after {@code event=}, the lowercase form of the enum. */
        public String label() {
            // Renaming a constant changes its label and so stops lastEvent from finding older
            // lines written under the old name.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Record one file result for a project: result, number of hits and time.
     *
     * @param entity project; never {@code null}
     * @param fileName file name
     * @param result result tag
     * @param aimTags number of hits in the file
     * @param millis time in milliseconds
     */
    public void logFileResult(
            ProjectEntity entity,
            String fileName,
            String result,
            int aimTags,
            long millis) {
        logFileResultDetailed(
                entity,
                fileName,
                result,
                aimTags,
                millis,
                null,
                null,
                false,
                false,
                null,
                Optional.empty());
    }

    /**
     * Record one file result with optional mask-sheet, template, version and metadata details.
     */
    public void logFileResultDetailed(
            ProjectEntity entity,
            String fileName,
            String result,
            int aimTags,
            long millis,
            MaskSheetSummary sheetSummary,
            TemplateTrace templateTrace,
            boolean configSourceChanged,
            boolean sheetSourceChanged,
            ScanVersions versions,
            Optional<MetadataOutcome> infoOutcome) {
        // Result is written as given, unlike file name, so a result tag must not contain " | " or
        // a line break.
        String fields = String.join(" | ",
                "file=" + escapeField(fileName),
                "result=" + result,
                "hits=" + aimTags,
                "time=" + millis + "ms");
        String line = eventPrefix(entity, Event.FILE)
                + " | " + fields
                + sheetDetails(sheetSummary)
                + templateDetails(entity, templateTrace)
                + (configSourceChanged ? " | config_changed_outside=true" : "")
                + (sheetSourceChanged ? " | sheet_changed_outside=true" : "")
                + versionDetails(versions)
                + metadataFields(infoOutcome).stream()
                        .map(field -> " | " + field)
                        .collect(Collectors.joining())
                + System.lineSeparator();
        appendLine(entity, fileName, line);
    }

    /**
     * Record the export of a reviewed file.
     */
    public void logReviewExport(ProjectEntity entity, String fileName, ExportResult export) {
        // Template areas are reported when templates are enabled in the config or the export
        // actually has template areas.
        boolean templates = entity.config().documentTemplates().enabled()
                || export.hasTemplateAreas();
        List<String> fields = new ArrayList<>(List.of(
                "file=" + fileName,
                "output=" + export.reviewName(),
                "masked=" + describeMasked(export, templates),
                "rejected=" + export.rejectedCount()));
        // Template fields whose regions were removed, as template:field@page
        if (!export.removedRegions().isEmpty()) {
            fields.add("templates_removed=" + export.removedRegions().stream()
                    .map(region -> templateFieldRef(region.field(), region.page()))
                    .collect(Collectors.joining(",")));
        }
        fields.addAll(metadataFields(export.metadataOutcome()));
        logEvent(entity, Event.REVIEW_EXPORT, fields.toArray(String[]::new));
    }

    /**
     * The metadata fields of a log line - the metadata choice and the number of removed comments.
     * Nothing when there is no outcome.
     */
    private static List<String> metadataFields(Optional<MetadataOutcome> outcome) {
        return outcome.<List<String>>map(o -> List.of(
                        "metadata=" + StoredMetadataChoice.wordOf(o.option()).toLowerCase(Locale.ROOT),
                        "comments_removed=" + o.commentsRemoved()))
                .orElse(List.of());
    }

    /**
     * Record that a project file has been opened for review.
     */
    public void logOpenedForReview(ProjectEntity entity, String reviewName) {
        logEvent(entity, Event.OPENED, "file=" + reviewName, "mode=review");
    }

    /**
     * Record that a file has been opened read-only.
     *
     * @param entity project; never {@code null}
     * @param reviewName name of the opened file
     * @param originName output name
     */
    public void logOpenedReadOnly(ProjectEntity entity, String reviewName, String originName) {
        logEvent(entity, Event.OPENED, "file=" + reviewName,
                "output=" + originName, "mode=read_only");
    }

    /**
     * Record a file rename. If the name does not change, nothing is written.
     */
    public void logFileRenamed(ProjectEntity entity, String oldName, String newName) {
        // A no-op rename writes nothing, so only real name changes show up in the log.
        if (oldName.equals(newName)) {
            return;
        }
        logEvent(entity, Event.FILE_RENAMED,
                "file=" + oldName,
                "as=" + newName);
    }

    /**
     * The reason a file is logged as replaced.
     */
   public enum Replacement {
        STAMP_CHANGED,
        RECORD_OF_GONE_FILE;

        String label() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Record a replaced file together with the reason.
     */
    public void logFileReplaced(ProjectEntity entity, String fileName, Replacement reason) {
        logEvent(entity, Event.FILE_REPLACED, "file=" + fileName, "reason=" + reason.label());
    }

    /**
     * A callback that records a file as replaced because its stamp changed.
     */
    public Consumer<String> fileReplacedCallback(ProjectEntity entity) {
        return fileName -> logFileReplaced(entity, fileName, Replacement.STAMP_CHANGED);
    }

    /**
     * Record that a reviewed file has been saved.
     */
    public void logReviewSaved(ProjectEntity entity, String reviewName) {
        logEvent(entity, Event.REVIEW_SAVED, "file=" + reviewName);
    }

    /**
     * Insertion order of maskedCounts is kept; for example {EMAIL=2} with templates gives
     * "EMAIL:2,TEMPLATE_AREAS:3", and an empty map without templates gives "none".
     */
    private static String describeMasked(ExportResult export, boolean templates) {
        Map<String, Integer> masked = new LinkedHashMap<>(export.maskedCounts());
        if (templates) {
            masked.put(TEMPLATE_AREAS_KEY, export.templateAreaCount());
        }
        return masked.isEmpty() ? "none" : masked.entrySet().stream()
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(","));
    }

    /**
     * Record one project event in {@code logs/batch.log}.
     *
     * @param entity project; never {@code null}
     * @param event event kind - its label is written after {@code event=}
     * @param fields additional fields, escaped before writing
     */
    public void logEvent(ProjectEntity entity, Event event, String... fields) {
        String line = eventPrefix(entity, event)
                + (fields.length == 0 ? "" : " | " + joinFields(fields))
                + System.lineSeparator();
        // The event label, not a file name, is passed here only for the failure message.
        appendLine(entity, event.label(), line);
    }

    /**
     * The last of {@code events} recorded in the project's batch.log, or empty when there is none
     * or the log cannot be read.
     */
   public Optional<Event> lastEvent(ProjectEntity entity, Set<Event> events) {
        Path logPath = batchLogPath(entity);
        if (!Files.exists(logPath)) {
            return Optional.empty();
        }

        Map<String, Event> byFieldName = events.stream()
                .collect(Collectors.toMap(event -> "event=" + event.label(), event -> event));
        Optional<Event> last = Optional.empty();
        try (Stream<String> stream = Files.lines(logPath, StandardCharsets.UTF_8)) {
            // The file is read to the end and the last matching line wins, so the result is the
            // most recent of the requested events.
            for (String line : (Iterable<String>) stream::iterator) {
                // A line is split on the same " | " separator used to write it, and only whole
                // fields equal to "event=<label>" count, so a file name containing that text
                // cannot match.
                Event found = Arrays.stream(line.split(" \\| "))
                        .map(byFieldName::get)
                        .filter(Objects::nonNull)
                        .reduce((first, second) -> second)
                        .orElse(null);
                if (found != null) {
                    last = Optional.of(found);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            log.warn("Could not read batch.log of project {} for its last {}.",
                    entity.id(), events, e);
            return Optional.empty();
        }
        return last;
    }

    /** Escaped fields joined by {@code " | "}. */
    private static String joinFields(String... fields) {
        return Arrays.stream(fields)
                .map(BatchLogger::escapeField).collect(Collectors.joining(" | "));
    }

    /**
     * Replaces {@code |} with {@code /} and line breaks with spaces so a value cannot break the
     * line; {@code null} becomes an empty string.
     */
    private static String escapeField(String value) {
        if (value == null) {
            return "";
        }
        // A CRLF becomes two spaces; other separators like ':' or ',' are left, which is why codes
        // use encodeField instead.
        return value.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
    }

    /** The beginning of a line - a common shape for all events. */
    private static String eventPrefix(
            ProjectEntity entity,
            Event event) {
        return String.join(" | ",
                LocalDateTime.now(ZoneId.systemDefault()).toString(),
                "project=" + escapeField(entity.name()),
                "event=" + event.label());
    }

    /**
     * Appends one line to the log - synchronized so lines written from several threads do not
     * interleave.
     */
    private static synchronized void appendLine(
            ProjectEntity entity,
            String eventName,
            String line) {
        try {
            Path logPath = batchLogPath(entity);
            // Creates logs/ on first use; CREATE with APPEND then makes batch.log if absent and
            // always adds to its end.
            Files.createDirectories(logPath.getParent());
            Files.writeString(logPath, line,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            log.warn("Failed to append a batch.log entry for {} in project {}.",
                    eventName, entity.id(), e);
        }
    }

    /** Mask-sheet log fields, or nothing when there is no summary. */
    private static String sheetDetails(MaskSheetSummary sheet) {
        if (sheet == null) {
            return "";
        }
        return " | sheet=" + (sheet.sheetName() == null ? EMPTY_MARK : escapeField(sheet.sheetName()))
                + " | sheet_empty=" + sheet.emptyRectangles()
                + " | sheet_pages=" + sheet.pagesCovered()
                + (sheet.mismatches().isEmpty() ? ""
                        : " | sheet_mismatch=" + MaskSheetMismatch.names(sheet.mismatches()))
                + (sheet.rectanglesOffFile() == 0 ? ""
                        : " | sheet_off_file=" + sheet.rectanglesOffFile())
                + (sheet.cuts().isEmpty() ? "" : " | sheet_cut=" + sheet.cuts().stream()
                        .map(cut -> escapeField(cut.rectId()) + (cut.dropped() ? "!" : "")
                                + "x" + cut.pages().size())
                        .collect(Collectors.joining(",")));
    }

    /**
     * Template log fields: the per-file outcome of template recognition
     */
    private static String templateDetails(
            ProjectEntity entity,
            TemplateTrace trace) {
        if (trace == null) {
            // A missing trace is reported as not_applied only while templates are enabled,
            // otherwise no template field is written.
            return entity.config().documentTemplates().enabled() ? " | templates=not_applied" : "";
        }
        String classified = " | templates=" + traceDetails(trace);
        String missing = (trace.missing().isEmpty() ? ""
                : " | templates_missing=" + trace.missing().stream()
                .map(field -> templateFieldRef(new TemplateField(field.templateCode(),
                        field.fieldCode()), field.page()))
                .collect(Collectors.joining(",")));
        return classified + missing;
    }

    /** Version stamps, or nothing when there are none. */
    private static String versionDetails(ScanVersions versions) {
        if (versions == null) {
            return "";
        }

        record KeyValue(String key, String value) {
        }

        String base = Stream.of(
                        new KeyValue("app", versions.app()),
                        new KeyValue("engine", versions.engine()),
                        new KeyValue("dictionary", versions.dictionary()),
                        new KeyValue("dictionary_serial", versions.dictionarySerial()))
                .filter(field -> field.value() != null)
                .map(field -> " | " + field.key() + "=" + escapeField(field.value()))
                .collect(Collectors.joining());
        return versions.templateModels().isEmpty() ? base : base + " | template_models="
                + versions.templateModels().stream()
                        .map(model -> encodeField(model.code()) + ":" + encodeField(model.version()))
                        .collect(Collectors.joining(","));
    }

   /**
     * A {@code template:field@page} reference with encoded codes and the page as shown by
     * {@link TemplateTrace#shown}.
     */
    private static String templateFieldRef(TemplateField field, int page) {
        return encodeField(field.templateCode()) + ":" + encodeField(field.fieldCode())
                + "@" + TemplateTrace.shown(page);
    }

    /**
     * {@code -:file} for a whole-file trace; otherwise {@code template:pages,} per template
     * followed by {@code -:} and the number of unrecognised entries.
     */
    private static String traceDetails(TemplateTrace trace) {
        // A whole-file trace ignores the per-template counts.
        if (trace.wholeFile()) {
            return "-:file";
        }

        // Every template entry ends with a comma before the unrecognised count, for example
        // "inv:2,-:1".
        return trace.pagesPerTemplate().entrySet().stream()
                .map(e -> encodeField(e.getKey()) + ":" + e.getValue() + ",")
                .collect(Collectors.joining())
                + "-:" + trace.unrecognised().size();
    }

    /**
     * Percent-encodes separator characters and whitespace in a code; a lone {@code -} is encoded
     * so it is not read as the empty mark.
     */
    private static String encodeField(String value) {
        // Only an exact "-" is encoded; a "-" inside a longer code stays as is.
        if (EMPTY_MARK.equals(value)) {
            return "%2D";
        }
        StringBuilder encoded = new StringBuilder();
        // String.valueOf turns null into the text "null", which is written unencoded.
        for (char c : String.valueOf(value).toCharArray()) {
            if (ESCAPED_CHARS.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                // Each listed separator or whitespace becomes % with two uppercase hex digits, for
                // example ':' becomes %3A and a space %20.
                encoded.append('%').append(String.format(Locale.ROOT, "%02X", (int) c));
            } else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /**
     * The path of the project's {@code logs/batch.log}.
     */
    public static Path batchLogPath(ProjectEntity entity) {
        return entity.appDataPath().resolve(LOGS_FOLDER).resolve(BATCH_LOG_NAME);
    }
}
