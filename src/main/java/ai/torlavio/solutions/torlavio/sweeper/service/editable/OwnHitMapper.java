package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.mapper.data.category.ManualAnonymization;
import ai.torlavio.solutions.commons.mapper.data.origin.ManualOrigin;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.OwnHitSnapshot;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.SavedAddress;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.service.document.TextDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.MatchFlag;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.PageIndexes;
import ai.fenvavio.documents.model.HitAddress;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Conversion of own hits between their forms: the address list, the hit group, and the snapshot a
 * session keeps. Stateless.
 */
@Slf4j
@UtilityClass
public class OwnHitMapper {

    /** The marks' words are joined with a single space. */
    private static final String SEPARATOR = " ";

    /** The own hit of the given addresses in the document. */
    public static HitGroup fromDocumentAddresses(final TextDocument document,
                                                 final List<HitAddress> addresses) {
        // The flag comes from the document's model and lands only on marks in part 0; restored
        // hits pass 0 instead.
        return buildOwnHit(document.documentType(), addresses, MatchFlag.matchFlag(document.model()));
    }

    /** An own hit of one approved mark per address; a mark in part 0 takes the given flag. */
    public static HitGroup buildOwnHit(final DocumentType type, final List<HitAddress> addresses,
                                       final int pdfPage) {
        // An empty list has no first address to take the page from, so it is refused before
        // anything is built.
        if (addresses.isEmpty()) throw new IllegalArgumentException("An own hit needs at least one address");
        // A linked set keeps the marks in address order and drops an address given twice, since
        // equal positions make equal marks.
        final Set<TextPositionAnnotation> annotations = new LinkedHashSet<>();
        for (final HitAddress address : addresses) {
            // Only part 0 carries the flag; every later part gets 0. The position numbers parts
            // from 1, so part 2 is stored as 3.
            final int flag = address.index() == 0 ? pdfPage : 0;
            annotations.add(new TextPositionAnnotation(
                    new AddressedTextPosition(TextType.PARA, address.index() + 1, flag, address), BoxState.APPROVED));
        }
        // The page follows the first address only, even when later addresses fall on other pages.
        return HitGroup.builder()
                .page(PageIndexes.pageIndexOf(type, addresses.getFirst()))
                .type(PiType.WORD)
                .name(joinAddressTexts(addresses))
                .category(new ManualAnonymization(ManualOrigin.SELECTED))
                .content(new TextHitContent(annotations))
                .own(true)
                .build();
    }

    /** The own hit without the given parts. */
    public static HitGroup removeParts(final HitGroup hit, final Collection<TextPositionAnnotation> parts,
                                       final DocumentType type) {
        // Only own text hits may lose parts; a scanner hit or a non-text hit is refused whole.
        if (!(hit.getContent() instanceof TextHitContent content) || !hit.isOwn())
            throw new IllegalArgumentException("Only an own hit's text parts can be taken off");
        final Set<TextPositionAnnotation> rest = new LinkedHashSet<>(content.annotations());
        // containsAll is checked first so that a foreign part fails rather than being silently
        // ignored; removing every part is refused too, since an own hit needs at least one mark.
        if (!rest.containsAll(parts) || !rest.removeAll(parts) || rest.isEmpty())
            throw new IllegalArgumentException("The parts must be the own hit's, and not all of them");
        // a TXT or DOCX hit takes the page of the first part left; any other keeps its page
        final int page = type != DocumentType.TXT && type != DocumentType.DOCX ? hit.getPage()
                : PageIndexes.pageIndexOf(type, MaskingPlans.addressOf(rest.iterator().next().getTextPosition()));
        // The name is rebuilt from the marks left, in their kept order, so it no longer holds the
        // removed words.
        return HitGroup.builder()
                .page(page)
                .type(hit.getType())
                .name(joinAddressTexts(rest.stream()
                        .map(annotation -> MaskingPlans.addressOf(annotation.getTextPosition())).toList()))
                .category(hit.getCategory())
                .content(new TextHitContent(rest))
                .own(true)
                .build();
    }

    /**
     * Addresses with texts "Jane" and "Doe" give the name "Jane Doe".
     */
    private static String joinAddressTexts(final List<HitAddress> addresses) {
        return addresses.stream().map(HitAddress::text).collect(Collectors.joining(SEPARATOR));
    }

    /** The own hit a snapshot keeps, at the page the document gives its first part. */
    public static HitGroup restoreOwnHit(final DocumentType type, final OwnHitSnapshot snapshot) {
        // A restored hit carries flag 0 on its part-0 marks, not the model's flag, since no model
        // is at hand here.
        return buildOwnHit(type, snapshot.addresses().stream().map(SavedAddress::toAddress).toList(), 0);
    }

    /** The page's hits that are not own hits. */
    public static List<HitGroup> nonOwnHits(final PageGroup page) {
        // The result is a new list; the page's own hits stay in the page.
        return page.getHits().stream().filter(hit -> !hit.isOwn()).toList();
    }

    /** Snapshots of the document's own hits. */
    public static List<OwnHitSnapshot> snapshotOwnHits(final DocumentEntity document) {
        // Pages are walked in their order and each page's hits in theirs, so the snapshots follow
        // that order.
        return document.getPages().stream()
                .flatMap(page -> page.getHits().stream())
                .filter(HitGroup::isOwn)
                .map(OwnHitMapper::snapshotOwnHit)
                .toList();
    }

    /** Adds the session's own hits to the document, leaving out those with no address. */
    public static void restoreOwnHits(final ReviewSession session, final DocumentEntity document) {
        // A session with no file name is typed as an empty path rather than failing on null.
        final DocumentType type = DocumentTypes.typeOf(
                new File(Objects.requireNonNullElse(session.getFileName(), "")));
        for (final OwnHitSnapshot snapshot : session.getOwnHits()) {
            // buildOwnHit would throw on an empty address list, so such a snapshot is skipped with
            // a warning and the rest still load.
            if (snapshot.addresses().isEmpty()) {
                log.warn("Left out an own hit with no address that the session of {} keeps.", session.getFileId());
                continue;
            }
            document.addOwnHit(OwnHitMapper.restoreOwnHit(type, snapshot));
        }
    }

    /** What the document holds of its own hit, to be written down in the session. */
    public static OwnHitSnapshot snapshotOwnHit(final HitGroup hit) {
        // Any non-text content is refused even when the hit is marked own.
        if (!(hit.getContent() instanceof TextHitContent content))
            throw new IllegalArgumentException("An own hit is text");
        // Sorting by part, then by span start, makes the snapshot independent of the order the
        // marks were added in.
        final Comparator<HitAddress> byPartTextAndStart =
                Comparator.comparingInt(HitAddress::index).thenComparingInt(address -> address.range().start());
        return new OwnHitSnapshot(content.annotations().stream()
                .map(annotation -> MaskingPlans.addressOf(annotation.getTextPosition()))
                .sorted(byPartTextAndStart)
                .map(SavedAddress::of)
                .toList());
    }
}
