/*
 * Builds the JavaFX side drawer for one file row of a project: build puts together the meta rows,
 * a body that depends on the job's state, one pinned action button and an overflow menu, and hands
 * them all to DrawerLayout. DONE rows get the outcome section plus the sheet and templates
 * sections. ERROR rows get only the failure reason. Every other state gets the wait note, the
 * detected-PII counts and the same sheet and templates sections. Figures come from the
 * ProjectFileRecord trace, not from current settings. The review, aim, open, delete and retry
 * actions each run onClose first and then pass the job or record to the matching Actions callback.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchJobEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.GroupTransform;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ScanVersions;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerLayout;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerOverflowMenu;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.DrawerRow;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.MenuShortcut;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalButtons;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.MaskSheetWords;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileActions;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileNameCheck;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ProgressInfo;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.ReorderDecision;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.RetryOption;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.RetryTarget;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.RowTarget;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary.TemplateSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

/**
 * Builders for the file-details drawer: the body sections of a row (meta, PII counts,
 * outcome, error, sheet, templates), the "why it waits" note and the build of the
 * whole drawer. The drawer actions come in as one gateway to the controller.
 */
@Slf4j
final class FileDetailContent {
    /**
     * Seven callbacks into the controller. decideMove and move take the record id, which is null
     * when the drawer has no record, so they must cope with a null id.
     */
    record Actions(
            Consumer<BatchJobEntity> review,
            Consumer<ProjectFileRecord> open,
            Consumer<BatchJobEntity> aim,
            Consumer<BatchJobEntity> delete,
            Consumer<BatchJobEntity> retry,
            Function<String, ReorderDecision> decideMove,
            BiConsumer<String, ListMove> move) {
    }

    /**
     * Display strings formatted by the caller and shown unchanged. errorReason may be null; the
     * error section then shows a fixed note instead.
     */
    record Texts(String size, String scanned, String edited, String errorReason) {
    }

    /**
     * Types ranked "high" by severityClass. A type in neither this set nor MED_SEVERITY is ranked
     * "low" and sorts last.
     */
    private static final Set<PiType> HIGH_SEVERITY = EnumSet.of(
            PiType.NATIONAL_ID, PiType.TAX_ID, PiType.DOCUMENT_ID, PiType.DOCUMENT_NUMBER,
            PiType.PASSPORT, PiType.DRIVING_LICENSE, PiType.PAYMENT_CARD, PiType.IBAN,
            PiType.NRB, PiType.MORTGAGE_REGISTER, PiType.VIN, PiType.REGON, PiType.KRS,
            PiType.LICENSE_PLATE);

    private static final Set<PiType> MED_SEVERITY = EnumSet.of(
            PiType.FULL_NAME, PiType.FIRST_NAME, PiType.LAST_NAME, PiType.PARENT_NAME,
            PiType.EMAIL, PiType.EMAIL_WITH_FULL_NAME, PiType.PHONE_NUMBER,
            PiType.BIRTH_DATE, PiType.ADDRESS, PiType.IP,
            PiType.PUBLIC_EMAIL, PiType.PUBLIC_TAX_ID, PiType.PUBLIC_PHONE_NUMBER);

    /** The words that say why a row waits. */
    private static final String CHANGES_TO_CONFIRM = "Plik ma poprawki, których nikt nie potwierdził, więc nie zostanie "
            + "zapisany bez weryfikacji. Przed otwarciem program zapyta, czy je zaakceptować.";

    /**
     * Shown only when the record waits on a guessed encoding and not on unconfirmed changes,
     * because whyItWaits checks the changes first.
     */
    private static final String ENCODING_GUESSED = "Program odgadł kodowanie tego pliku, więc nie zostanie zapisany "
            + "bez weryfikacji. Po otwarciu sprawdź, czy polskie litery wyglądają poprawnie.";

    /**
     * One row of the PII list. severity is the class word from severityClass, and it is reused
     * both for sorting and for building style class names.
     */
    private record PiiEntry(PiType type, String label, String severity, long count) {
    }

