package ai.torlavio.solutions.torlavio.sweeper.service.serialization;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.mapper.data.category.AiAnonymized;
import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.mapper.data.category.DocumentTemplateAnonymization;
import ai.torlavio.solutions.commons.mapper.data.category.IHitCategory;
import ai.torlavio.solutions.commons.mapper.data.category.ManualAnonymization;
import ai.torlavio.solutions.commons.mapper.data.category.MaskSheetAnonymization;
import ai.torlavio.solutions.commons.mapper.data.category.Review;
import ai.torlavio.solutions.commons.mapper.data.origin.ManualOrigin;
import ai.torlavio.solutions.commons.mapper.data.origin.ReviewOrigin;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.SharedBoxes;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.AnnotationSnapshot;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.SavedAddress;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.SavedModelRead;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ViewState;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.DisabledTemplateRegion;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.OwnHitMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Translates a {@link DocumentEntity} to and from the {@link ReviewSession} document. Covers
 * both directions — turning the live entity into a document for saving and turning a
 * deserialized document back into a fresh editing entity.
 *
 * <p>Two behaviours keep the round trip lossless:
 * <ul>
 *   <li>interaction state on each annotation is saved too (a word already switched off stays
 *       switched off when reopened), and</li>
 *   <li>multi-region text hits are stored <em>un-merged</em>, one snapshot per occurrence carrying
 *       a shared {@code groupKey}, so the positions survive reopening.</li>
 * </ul>
 */
@Slf4j
public class ReviewSessionMapper {

    /**
     * Builds the saveable session document from a live entity.
     *
     * @param view   the current view state, or {@code null} to record the initial view
     */
    public ReviewSession buildReviewSession(ProjectEntity entity, String fileId, String fileName,
                                            DocumentEntity document, ViewState view) {
        var annotations = new ArrayList<AnnotationSnapshot>();
        // Text hits of a .docx file are saved as model text, those of any other file as plain text.
        final AnnotationSnapshot.Kind textKind = kindFor(fileName);
        // Own hits are left out here and saved separately through OwnHitMapper.
        int groupCounter = 0;
        for (var page : document.getPages()) {
            for (var group : OwnHitMapper.nonOwnHits(page)) {
                String piTypeName = typeName(group);
                String categoryName = categoryNameOf(group);
                String groupName = group.getName();
                // Group keys are numbered across the whole document, not per page: the first
                // non-own group of page 1 is "G0", and the counter keeps rising on later pages, so
                // no two groups share a key.
                String groupKey = "G" + (groupCounter++);
                double score = group.getScore();
                if (group.getContent() instanceof BoxHitContent boxes) {
                    boxes.annotations().forEach(box ->
                            annotations.add(boxSnapshot(box, piTypeName, categoryName, groupName, groupKey, score, group)));
                    continue;
                }
                if (group.getContent() instanceof TextHitContent text) {
                    // Counts the occurrences of this group only, so each text position gets its
                    // own identity within the shared group key.
                    int occurrence = 0;
                    for (var annotation : text.annotations()) {
                        var snapshot = textSnapshot(group, annotation, piTypeName, categoryName, groupName,
                            groupKey, score, occurrence++);
                        // Overrides the TEXT kind that textSnapshot writes, so that a .docx file
                        // saves its text hits as MODEL_TEXT.
                        snapshot.setKind(textKind);
                        annotations.add(snapshot);
                    }
                }
            }
        }
        var session = new ReviewSession();
        session.setFileId(fileId);
        session.setFileName(fileName);
        session.setProtectionMode(entity.config().protectionMode());
        // With a null view, the initial view is recorded.
        session.setViewState(view == null ? ViewState.initial() : view);
        session.setAnnotations(annotations);
        // Zero rotations are left out, so a page that was never turned adds nothing to the save;
        // insertion order is kept.
        session.setPageRotations(dropZeroRotations(document.getPageRotations()));
        session.setMaskSheet(document.getMaskSheetTrace());
        session.setTemplateTrace(document.getTemplateTrace());
        session.setTemplateAim(document.getTemplateAim());
        session.setOwnHits(OwnHitMapper.snapshotOwnHits(document));
        // The model reading is saved with the content hash and whether its changes were agreed.
        if (document.getModelSource() != null) {
            session.setModelRead(SavedModelRead.of(document.getModelSource()));
            session.setContentHash(document.getModelSource().sha256().hex());
            // Changes count as agreed only when the model source accepted them and none are still
            // waiting to be confirmed.
            session.setChangesAgreed(document.getModelSource().changesAccepted()
                && !document.isChangesToConfirm());
        }
        return session;
    }

