package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.SaveNotice;
import ai.fenvavio.documents.formats.docx.DocxNoticeCode;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.StandardNoticeCode;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Translation of what a save reports into the notices tracking and a session keep of it.
 */
@Slf4j
@UtilityClass
final class SaveNoticeMapper {

    /** The kinds a session keeps by, translated out of what the engine reports. */
    private static final Map<NamedCode, SaveNotice.Kind> NOTICE_KINDS = Map.of(
            StandardNoticeCode.HIDDEN_COPIES_MASKED, SaveNotice.Kind.HIDDEN_COPIES_MASKED,
            DocxNoticeCode.COMMENTS_KEPT, SaveNotice.Kind.COMMENTS_KEPT,
            DocxNoticeCode.COMMENTS_REMOVED, SaveNotice.Kind.COMMENTS_REMOVED,
            DocxNoticeCode.NOTES_REMOVED, SaveNotice.Kind.NOTES_REMOVED,
            DocxNoticeCode.PRINTER_SETTINGS_REMOVED, SaveNotice.Kind.PRINTER_SETTINGS_REMOVED,
            DocxNoticeCode.SIGNATURE_REMOVED, SaveNotice.Kind.SIGNATURE_REMOVED);

    /**
     * The notices of a save, sorted by kind: the engine's notices that have a kind, and accepted
     * changes where the model's sources accept them.
     */
    static List<SaveNotice> toSaveNotices(final List<MaskPlan.NoticeCount> notices, final String saveName,
                                          final DocumentModel model) {
        // Every notice is logged, including those with no kind, which drop out of the result
        // below.
        notices.forEach(entry -> log.info("The save of {} gave the notice {}.{} ({}).",
                saveName, entry.code().getClass().getSimpleName(), entry.code().name(), entry.count()));
        final Stream<SaveNotice> engineNotices = notices.stream()
                .flatMap(entry -> kindOf(entry.code())
                        .map(kind -> new SaveNotice(kind, entry.count())).stream());
        // Accepted changes count once whenever the model's sources accept them, whether or not the
        // engine reported anything.
        final Stream<SaveNotice> changesAccepted = ModelSource.acceptsChanges(model.getOptions())
                ? Stream.of(new SaveNotice(SaveNotice.Kind.CHANGES_ACCEPTED, 1)) : Stream.empty();
        // The result is sorted by kind, so the order the engine reported in does not reach the
        // session.
        return Stream.concat(changesAccepted, engineNotices).sorted(Comparator.comparing(SaveNotice::kind)).toList();
    }

    /** The number of comments the save removed. */
    static int countCommentsRemoved(final List<MaskPlan.NoticeCount> notices) {
        // Several entries with this code are summed; with none the count is 0.
        return notices.stream().filter(entry -> entry.code() == DocxNoticeCode.COMMENTS_REMOVED)
                .mapToInt(MaskPlan.NoticeCount::count).sum();
    }

    /** The kind of a code; a code without a kind maps to nothing. */
    private static Optional<SaveNotice.Kind> kindOf(final NamedCode code) {
        // Map.of rejects null keys on lookup, so a null code would throw here rather than map to
        // nothing.
        return Optional.ofNullable(NOTICE_KINDS.get(code));
    }

}