    private final Actions actions;
    /**
     * Run before every action callback, so the drawer is closed before the action's effects
     * appear.
     */
    private final Runnable onClose;
    /** Looks up the sheet a file's trace names; empty when it is neither the project's nor in the catalogue. */
    private final Function<MaskSheetSummary, java.util.Optional<MaskSheet>> sheetOfTrace;

    /**
     * Keeps the three collaborators. Nothing else is stored, so one instance can build drawers for
     * any number of rows.
     */
    FileDetailContent(Actions actions, Runnable onClose,
                      Function<MaskSheetSummary, Optional<MaskSheet>> sheetOfTrace) {
        this.actions = actions;
        this.onClose = onClose;
        this.sheetOfTrace = sheetOfTrace;
    }

    /** The side sheet for one row: header, body sections and the row's one action. */
    VBox build(BatchJobEntity job, ProjectFileRecord record, Texts texts,
               FileActions decisions, ProgressInfo status) {
        // Spacing is 18. The meta block is the first child, so it stays at the top whatever the
        // state.
        VBox content = new VBox(18, drawerMeta(record, texts));
        // Built before the body and from FileActions alone, so the pinned button never depends on
        // which body sections appear.
        HBox pinned = pinnedAction(job, record, decisions);

        /* Which settings prepared the file and what was printed over it - shown from the
           record, not from what is configured now. */
        List<VBox> sections = Stream.of(drawerSheetSection(record), drawerTemplatesSection(record))
                .filter(Objects::nonNull)
                .toList();
        // DONE rows show what was saved rather than what was detected, so the PII section is left
        // out here.
        if (job.getState() == BatchState.DONE) {
            content.getChildren().add(drawerOutcomeSection(record));
            content.getChildren().addAll(sections);
        } else if (job.getState() == BatchState.ERROR) {
            // Only the reason is shown. The sheet and templates sections built above are not added
            // for ERROR rows.
            content.getChildren().add(drawerErrorSection(texts.errorReason()));
        } else {
            // Any other state, such as AWAITING_REVIEW, is treated as still waiting. The wait
            // note, when there is one, sits above the counts.
            whyItWaitsLine(record).ifPresent(content.getChildren()::add);
            content.getChildren().add(drawerPiiSection(job.getState(), record));
            content.getChildren().addAll(sections);
        }

        // The file name is the title, the status pill sits beside it, and the overflow menu is
        // built from the same decisions as the pinned button.
        return DrawerLayout.of(job.getFileName(), BatchStatusBadge.pill(status),
                overflowButton(job, record, decisions), onClose, content, pinned);
    }

    /** The drawer meta rows: pages and size, scan and last edit, application version of the scanning. */
    private static VBox drawerMeta(ProjectFileRecord record, Texts texts) {
        // A null record or a record with no page count both show the dash placeholder; a count of
        // 0 shows as "0".
        String pages = (record != null && record.pageCount() != null)
                ? String.valueOf(record.pageCount())
                : "—";
        HBox pageRow = new HBox(
                metaItem("Strony", pages),
                metaItem("Rozmiar", texts.size()));
        HBox scanRow = new HBox(
                metaItem("Zeskanowano", texts.scanned()),
                metaItem("Ostatnia edycja", texts.edited()));
        HBox versionRow = new HBox(
                metaItem("Wersja aplikacji", appScannedWith(record)));

        VBox meta = new VBox(14, pageRow, scanRow, versionRow);
        meta.getStyleClass().add("drawer-meta");
        return meta;
    }

    /**
     * Returns the dash when the record, its scan versions or the app version is null.
     */
    private static String appScannedWith(ProjectFileRecord record) {
        ScanVersions versions = record == null ? null : record.scannedWith();
        return (versions != null && versions.app() != null) ? versions.app() : "—";
    }