    /**
     * Rebuilds a fresh editing {@link DocumentEntity} from the document. Box and text positions
     * are restored with their saved state; multi-region text hits are reconstructed as one group
     * per {@code groupKey}. A {@code null} session yields an empty entity.
     */
    public DocumentEntity toDocumentEntity(ReviewSession session) {
        var entity = new DocumentEntity();
        if (session == null) {
            return entity;
        }
        var groups = new LinkedHashMap<String, List<AnnotationSnapshot>>();
        // Switched-off hand-drawn rectangles an earlier save kept are left out.
        int droppedClosedBoxes = 0;
        for (var snapshot : session.getAnnotations()) {
            if (isSwitchedOffBox(snapshot)) {
                droppedClosedBoxes++;
                continue;
            }
            // Snapshots are bucketed by group key in first-seen order, so the several snapshots
            // saved for one box or text group come back together as one group, and groups rebuild
            // in their saved order.
            groups.computeIfAbsent(snapshot.getGroupKey(), k -> new ArrayList<>()).add(snapshot);
        }
        if (droppedClosedBoxes > 0) {
            log.info("Left out {} switched-off hand-drawn rectangle(s) an earlier save kept.", droppedClosedBoxes);
        }
        var pages = new LinkedHashMap<Integer, PageGroup>();
        // One shared table of rectangles for the whole document (see SharedBoxes).
        var sharedBoxes = new SharedBoxes();
        for (var members : groups.values()) {
            var first = members.get(0);
            // The first snapshot of a group decides its kind, page, type, name, score and category
            // for the whole group.
            var group = isTextKind(first) ? textHitGroup(members, first) : boxHitGroup(members, first, sharedBoxes);
            // Pages are created when first needed and stay in the order in which their first group
            // appears in the session.
            pages.computeIfAbsent(first.getPage(), PageGroup::new).getHits().add(group);
        }
        entity.getPages().addAll(pages.values());
        // Rotations are checked on reopening: a value of 0, 90 or -90 is kept, while a value such
        // as 45 is dropped with a warning.
        entity.getPageRotations().putAll(keepRightAngleRotations(session.getPageRotations()));
        entity.setMaskSheetTrace(session.getMaskSheet());
        entity.setTemplateTrace(session.getTemplateTrace());
        // Without a saved template aim, the as-laid aim from the switched-off template regions is used.
        entity.setTemplateAim(resolveTemplateAim(session, entity));
        // Own hits are restored separately, in the same way that buildReviewSession saves them
        // separately.
        OwnHitMapper.restoreOwnHits(session, entity);
        // The saved model reading is restored from the saved content hash, or dropped when none results.
        if (session.getModelRead() != null) {
            // If the saved reading does not resolve against the content hash, no model source is
            // set.
            entity.setModelSource(session.getModelRead()
                .toSource(session.getContentHash())
                .orElse(null));
            // Changes still need confirming unless the session recorded them as agreed.
            entity.setChangesToConfirm(session.readAcceptedChanges() && !session.isChangesAgreed());
        }
        return entity;
    }

    // ---- Helpers ---------------------------------------------------------------

    private static boolean isTextKind(AnnotationSnapshot snapshot) {
        // An absent kind reads as a box.
        return snapshot.getKind() != null && snapshot.getKind().isText();
    }

    /**
     * Whether this annotation is a hand-drawn rectangle ({@link BoxOrigin#MANUAL}) that was
     * later switched off.
     *
     * <p>Scoped to manual boxes: a switched-off detected word keeps its state across a
     * save and reopen.</p>
     */
    private static boolean isSwitchedOffBox(AnnotationSnapshot snapshot) {
        // Text snapshots are never dropped here, whatever their state, so a switched-off detected
        // word stays switched off after reopening.
        return !isTextKind(snapshot) && snapshot.getOrigin() == BoxOrigin.MANUAL
            && snapshot.getState() == BoxState.REJECTED;
    }

