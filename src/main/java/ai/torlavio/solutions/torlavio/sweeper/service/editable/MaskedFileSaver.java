package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.MetadataOutcome;
import ai.torlavio.solutions.torlavio.sweeper.entity.ModelSource;
import ai.torlavio.solutions.torlavio.sweeper.entity.SaveNotice;
import ai.torlavio.solutions.torlavio.sweeper.entity.UnmaskedPart;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.SaveFolders;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.FilePartNames;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveNoticeMessages;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.save.LeftoverEntry;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveRefusal;
import ai.fenvavio.documents.save.SaveRequest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Saves the masked copy of a file masked through the masking library, from the
 * read recorded for it.
 *
 * <p>The file's bytes are read once and checked against the recorded read; the
 * same bytes are read into the model the plan is taken on and handed to the
 * library's save. Every saved copy is read back and checked for leftovers.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class MaskedFileSaver {

    private final DocumentFacade library;
    private final SaveFolders bridge;
    private final LeftoverSearch reader;

    /**
     * The public constructor always builds the leftover search from the same library that saves,
     * so the read-back uses the same formats.
     */
    public MaskedFileSaver(DocumentFacade library, SaveFolders bridge) {
        this(library, bridge, LeftoverSearch.create(library));
    }

    /**
     * Saves the masked copy into {@code maskedFile}, keeping no copy with leftovers.
     *
     * @throws LeftoversNotKeptException for a copy with leftovers
     * @see #saveKeepingLeftovers(File, DocumentEntity, Path, char, MetadataChoice, LeftoverKeeper)
     */
    public SaveResult save(File source, DocumentEntity entity, Path maskedFile, char maskingCharacter,
                           MetadataChoice choice) throws IOException {
        return saveKeepingLeftovers(
                source, entity, maskedFile, maskingCharacter, choice, LeftoverKeeper.KEEP_NOTHING);
    }

    /**
     * Saves the masked copy through a session of the save folders and copies it to
     * {@code destination}, keeping no copy with leftovers.
     *
     * @see #save(File, DocumentEntity, Path, char, MetadataChoice)
     */
    public SaveResult saveCopy(File source, DocumentEntity entity, Path destination,
                               char maskingCharacter, MetadataChoice choice) throws IOException {
        // A copy is sent through a session so the leftover check runs before anything reaches the
        // destination. A refused copy never gets there.
        return writeMaskedCopy(source, entity, destination, maskingCharacter,
                choice, LeftoverKeeper.KEEP_NOTHING);
    }

    /**
     * Saves the masked copy into {@code maskedFile}, with the caller's decision on
     * a copy that still carries approved values where the program does not read.
     *
     * <p>The copy is read back against the model the plan was taken on. A copy
     * with leftovers is handed to the {@code keeper}: its "yes" keeps the copy
     * and adds a notice to the result, its "no" refuses the save with
     * {@link LeftoversNotKeptException}.
     *
     * @throws ModelSaveRefusedException when the file changed since the read,
     *                                   the plan refuses places, the copy does
     *                                   not read back, or the library refuses
     *                                   the save
     * @throws LeftoversNotKeptException when a copy with leftovers is not kept
     */
    public SaveResult saveKeepingLeftovers(File source, DocumentEntity entity, Path maskedFile,
                                           char maskingCharacter, MetadataChoice choice,
                                           LeftoverKeeper keeper) throws IOException {
        // Preparation comes first, so a changed file or a refused plan throws before anything is
        // written.
        PendingSave pending = prepareSave(source, entity, maskingCharacter, choice);
        return saveWithLeftoverCheck(source, pending, maskedFile, keeper);
    }

    /**
     * Saves the masked copy into a session of the save folders, checks it for
     * leftovers, and copies the checked file to {@code destination}.
     *
     * @see #saveKeepingLeftovers(File, DocumentEntity, Path, char, MetadataChoice, LeftoverKeeper)
     */
    public SaveResult writeMaskedCopy(File source, DocumentEntity entity, Path destination,
                                      char maskingCharacter, MetadataChoice choice,
                                      LeftoverKeeper keeper) throws IOException {
        PendingSave pending = prepareSave(source, entity, maskingCharacter, choice);
        try (SaveFolders.FolderLease lease = bridge.openSession()) {
            // If the check throws, the lease closes and no copy is made to the destination.
            SaveResult result = saveWithLeftoverCheck(source, pending, lease.maskedFile(), keeper);
            // The copy goes through the temporary part path of the destination, not straight onto
            // it.
            SafeFiles.writeReplacing(destination, part -> {
                Files.copy(lease.maskedFile(), part, StandardCopyOption.REPLACE_EXISTING);
                return true;
            });
            return result;
        }
    }

    private PendingSave prepareSave(File source, DocumentEntity entity, char maskingCharacter,
                                    MetadataChoice choice) throws IOException {
        // A save needs the read recorded at open time. Without it, there is nothing to compare the
        // bytes against or to rebuild the model from.
        ModelSource modelSource = Optional.ofNullable(entity.getModelSource())
                .orElseThrow(() -> new IllegalStateException(
                        "No masking library read is recorded for " + source.getName()));
        // The same byte array is both checked against the record and read into the model. The save
        // then receives those bytes, so a change on disk in between cannot reach the copy.
        byte[] unchangedBytes = readUnchangedBytes(source, modelSource);
        DocumentModel model = readModel(source, unchangedBytes, modelSource);
        MaskPlan plan = planFor(model, approvedPositions(entity), maskingCharacter);
        // Any refused approved place refuses the whole save. A partly masked copy is never
        // written.
        if (!plan.refused().isEmpty()) {
            log.warn("Save refused: the plan for {} refuses {} approved place(s).",
                    source.getName(), plan.refused().size());
            throw new ModelSaveRefusedException(leftoverMessage(source, plan.refused().size()));
        }
        return new PendingSave(unchangedBytes, model, plan, choice);
    }

    private static byte[] readUnchangedBytes(File source, ModelSource modelSource) throws IOException {
        if (Files.size(source.toPath()) > DocumentLimits.getMaxArchiveBytes()) {
            // Checked before the bytes are read: a file that outgrew the limit
            // since it was read is refused instead of being copied into memory.
            log.warn("Save refused: {} grew past the masking library's file limit since it was read.",
                    source.getName());
            throw new ModelSaveRefusedException(
                    "Plik zmienił się od otwarcia. Otwórz go ponownie, aby wyszukać dane od nowa.");
        }
        // Here the whole file fits in memory, because the size was checked just above.
        byte[] bytes = Files.readAllBytes(source.toPath());
        // The same sentence as the size refusal, because to the user both mean the file changed.
        if (!modelSource.isReadOf(bytes)) {
            log.warn("Save refused: {} changed since it was read.", source.getName());
            throw new ModelSaveRefusedException(
                    "Plik zmienił się od otwarcia. Otwórz go ponownie, aby wyszukać dane od nowa.");
        }
        return bytes;
    }

    /**
     * Writes the masked copy, reads it back, and hands any leftovers to the
     * keeper before the copy is declared saved.
     */
    private SaveResult saveWithLeftoverCheck(File source, PendingSave pending, Path maskedFile,
                                             LeftoverKeeper keeper) throws IOException {
        // The copy is written before the check. When the keeper says no, or the copy does not read
        // back, the file at maskedFile is removed and the exception reports the refusal.
        SaveResult applied = applySave(source, pending, maskedFile);
        List<LeftoverEntry> leftovers;
        try {
            leftovers = readBackLeftovers(source, pending, maskedFile);
        } catch (IOException failure) {
            Files.deleteIfExists(maskedFile);
            throw failure;
        }
        if (leftovers.isEmpty()) {
            return applied;
        }
        log.warn("The masked copy of {} keeps {} leftover(s) where the program does not read them.",
                source.getName(), leftovers.size());
        // The keeper is asked only when there is at least one leftover.
        if (!keeper.keep(source.getName(), leftovers)) {
            log.info("The copy of {} with its leftovers is not kept.", source.getName());
            Files.deleteIfExists(maskedFile);
            throw new LeftoversNotKeptException();
        }
        log.info("The copy of {} is kept with its leftovers.", source.getName());
        List<SaveNotice> notices = new ArrayList<>(applied.notices());
        notices.add(leftoverNotice(leftovers));
        // The leftover notice is added after the library's notices. Every other field is carried
        // over unchanged.
        return new SaveResult(applied.requestedChar(), applied.usedChar(), notices,
                applied.unmaskedParts(), applied.metadataOutcome());
    }

    private List<LeftoverEntry> readBackLeftovers(
            File source, PendingSave pending, Path maskedFile) throws IOException {
        try {
            // Leftovers are looked for against the same model and plan the copy was written from.
            return reader.findLeftovers(pending.model(), pending.plan(), Files.readAllBytes(maskedFile));
        } catch (MaskingException failure) {
            throw saveFailure(source, "does not read back", failure);
        }
    }

    private ai.fenvavio.documents.save.SaveResult saveThroughLibrary(File source, SaveRequest request) throws IOException {
        try {
            return library.saveDocument(request);
        } catch (MaskingException failure) {
            throw saveFailure(source, "failed in the library's save", failure);
        }
    }

    private static IOException saveFailure(File source, String detail, MaskingException failure) {
        log.warn("The masked copy of {} {}; the save is refused.", source.getName(), detail, failure);
        return new ModelSaveRefusedException(
                "Program nie mógł bezpiecznie zamaskować tego pliku i nic nie zapisał. Otwórz go ponownie, aby wyszukać dane od nowa.");
    }

    private static SaveNotice leftoverNotice(List<LeftoverEntry> leftovers) {
        // Counts distinct values, not entries. For example, one value in three places gives 1.
        int distinctCount = (int) leftovers.stream().map(LeftoverEntry::value).distinct().count();
        // Only one value, found in more than one part of the file, gets the "kept in places"
        // notice. Two different values, or one value in one part, get the plain one.
        boolean inSeveralFragments = distinctCount == 1
                && leftovers.stream().map(FilePartNames::describePart).distinct().count() > 1;
        return new SaveNotice(inSeveralFragments
                ? SaveNotice.Kind.LEFTOVER_KEPT_IN_PLACES
                : SaveNotice.Kind.LEFTOVERS_KEPT, distinctCount);
    }

    private SaveResult applySave(File source, PendingSave pending, Path maskedFile) throws IOException {
        MaskPlan plan = pending.plan();
        SaveRequest request = new SaveRequest(pending.model(), pending.bytes(), plan,
                pending.choice(), maskedFile, MaskingPlans.NEVER_CANCELLED);
        ai.fenvavio.documents.save.SaveResult saved = saveThroughLibrary(source, request);
        return switch (saved) {
            case ai.fenvavio.documents.save.SaveResult.Completed completed -> {
                // Silent exits are only logged. They do not change the result.
                completed.silentExits().counts().forEach((exit, count) ->
                        log.warn("The save of {} passed over {} of something it does not write ({}).",
                                source.getName(), count, exit));
                log.info("Masked {} through the masking library: {} place(s); mask character U+{} asked, U+{} used.",
                        source.getName(), plan.planned().size(),
                        Integer.toHexString(plan.maskStart()), Integer.toHexString(plan.maskEnd()));
                Optional<MetadataOutcome> metadataOutcome = metadataOutcomeOf(pending, completed);
                metadataOutcome.ifPresent(outcome ->
                        log.info("Saved {} under the metadata option {}: {} comment(s) removed.",
                                source.getName(), outcome.option(), outcome.commentsRemoved()));
                // The result reports the mask that was asked for and the one actually used. They
                // differ when the library substitutes the character.
                yield new SaveResult(plan.maskStart(), plan.maskEnd(),
                        SaveNoticeMapper.toSaveNotices(completed.notices(), source.getName(), pending.model()),
                        UnmaskedPart.of(pending.model(), pending.choice()), metadataOutcome);
            }
            case ai.fenvavio.documents.save.SaveResult.Failed failed -> throw refusalFailure(source, failed.reason());
        };
    }

    /** The metadata outcome, given only for a complete model. */
    private static Optional<MetadataOutcome> metadataOutcomeOf(
            PendingSave pending, ai.fenvavio.documents.save.SaveResult.Completed completed) {
        // A partial model gets no metadata outcome, so no count of removed comments is reported
        // for it.
        if (!pending.model().isComplete()) {
            return Optional.empty();
        }
        return Optional.of(new MetadataOutcome(
                pending.choice(), SaveNoticeMapper.countCommentsRemoved(completed.notices())));
    }

    private DocumentModel readModel(File source, byte[] bytes, ModelSource modelSource) {
        // The model is rebuilt with the extension in lower case and the options recorded at open,
        // so its addresses line up with the stored decisions.
        ReadRequest readRequest = new ReadRequest(bytes,
                FileNames.extension(source.getName()).toLowerCase(Locale.ROOT),
                modelSource.readOptions(), MaskingPlans.NEVER_CANCELLED);
        return switch (library.read(readRequest)) {
            case ReadOutcome.Decoded decoded -> decoded.model();
            // These bytes already passed the recorded-read check, so a decode failure here is
            // treated as a program error, not a user refusal.
            case ReadOutcome.Failed failed -> throw new IllegalStateException(
                    "The bytes read before were refused on the save's read: " + failed.reason());
        };
    }

    private MaskPlan planFor(DocumentModel model, List<HitAddress> addresses, char maskingCharacter) {
        return MaskingPlans.planMasking(library, model, addresses, maskingCharacter);
    }

    /**
     * The addresses of the approved decisions of the entity, in decision order.
     *
     * @throws IllegalStateException for a decision without an address
     */
    static List<HitAddress> approvedPositions(DocumentEntity entity) {
        // Only approved decisions are masked. Every approved one must carry an address, or this
        // throws.
        return entity.textAnnotations()
                .filter(position -> position.getState() == BoxState.APPROVED)
                .map(position -> MaskingPlans.addressOf(position.getTextPosition()))
                .toList();
    }

    private static String leftoverMessage(File source, int leftoverCount) {
        // DOCX uses the notice text; every other type uses the warning text.
        if (DocumentTypes.typeOf(source) == DocumentType.DOCX) {
            return SaveNoticeMessages.unmaskableSpotsText(leftoverCount);
        }
        return SaveWarnings.unmaskableSpotsWarning(leftoverCount);
    }

    static IOException refusalFailure(File source, SaveRefusal refusal) {
        log.warn("The masking library refused to save {}: {}.", source.getName(), refusal);
        // Only SOURCE_CHANGED gets the changed-file sentence. Every other refusal gets the generic
        // unsafe-save sentence.
        return new ModelSaveRefusedException(refusal == SaveRefusal.SOURCE_CHANGED
                ? "Plik zmienił się od otwarcia. Otwórz go ponownie, aby wyszukać dane od nowa."
                : "Program nie mógł bezpiecznie zamaskować tego pliku i nic nie zapisał. Otwórz go ponownie, aby wyszukać dane od nowa.");
    }

    /**
     * The outcome of a save: the mask character asked and the one used, the
     * notices, the parts left unmasked and the metadata outcome.
     */
    public record SaveResult(int requestedChar, int usedChar, List<SaveNotice> notices,
                             Set<UnmaskedPart> unmaskedParts, Optional<MetadataOutcome> metadataOutcome) {

        /** Defensive copies keep the result immutable. */
        public SaveResult {
            // A null list or set throws here, as does a null Optional.
            notices = List.copyOf(notices);
            unmaskedParts = Set.copyOf(unmaskedParts);
            Objects.requireNonNull(metadataOutcome, "metadataOutcome");
        }

        /** @return whether the file carries a mask character different than requested. */
        public boolean isCharSubstituted() {
            // Compares code points, so a substitution counts even when the two characters look the
            // same.
            return requestedChar != usedChar;
        }
    }

    /** The save-time inputs of one file: its bytes, their model, the plan and the metadata choice. */
    private record PendingSave(byte[] bytes, DocumentModel model, MaskPlan plan, MetadataChoice choice) {
    }
}