    private static VBox metaItem(String label, String value) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("drawer-meta-label");
        Label valueNode = new Label(value);
        valueNode.getStyleClass().add("drawer-meta-value");
        VBox item = new VBox(2, labelNode, valueNode);
        item.getStyleClass().add("drawer-meta-item");
        // Lets each item in a row take an equal share of the row's width.
        HBox.setHgrow(item, Priority.ALWAYS);
        return item;
    }

    /**
     * A row that waits is not an output yet - the note above the aggregates says where
     * it stands, in words.
     */
    private static Optional<Label> whyItWaitsLine(ProjectFileRecord record) {
        return whyItWaits(record).map(text -> {
            Label line = new Label(text);
            line.setWrapText(true); /* keep the drawer's width */
            return line;
        });
    }

    /** The reason wording, empty for rows that do not wait on anything. */
    private static Optional<String> whyItWaits(ProjectFileRecord record) {
        // A null record never waits, so no note is shown.
        if (record == null) {
            return Optional.empty();
        }
        // Unconfirmed changes win over a guessed encoding when both hold, so only one reason is
        // ever shown.
        if (record.waitsWithChangesToConfirm()) {
            return Optional.of(CHANGES_TO_CONFIRM);
        }
        if (record.waitsOnAGuessedEncoding()) {
            return Optional.of(ENCODING_GUESSED);
        }
        return Optional.empty();
    }

    /** PII section: the detected counts per type, or a note when there are none or no scan data. */
    private static VBox drawerPiiSection(BatchState state, ProjectFileRecord record) {
        Label title = new Label("Wykryte dane osobowe");
        title.getStyleClass().add("drawer-section-title");
        VBox section = new VBox(10, title);
        section.getStyleClass().add("drawer-pii");

        // A null map means no scan data, which differs from an empty map. An empty map falls
        // through to the "none detected" note below.
        Map<String, Integer> counts = record == null ? null : record.piiCounts();
        if (counts == null) {
            // The wording depends on the state. AWAITING_REVIEW without counts means the file
            // predates this data; other states have not been scanned yet.
            section.getChildren().add(drawerNote(
                    state == BatchState.AWAITING_REVIEW
                            ? "Dane skanu tego pliku nie są dostępne (plik sprzed tej wersji)."
                            : "Podgląd wykrytych danych jest dostępny dla plików po skanowaniu."));
            return section;
        }
        // Can come back empty even when the map is not, because zero, null, WORD and unknown
        // entries are all dropped.
        List<PiiEntry> entries = aggregateFromCounts(counts);
        if (entries.isEmpty()) {
            section.getChildren().add(drawerNote("Nie wykryto danych osobowych."));
            return section;
        }
        VBox list = new VBox();
        list.getStyleClass().add("drawer-pii-list");
        entries.forEach(entry -> list.getChildren().add(piiRow(entry)));
        section.getChildren().add(list);
        return section;
    }

    /**
     * The processed-file section: the source and saved names, the masked counts and the
     * per-file notices, under a header saying the file was done.
     */
    private static VBox drawerOutcomeSection(ProjectFileRecord record) {
        VBox section = new VBox(12);
        section.getStyleClass().add("drawer-pii");

        Label done = new Label("Zanonimizowano i zapisano.");
        done.getStyleClass().add("drawer-outcome-done");
        done.setWrapText(true);
        section.getChildren().add(done);

        // With no record, only the "done" header is shown.
        if (record == null) {
            return section;
        }
        if (record.inputName() != null) {
            section.getChildren().add(DrawerRow.stacked("Nazwa pierwotna", record.inputName()));
        }
        if (record.outputName() != null) {
            section.getChildren().add(DrawerRow.stacked("Zapisano jako", record.outputName()));
        }
        // Each count line appears only when above zero, so a file with nothing masked shows just
        // the names and notices.
        if (record.maskedPiiCount() > 0) {
            section.getChildren().add(outcomeLine("Zamaskowane dane osobowe", record.maskedPiiCount()));
        }
        if (record.manualAreaCount() > 0) {
            section.getChildren().add(outcomeLine("Ręcznie zaznaczone obszary", record.manualAreaCount()));
        }
        if (record.maskSheetAreaCount() > 0) {
            section.getChildren().add(outcomeLine("Zamaskowane z nakładki", record.maskSheetAreaCount()));
        }
        if (record.templateAreaCount() > 0) {
            section.getChildren().add(outcomeLine("Zamaskowane z szablonów", record.templateAreaCount()));
        }
        // One wrapped label per notice sentence, appended after the counts.
        SaveWarnings.projectFileNotices(record).forEach(sentence -> {
            Label text = new Label(sentence);
            text.setWrapText(true); /* one sentence per label */
            section.getChildren().add(text);
        });
        return section;
    }

    /** Which sheet covered the file - its name, ID, mode and aim. */
    private VBox drawerSheetSection(ProjectFileRecord record) {
        // Returning null is how this section is skipped; build filters nulls out.
        if (record == null || record.sheet() == null) {
            return null; /*no section when no sheet covered the file*/
        }
        MaskSheetSummary summary = record.sheet();
        VBox section = titledSection("Nakładka");
        section.getChildren().add(DrawerRow.stacked("Nazwa",
                summary.sheetName() == null ? "—" : summary.sheetName()));
        if (summary.sheetId() != null) {
            section.getChildren().add(DrawerRow.stacked("Identyfikator", summary.sheetId()));
        }
        if (summary.mode() != null) {
            section.getChildren().add(DrawerRow.beside("Tryb", summary.mode().displayName()));
        }
        section.getChildren().add(DrawerRow.beside("Nałożona", summary.appliedBy().displayName()));
        // Looked up by the summary from the trace. An empty result is still passed to
        // MaskSheetWords.aim below.
        java.util.Optional<MaskSheet> sheet = sheetOfTrace.apply(summary);
        GroupTransform transform = summary.fit().group();
        // Logs only when no sheet was found, the group is turned or scaled (angle not 0 or scale
        // not 1), and it is also shifted. For example, angle 5.0 with dx 3.0 logs, while angle 5.0
        // with dx and dy both 0.0 does not.
        if (sheet.isEmpty()
                && (transform.angleDeg() != 0.0 || transform.scale() != 1.0)
                && (transform.dx() != 0.0 || transform.dy() != 0.0)) {
            log.info("Sheet {} that covered {} is neither the project's nor in the catalogue; "
                    + "a turned or scaled aim is shown with no number for its shift.",
                    summary.sheetId(), record.inputName());
        }
        String aim = MaskSheetWords.aim(summary.fit(), sheet);
        // An empty aim string adds no row.
        if (!aim.isEmpty()) {
            section.getChildren().add(DrawerRow.stacked("Kadr", aim));
        }
        return section;
    }

    /**
     * The templates as they were when this file was processed, never the project's
     * current ones. No section for rows without a template trace.
     */
    private static VBox drawerTemplatesSection(ProjectFileRecord record) {
        // Null tells build to skip the section.
        if (record == null || record.templateTrace() == null) {
            return null;
        }
        VBox section = titledSection("Szablony");
        section.getChildren().add(drawerNote("Stan z chwili przetworzenia tego pliku."));
        // Each line from TemplateSummary becomes one stacked title/detail row, in the order it
        // returns them.
        TemplateSummary.build(record.templateTrace()).forEach(line ->
                section.getChildren().add(DrawerRow.stacked(line.title(), line.detail())));
        return section;
    }

    /** A drawer section opened by its heading. */
    private static VBox titledSection(String title) {
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("drawer-section-title");
        VBox section = new VBox(12, titleLabel);
        section.getStyleClass().add("drawer-pii");
        return section;
    }

    private static HBox outcomeLine(String label, int count) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("pii-label");
        // The growing spacer pushes the count to the right edge of the row.
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        Label countNode = new Label(String.valueOf(count));
        /* Not a PII count, so it gets its own style class. */
        countNode.getStyleClass().addAll("pii-count", "pii-count-outcome");
        HBox row = new HBox(10, labelNode, grow, countNode);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("pii-row");
        return row;
    }

    /** Error state: reason taken from the processing failure. */
    private static VBox drawerErrorSection(String reason) {
        VBox section = new VBox(10);
        section.getStyleClass().add("drawer-pii");

        Label heading = new Label("Błąd przetwarzania");
        heading.getStyleClass().add("drawer-error-heading");
        section.getChildren().add(heading);

        // A null reason gets a fixed note. An empty string is shown as an empty label.
        if (reason == null) {
            section.getChildren().add(drawerNote("Powód błędu nie jest dostępny."));
        } else {
            Label reasonLabel = new Label(reason);
            reasonLabel.getStyleClass().add("pii-label");
            reasonLabel.setWrapText(true);
            section.getChildren().add(reasonLabel);
        }
        return section;
    }

    private static Label drawerNote(String text) {
        Label note = new Label(text);
        note.getStyleClass().add("drawer-note");
        note.setWrapText(true);
        return note;
    }

    /**
     * Maps a record's per-PiType discovered counts onto the summary entries, most severe
     * first. The WORD type is left out; unrecognised names are left out too and logged.
     */
    private static List<PiiEntry> aggregateFromCounts(Map<String, Integer> counts) {
        // Counts are iterated in the map's own order. The sort below fixes the final order, and
        // List.sort is stable, so rows tied on both keys keep that iteration order.
        List<PiiEntry> entries = new ArrayList<>();
        counts.forEach((typeName, count) -> {
            PiType type = parseType(typeName);
            // Keeps only known, non-WORD types with a positive count. For example, {"EMAIL":3,
            // "WORD":9, "IBAN":0} yields only the EMAIL entry.
            if (type != null && type != PiType.WORD && count != null && count > 0) {
                entries.add(new PiiEntry(type, PiTypeLabels.labelOf(type),
                        severityClass(type), count));
            }
        });
        // Sorted by severity first, then by count from high to low. For example, IBAN 1, FULL_NAME
        // 5 and EMAIL 3 end up as IBAN, FULL_NAME, EMAIL.
        entries.sort(Comparator
                .comparingInt((PiiEntry entry) -> severityRank(entry.severity()))
                .thenComparing(Comparator.comparingLong(PiiEntry::count).reversed()));
        return entries;
    }

    private static PiType parseType(String typeName) {
        try {
            // valueOf needs the exact constant name and throws IllegalArgumentException for any
            // other name, which is caught below.
            return PiType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            log.warn("This file's record names the data type {}, which this version does not know; "
                    + "it is left out of the summary.", typeName);
            // Null tells aggregateFromCounts to skip the entry.
            return null;
        }
    }

    /**
     * HIGH_SEVERITY is checked first. Anything in neither set gets "low".
     */
    private static String severityClass(PiType type) {
        if (HIGH_SEVERITY.contains(type)) {
            return "high";
        }
        if (MED_SEVERITY.contains(type)) {
            return "med";
        }
        return "low";
    }

    private static int severityRank(String severity) {
        // Maps the words to 0, 1 and 2 so that smaller means more severe. Any word other than
        // "high" or "med" ranks 2.
        return switch (severity) {
            case "high" -> 0;
            case "med" -> 1;
            default -> 2;
        };
    }

    private static HBox piiRow(PiiEntry entry) {
        Region swatch = new Region();
        // The severity word becomes part of the class name, for example "pii-swatch-high", so the
        // swatch and count colours follow severityClass.
        swatch.getStyleClass().addAll("pii-swatch", "pii-swatch-" + entry.severity());

        Label labelNode = new Label(entry.label());
        labelNode.getStyleClass().add("pii-label");
        // The label is passed to BetaTypeMark.markIfBeta together with its type.
        BetaTypeMark.markIfBeta(labelNode, entry.type());

        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);

        Label countNode = new Label(String.valueOf(entry.count()));
        countNode.getStyleClass().addAll("pii-count", "pii-count-" + entry.severity());

        HBox row = new HBox(10, swatch, labelNode, grow, countNode);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("pii-row");
        return row;
    }

    /** The drawer's one pinned action, per state. */
    private HBox pinnedAction(BatchJobEntity job, ProjectFileRecord record,
                              FileActions decisions) {
        // Exhaustive over the primary action. OPEN and NONE both fall back to the open button.
        return switch (decisions.primaryAction()) {
            case REVIEW -> drawerReviewAction(job);
            // AIM needs a PrefixSuffix name check for its wording. Any other check gives the open
            // button instead.
            case AIM -> decisions.check() instanceof FileNameCheck.PrefixSuffix name
                    ? drawerAimAction(job, name)
                    /* without a name check to act on, the action opens the file */
                    : drawerOpenAction(record, decisions.retry());
            case OPEN, NONE -> drawerOpenAction(record, decisions.retry());
        };
    }

    /** The aim action: close the drawer, then aim the job. */
    private HBox drawerAimAction(BatchJobEntity job, FileNameCheck.PrefixSuffix aim) {
        // The button text is the check's prefix and its tooltip is the suffix.
        Button button = ModalButtons.primary(aim.prefix(), () -> {
            onClose.run();
            actions.aim().accept(job);
        });
        button.setTooltip(new Tooltip(aim.suffix()));
        HBox row = ModalButtons.actionRow(button);
        row.getStyleClass().add("drawer-actions");
        return row;
    }

    private HBox drawerOpenAction(ProjectFileRecord record, RetryTarget reopen) {
        Button button = ModalButtons.primary("Otwórz", () -> {
            onClose.run();
            actions.open().accept(record);
        });
        /* A file that cannot be opened gets a disabled button with the reason as its tooltip. */
        if (reopen instanceof RetryTarget.NamedRetryTarget named) {
            button.setDisable(true);
            button.setTooltip(new Tooltip(named.label()));
        }
        HBox row = ModalButtons.actionRow(button);
        row.getStyleClass().add("drawer-actions");
        return row;
    }

    private HBox drawerReviewAction(BatchJobEntity job) {
        // The review button has no disabled state; it always closes the drawer and hands the job
        // to review.
        HBox row = ModalButtons.actionRow(ModalButtons.primary("Zweryfikuj i zanonimizuj", () -> {
            onClose.run();
            actions.review().accept(job);
        }));
        row.getStyleClass().add("drawer-actions");
        return row;
    }

    /** The shared row menu: reordering, then the file actions. */
    private Button overflowButton(BatchJobEntity job, ProjectFileRecord record,
                                  FileActions decisions) {
        // Captured once when the menu is built. The reorder callbacks below reuse it on every use.
        String id = record == null ? null : record.id();
        // decideMove is wrapped in a lambda, so the reorder decision is asked for when the menu
        // uses it rather than once now.
        ReorderMenu menu = new ReorderMenu(
                () -> actions.decideMove().apply(id),
                move -> actions.move().accept(id, move));

        MenuItem deleteItem = DrawerOverflowMenu.dangerItem("Usuń", "fas-trash", MenuShortcut.DELETE);
        // Delete is enabled only for a PrimaryTarget row.
        deleteItem.setDisable(!(decisions.target() instanceof RowTarget.PrimaryTarget));
        deleteItem.setOnAction(event -> {
            onClose.run();
            actions.delete().accept(job);
        });

        MenuItem retryItem = DrawerOverflowMenu.item("Przetwórz ponownie", "fas-redo");
        // A RequeueRetry hides the retry item and a CustomRetry keeps it visible but disabled. Any
        // other option leaves it visible and enabled.
        retryItem.setVisible(!(decisions.reprocess() instanceof RetryOption.RequeueRetry));
        retryItem.setDisable(decisions.reprocess() instanceof RetryOption.CustomRetry);
        retryItem.setOnAction(event -> {
            onClose.run();
            actions.retry().accept(job);
        });

        // The reorder items come first, then retry, then delete. menu::refresh is handed to
        // DrawerOverflowMenu together with the items.
        return DrawerOverflowMenu.of(
                menu.followedBy(List.of(retryItem, deleteItem)),
                menu::refresh);
    }
}