    /**
     * Chooses the template aim for the entity: the session's saved one, otherwise the as-laid
     * aim from the session's valid switched-off template regions, otherwise none.
     */
    private static TemplateAim resolveTemplateAim(ReviewSession session, DocumentEntity entity) {
        if (session.getTemplateAim() != null) {
            return session.getTemplateAim();
        }
        var laid = keepValidTemplateRegions(session.getDisabledTemplateRegions());
        // With no valid region left, no aim is set at all rather than an empty one.
        return laid.isEmpty() ? null : TemplateAim.asLaid(entity.templateRegions(), laid);
    }

    /**
     * Keeps the switched-off template regions of a saved session that have a rectangle; a
     * missing list yields none.
     */
    private static java.util.List<DisabledTemplateRegion> keepValidTemplateRegions(
        java.util.List<DisabledTemplateRegion> saved
    ) {
        if (saved == null) {
            log.warn("Saved session names no list of switched-off template regions; reopening with none.");
            return java.util.List.of();
        }
        var kept = new ArrayList<DisabledTemplateRegion>();
        for (var disabled : saved) {
            // A region without a rectangle cannot be laid, so it is skipped, and each one skipped
            // is logged.
            if (disabled == null || disabled.bounds() == null) {
                log.warn("Discarding a switched-off template region the saved session holds without a rectangle.");
                continue;
            }
            kept.add(disabled);
        }
        return kept;
    }

    /**
     * Keeps the per-page rotations of a saved session that are multiples of 90; any other value
     * is dropped with a warning.
     */
    private static Map<Integer, Integer> keepRightAngleRotations(Map<Integer, Integer> saved) {
        var kept = new HashMap<Integer, Integer>();
        saved.forEach((page, degrees) -> {
            // The Java remainder keeps its sign, so -90 and 270 both count as right angles.
            if (degrees % 90 == 0) {
                kept.put(page, degrees);
            } else {
                log.warn("Discarding page {} rotation {}° from a saved session — not a multiple of 90.", page, degrees);
            }
        });
        return kept;
    }

    /**
     * Saves only the rotations that actually turn a page.
     */
    private static Map<Integer, Integer> dropZeroRotations(Map<Integer, Integer> rotations) {
        var kept = new LinkedHashMap<Integer, Integer>();
        rotations.forEach((page, degrees) -> {
            if (degrees != 0) { kept.put(page, degrees); }
        });
        return kept;
    }

    private static HitGroup boxHitGroup(List<AnnotationSnapshot> members, AnnotationSnapshot first,
                                        SharedBoxes sharedBoxes) {
        var boxes = new LinkedHashSet<BoxAnnotation>();
        for (var snapshot : members) {
            // Each rectangle goes through the shared table.
            boxes.add(sharedBoxes.share(new BoxAnnotation(snapshot.getText(), snapshot.getPage(),
                new BoxBounds(snapshot.getX(), snapshot.getY(), snapshot.getW(), snapshot.getH()),
                originOf(snapshot), snapshot.getState(), snapshot.getConfidence())));
        }
        return HitGroup.builder()
            .page(first.getPage())
            .type(parsePiType(first.getPiType()))
            .name(first.getGroupName())
            .score(first.getScore())
            .category(categoryOf(first.getCategory(), originOf(first)))
            .content(new BoxHitContent(boxes))
            .templateField(templateFieldOf(first))
            .maskRectId(maskRectIdOf(first))
            .build();
    }

    /**
     * The mask-sheet rectangle id an annotation applies — kept only on mask-sheet groups; a
     * stray id on any other group is not remembered.
     */
    private static String maskRectIdOf(AnnotationSnapshot snapshot) {
        String id = snapshot.getMaskRectId();
        // A blank id is treated the same as a missing one, and either one gives null.
        return id != null && !id.isBlank() && originOf(snapshot) == BoxOrigin.MASK_SHEET ? id : null;
    }

    /**
     * An annotation's word-origin. A saved template hit is recognised by the template and field
     * codes written from its {@link TemplateField}; anything else keeps its own saved origin
     * (defaulting to OCR when none is saved).
     */
    private static BoxOrigin originOf(AnnotationSnapshot snapshot) {
        // Template and field codes take precedence over any saved origin, so a template hit
        // reopens as TEMPLATE even though its box was saved as MASK_SHEET.
        if (templateFieldOf(snapshot) != null) return BoxOrigin.TEMPLATE;
        return snapshot.getOrigin() == null ? BoxOrigin.OCR : snapshot.getOrigin();
    }

    /**
     * The {@link TemplateField} a snapshot names, or {@code null} for a non-template hit. Both
     * the template and the field code are required.
     */
    private static TemplateField templateFieldOf(AnnotationSnapshot snapshot) {
        if (snapshot.getTemplateCode() == null || snapshot.getFieldCode() == null) return null;
        return new TemplateField(snapshot.getTemplateCode(), snapshot.getFieldCode());
    }

    /**
     * The origin to write for a saved rectangle: template boxes are saved as mask-sheet boxes.
     */
    private static BoxOrigin originForSavedBox(BoxAnnotation box) {
        // Only the TEMPLATE origin is changed when saving; originOf reads it back as TEMPLATE
        // through the saved template field codes.
        return box.getOrigin() == BoxOrigin.TEMPLATE ? BoxOrigin.MASK_SHEET : box.getOrigin();
    }

    private static HitGroup textHitGroup(List<AnnotationSnapshot> members, AnnotationSnapshot first) {
        var positions = new LinkedHashSet<TextPositionAnnotation>();
        for (var snapshot : members) {
            TextPosition position = new TextPosition(
                parseTextType(snapshot.getTextType()),
                snapshot.getContainerIdx(), snapshot.getRowIdx(), snapshot.getColumnIdx(),
                snapshot.getStartOffset(), snapshot.getEndOffset(), snapshot.getText());
            // A saved address is kept on the restored position.
            if (snapshot.getAddress() != null) {
                // The plain position is wrapped so that textSnapshot can write the address again
                // on the next save.
                position = new AddressedTextPosition(position, snapshot.getAddress().toAddress());
            }
            positions.add(new TextPositionAnnotation(position, snapshot.getState()));
        }
        return HitGroup.builder()
            .page(first.getPage())
            .type(parsePiType(first.getPiType()))
            .name(first.getGroupName())
            .score(first.getScore())
            .category(categoryOf(first.getCategory(), null))
            .content(new TextHitContent(positions))
            .build();
    }

    private static PiType parsePiType(String name) {
        try {
            // A null name throws NullPointerException from valueOf, which is why both exceptions
            // fall back to WORD.
            return PiType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException weirdName) {
            log.warn("Saved session names the data type {}, which this version does not know; reading it as WORD.", name);
            return PiType.WORD;
        }
    }

    private static TextType parseTextType(String name) {
        try {
            return TextType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException weirdName) {
            log.warn("Saved session names the text type {}, which this version does not know; reading it as UNDEFINED.", name);
            return TextType.UNDEFINED;
        }
    }

    private static IHitCategory categoryOf(String categoryName, BoxOrigin origin) {
        // A template or mask-sheet origin decides the category regardless of the saved name, so
        // the name is not parsed for those groups.
        if (origin == BoxOrigin.TEMPLATE) {
            return new DocumentTemplateAnonymization();
        }
        if (origin == BoxOrigin.MASK_SHEET) {
            return new MaskSheetAnonymization();
        }
        Category category;
        try {
            category = Category.valueOf(categoryName);
        } catch (IllegalArgumentException | NullPointerException weirdName) {
            log.warn("Saved session names the category {}, which this version does not know; reading it as REVIEW.", categoryName);
            category = Category.REVIEW;
        }
        // Every category is restored with a fixed origin: manual hits read back as SELECTED and
        // review hits as DICTIONARY_MATCHES.
        return switch (category) {
            case AI_ANONYMIZED -> new AiAnonymized();
            case MANUAL_ANONYMIZATION -> new ManualAnonymization(ManualOrigin.SELECTED);
            case MASK_SHEET -> new MaskSheetAnonymization();
            case DOCUMENT_TEMPLATE -> new DocumentTemplateAnonymization();
            case REVIEW -> new Review(ReviewOrigin.DICTIONARY_MATCHES);
        };
    }
    private static String categoryNameOf(HitGroup group) {
        // A group with no category, or a category with no enum value, is saved as REVIEW, which
        // matches the fallback used on reading.
        return group.getCategory() != null && group.getCategory().getCategory() != null
            ? group.getCategory().getCategory().name() : Category.REVIEW.name();
    }

    private static AnnotationSnapshot boxSnapshot(BoxAnnotation box, String piType, String category,
                                                  String groupName, String groupKey, double score, HitGroup group) {
        // A template hit also exports its {@link TemplateField}, so it reopens as a template hit.
        TemplateField field = box.getOrigin() == BoxOrigin.TEMPLATE ? group.getTemplateField() : null;
        // Only a mask-sheet rectangle writes which mask rectangle it applies.
        String maskRectId = box.getOrigin() == BoxOrigin.MASK_SHEET ? group.getMaskRectId() : null;
        // The first argument is the per-rectangle identity built by boxGroupKey; the shared group
        // key is passed again further down so the rectangles can be regrouped on reopening. Zeros
        // and nulls fill the text-only fields.
        return new AnnotationSnapshot(boxGroupKey(box, groupKey), box.getPage(), piType, box.getWord(),
            box.getState(), originForSavedBox(box), AnnotationSnapshot.Kind.BOX, box.getX(), box.getY(),
            box.getW(), box.getH(), category, groupName, groupKey, null, 0, 0, 0, 0, 0, score,
            box.knownConfidence(),
            field == null ? null : field.templateCode(), field == null ? null : field.fieldCode(), maskRectId, null);
    }

    /**
     * The annotation kind for a text hit: MODEL_TEXT for a {@code .docx} file, otherwise TEXT
     * (also for a missing file name).
     */
    private static AnnotationSnapshot.Kind kindFor(String fileName) {
        // A null file name never reaches DocumentTypes and always gives TEXT.
        return fileName != null && DocumentTypes.typeOf(new File(fileName)) == DocumentType.DOCX
            ? AnnotationSnapshot.Kind.MODEL_TEXT : AnnotationSnapshot.Kind.TEXT;
    }

    private static AnnotationSnapshot textSnapshot(HitGroup group, TextPositionAnnotation textAnnotation,
                                                   String piType, String category, String groupName,
                                                   String groupKey, double score, int occurrence) {
        var tp = textAnnotation.getTextPosition();
        String textType = tp.getTextType() == null ? null : tp.getTextType().name();
        // Box-only fields are saved as zeros and no origin; the kind written here is replaced by
        // the caller with the file's text kind.
        return new AnnotationSnapshot(textGroupKey(group, groupKey, occurrence), group.getPage(), piType,
            tp.getText(), textAnnotation.getState(), null, AnnotationSnapshot.Kind.TEXT, 0, 0, 0, 0,
            category, groupName, groupKey, textType, tp.getContainerIdx(), tp.getRowIdx(), tp.getColumnIdx(),
            tp.getStartOffset(), tp.getEndOffset(), score, null, null, null, null,
            // Only an addressed position carries its address into the save.
            tp instanceof AddressedTextPosition addressed ? SavedAddress.of(addressed.getAddress()) : null);
    }

    /** A box snapshot's identity: page, group key and rectangle. */
    private static String boxGroupKey(BoxAnnotation box, String groupKey) {
        // For example, a box on page 3 in group "G0" gives "BOX|3|G0|" followed by its x, y, w and
        // h joined by bars. Two rectangles at the same place in one group therefore get the same
        // identity.
        return "BOX|" + box.getPage() + "|" + groupKey + "|"
            + box.getX() + "|" + box.getY() + "|" + box.getW() + "|" + box.getH();
    }

    /** A text snapshot's identity: page, group key and occurrence within the group. */
    private static String textGroupKey(HitGroup group, String groupKey, int occurrence) {
        // For example, the second occurrence in group "G5" on page 2 gives "TEXT|2|G5|1", because
        // occurrences count from zero.
        return "TEXT|" + group.getPage() + "|" + groupKey + "|" + occurrence;
    }

    private static String typeName(HitGroup group) {
        // A group with no type is saved as WORD, which matches the fallback in parsePiType.
        return group.getType() == null ? PiType.WORD.name() : group.getType().name();
    }
}
