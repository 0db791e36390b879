/*
 * Builds and maintains the hit tree for one DocumentEntity. The tree is a list of page nodes
 * ordered by depth, each holding category nodes, which hold hit groups whose children are box
 * entries. Two maps index annotation boxes and text-hit boxes, so an annotation can be mapped back
 * to the entry that shows it. The mutating methods change the DocumentEntity and then the tree and
 * the maps, and create a page node on demand when a page has none. applyFilter walks every page,
 * category, group and entry and sets their selection flags from a text and PI-type filter.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.mapper.data.category.ManualAnonymization;
import ai.torlavio.solutions.commons.mapper.data.origin.ManualOrigin;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.AddressedTextPosition;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.FailedPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.LaidBox;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateAim;
import ai.fenvavio.documents.model.HitAddress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * A document's page groups, arranged as the nodes of the hit tree.
 */
@Slf4j
@Getter
public class DocumentTree {

    /**
     * Kept ordered by depth: every insertion goes through insertPage.
     */
    private final ObservableList<HitGroupModel> pages = FXCollections.observableArrayList();
    /**
     * Holds one box for each distinct annotation, namely the first one registered. Later boxes for
     * the same annotation are bound to it instead of being stored.
     */
    private final Map<BoxAnnotation, AnnotationBox> boxesByAnnotation = new HashMap<>();
    private final Map<TextPositionAnnotation, TextHitBox> textHitsByPosition = new HashMap<>();
    private final DocumentEntity document;

    private final String pageLabel;
    private final DocumentType documentType;
    /**
     * Built once and handed to every page node, including page nodes that pageOrCreate adds later.
     */
    private final NameResolver templateTrace;


    public DocumentTree(final DocumentEntity document) {
        this(document, "Strona");
    }

    public DocumentTree(final DocumentEntity document, final String pageLabel) {
        this(document, pageLabel, DocumentType.UNKNOWN);
    }

    /**
     * The document type also supplies the label of the pages.
     */
    public DocumentTree(final DocumentEntity document, final DocumentType documentType) {
        this(document, documentType.getPageLabel(), documentType);
    }

    private DocumentTree(
            final DocumentEntity document,
            final String pageLabel,
            final DocumentType documentType
    ) {
        this.document = document;
        this.pageLabel = pageLabel;
        this.documentType = documentType;
        // Must be set before the loop, since each page node is constructed with it.
        this.templateTrace = NameResolver.forTrace(document.getTemplateTrace());

        for (var page : document.getPages()) {
            // Failed pages get their own view model. Every other page becomes a PageGroupNode.
            final HitGroupModel node = page instanceof FailedPage failed
                    ? new FailedPageViewModel(failed, pageLabel, templateTrace)
                    : new PageGroupNode(page, pageLabel, templateTrace);
            registerPage(node);
            insertPage(node);
        }
    }

    /**
     * Inserts the page after every page of an equal or smaller depth, keeping the list ordered.
     */
    private void insertPage(final HitGroupModel page) {
        // Walks back from the end past every page of greater depth. For example, depths [0, 2, 5]
        // with a new page of depth 2: the walk starts at 3, steps to 2 because 5 > 2, and stops
        // because 2 is not greater than 2. The result is [0, 2, 2, 5], so equal depths keep their
        // insertion order.
        int position = pages.size();

        while (position > 0 && pages.get(position - 1).depth() > page.depth()) {
            --position;
        }

        pages.add(position, page);
    }

    private void registerPage(final HitGroupModel page) {
        // Indexes every box of the page: annotation boxes through registerBox, and text hits
        // directly by their position annotation.
        for (var category : page.getItems()) {
            for (var group : category.getGroups()) {
                for (var box : group.children()) {
                    if (box instanceof AnnotationBox annotationBox) {
                        registerBox(annotationBox);
                    } else if (box instanceof TextHitBox textBox) {
                        textHitsByPosition.put(textBox.annotation(), textBox);
                    }
                }
            }
        }
    }

    /**
     * A further box for an annotation already registered shares its state with the first one.
     */
    private void registerBox(final AnnotationBox box) {
        // putIfAbsent keeps the first box. A later box is bound bidirectionally to it, which first
        // sets the later box's state to the existing one's. From then on, a state change on either
        // box updates the other.
        final var existing = boxesByAnnotation.putIfAbsent(box.annotation(), box);

        if (existing != null) {
            box.stateProperty().bindBidirectional(existing.stateProperty());
        }
    }

    public List<AnnotationBox> boxesOnPage(final int page) {
        return collectBoxes(page, Function.identity());
    }

    public List<BoxAnnotation> annotationsOnPage(final int page) {
        return collectBoxes(page, AnnotationBox::annotation);
    }

    /**
     * A page is matched by depth, so every page node with that depth contributes. Only
     * AnnotationBox entries are collected, and text hits are skipped.
     */
    private <T> List<T> collectBoxes(final int page, final Function<AnnotationBox, T> mapper) {
        final List<T> result = new ArrayList<>();

        for (var node : pages) {
            if (node.depth() == page) {
                for (var category : node.getItems()) {
                    for (var group : category.getGroups()) {
                        for (var entry : group.children()) {
                            if (entry instanceof AnnotationBox box) {
                                result.add(mapper.apply(box));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }


    /**
     * Every entry of the document, pages flattened in list order.
     */
    public List<BoxEntry> allEntries() {
        return pages.stream()
                .flatMap(page -> page.getItems().stream())
                .flatMap(category -> category.getGroups().stream())
                .flatMap(group -> group.children().stream())
                .toList();
    }

    /**
     * Every hit group of the document, pages flattened in list order.
     */
    public List<HitGroupViewModel> allHitGroups() {
        return pages.stream()
                .flatMap(page -> page.getItems().stream())
                .flatMap(category -> category.getGroups().stream())
                .toList();
    }

    public void applyFilter(final String text, final Set<PiType> piTypes) {
        // The text is normalised here once, rather than for each group.
        final var filter = new SearchFilter(text, piTypes);

        for (var page : getPages()) {
            for (var category : page.getItems()) {
                // Each category's selection is set from its groups before the page recomputes its
                // own selection from its categories.
                category.setSelected(filterCategory(category, filter));
            }

            // Runs after the loop over categories, so the page sees every category's new
            // selection.
            page.refreshSelection();
        }
    }

    /**
     * A category stays selected when any of its groups matches the filter.
     */
    private boolean filterCategory(final CategoryNode category, final SearchFilter filter) {
        var anyMatched = false;

        for (var group : category.getGroups()) {
            final boolean groupMatched = filterGroup(group, category, filter);
            // Every group is filtered and gets its matching flag, even after a match is found.
            // filterGroup also sets each child's selection, so the loop must not stop early.
            group.matching().set(groupMatched);
            anyMatched |= groupMatched;
        }

        return anyMatched;
    }

    private boolean filterGroup(final HitGroupViewModel group, final CategoryNode category, final SearchFilter filter) {
        // With an empty filter text every non-null name matches, since every string contains the
        // empty string.
        final var nameMatches = filter.matches(group.label())
                // A group also matches through the name of its template.
                || category.findTemplate(group).map(TemplateGroup::getName).map(filter::matches).orElse(false);
        // A group passes only if its PI type is among the checked types and either its own name or
        // its template's name matches.
        final boolean typeAccepted = filter.accepts(group.piType()) && nameMatches;

        var anyMatched = false;

        for (var child : group.children()) {
            // When the group fails, every child is deselected. When it passes, each child is
            // selected or not through isAccepted.
            final boolean visible = typeAccepted && isAccepted(child);
            child.selectedProperty().set(visible);
            anyMatched |= visible;
        }

        return anyMatched;
    }

    /**
     * Whether an entry may be shown once its group passes the filter.
     */
    private static boolean isAccepted(final BoxEntry value) {
        // Annotation boxes follow their enabled state, and text hits are always shown. Any other
        // entry is shown only when APPROVED.
        if (value instanceof AnnotationBox annotationBox) {
            return annotationBox.isEnabledState();
        }

        if (value instanceof TextHitBox) {
            return true;
        }

        return value.getState() == BoxState.APPROVED;
    }

    public AnnotationBox findBox(final BoxAnnotation annotation) {
        return boxesByAnnotation.get(annotation);
    }

    public TextHitBox findTextHit(final TextPositionAnnotation annotation) {
        return textHitsByPosition.get(annotation);
    }

    /**
     * Adds a manually masked area to the document as a manual anonymization group of its own.
     */
    public void addBox(final BoxAnnotation box) {
        // The document is updated first. The tree then gets a new single-box group named by
        // labelOf.
        document.addBox(box);

        addManualGroup(box, HitGroup.builder()
                .name(labelOf(box))
                .type(PiType.WORD)
                .category(new ManualAnonymization(ManualOrigin.SELECTED))
        );
    }

    /**
     * Lays a box on the document together with the group that carries its name.
     */
    public void layBox(final LaidBox laid) {
        // The laid box arrives with its own group builder, so it keeps the name and category that
        // builder carries.
        document.lay(laid);

        addManualGroup(laid.box(), laid.group());
    }

    /**
     * Removes a laid box again; logs a warning when the document holds the box but the tree does not.
     */
    public void liftBox(final LaidBox lifted) {
        // The box is found through the annotation map. removeBox then updates both the document
        // and the tree.
        final var boxed = findBox(lifted.box());

        if (boxed != null) {
            removeBox(boxed);
        } else if (document.holds(lifted.box())) {
            log.warn(
                    "A box laid on page {} is on the document but not in its view, so it could not be lifted.",
                    lifted.box().getPage() + 1
            );
        }
    }

    /**
     * The template regions laid on the document.
     */
    public List<LaidBox.TemplateRegion> listTemplateRegions() {
        return document.templateRegions();
    }


    public void applyMaskSheet(final MaskSheetSummary summary) {
        document.setMaskSheetTrace(summary);
    }

    public void applyTemplateAim(final TemplateAim aim) {
        document.setTemplateAim(aim);
    }

    private void addManualGroup(final BoxAnnotation box, final HitGroup.HitGroupBuilder builder) {
        // Creates an empty page node when the box's page has none yet.
        final var page = pageOrCreate(box.getPage());

        final var group = builder.page(box.getPage())
                .content(new BoxHitContent(new HashSet<>(Set.of(box))))
                .build();

        final var inCategory = group.getCategory().getCategory();
        final var node = new HitGroupViewModel(group);

        // The group goes into the page's node for the group's category. If the page has no such
        // node, the box stays masked in the document but is not shown in the tree.
        page.getItems().stream()
                .filter(category -> category.getCategory().equals(inCategory))
                .findFirst()
                .ifPresentOrElse(
                        category -> category.getGroups().add(node),
                        () -> log.error(
                                "Page {} has no {} node; a {} box is masked but absent from the tree.",
                                box.getPage(), inCategory, group.getType()
                        )
                );

        // Runs whether or not the group was placed, so findBox can return a box whose group is
        // absent from the tree. Registration may also bind the new box to an earlier box with the
        // same annotation.
        for (var entry : node.children()) {
            if (entry instanceof AnnotationBox annotationBox) {
                registerBox(annotationBox);
            }
        }
    }

    private HitGroupModel pageOrCreate(final int page) {
        // Returns the first page node with that depth. Otherwise a node for an empty PageGroup is
        // created and inserted in depth order; it has no boxes, so there is nothing to register.
        return pages.stream()
                .filter(group -> group.depth() == page)
                .findFirst()
                .orElseGet(() -> {
                    final var created = new PageGroupNode(new PageGroup(page), pageLabel, templateTrace);
                    insertPage(created);
                    return created;
                });
    }

    public void addHitGroup(final HitGroup group) {
        insertHitGroup(group, OptionalInt.empty());
    }

    /**
     * Inserts a hit group into its page and category.
     *
     * @param at where the group will be placed in its category, or the end when there is none or the
     *           place is no more.
     */
    public void insertHitGroup(final HitGroup group, final OptionalInt at) {
        final HitGroupViewModel created = new HitGroupViewModel(group);
        // An absent index becomes Integer.MAX_VALUE, which placeHitGroup clamps to the end. Groups
        // added through here therefore go to the end of their category. Address ordering applies
        // only when replaceHitGroup moves a group with an empty index.
        placeHitGroup(created, at.isPresent() ? at : OptionalInt.of(Integer.MAX_VALUE));

        // Runs after placement, so the map points at the view model that is now in the tree.
        registerTextHits(created);
    }

    private void registerTextHits(final HitGroupViewModel group) {
        group.children().stream()
                .filter(TextHitBox.class::isInstance)
                .map(TextHitBox.class::cast)
                .forEach(textBox -> textHitsByPosition.put(textBox.annotation(), textBox));
    }

    private void unregisterTextHits(final HitGroup group) {
        // Only text content has position annotations to drop. Other content leaves the map
        // unchanged.
        if (group.getContent() instanceof final TextHitContent content) {
            content.annotations().forEach(textHitsByPosition::remove);
        }
    }

    /**
     * Replaces a hit group, found by identity, with another one.
     *
     * @return the position the replaced group held in its category, or -1 when it held none.
     */
    public int replaceHitGroup(final HitGroup original, final HitGroup replacement, final OptionalInt at) {
        // Groups are matched by identity (==), not by equals.
        for (var page : pages) {
            for (var category : page.getItems()) {
                final var children = category.getGroups();

                for (int position = 0; position < children.size(); position++) {
                    if (children.get(position).hitGroup() == original) {
                        // The original's text hits are dropped before the replacement's are
                        // registered. In the other order, annotations shared by both groups would
                        // end up removed from the map.
                        unregisterTextHits(original);
                        final HitGroupViewModel replacementGroup = new HitGroupViewModel(replacement);

                        // A replacement on the same page takes the original's slot. One on another
                        // page is removed here and placed anew, using the given index or, if
                        // empty, its address.
                        if (replacement.getPage() == page.depth()) {
                            // Stays on its page: the hit changes, the place does not.
                            document.replaceOwnHit(original, replacement);

                            children.set(position, replacementGroup);
                        } else {
                            // The hit moves to another page.
                            document.removeOwnHit(original);

                            children.remove(position);
                            placeHitGroup(replacementGroup, at);
                        }

                        registerTextHits(replacementGroup);
                        // Reports the original's former position, even when the replacement moved
                        // to another page.
                        return position;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Puts the group into its page's node of its category, at the given index or, when none is
     * given, by its address.
     */
    private void placeHitGroup(final HitGroupViewModel group, final OptionalInt at) {
        final var hitGroup = group.hitGroup();
        final var category = hitGroup.getCategory().getCategory();

        pageOrCreate(hitGroup.getPage()).getItems().stream()
                .filter(item -> item.getCategory().equals(category))
                .findFirst()
                .ifPresentOrElse(
                        node -> {
                            final var children = node.getGroups();
                            // For example, an index of Integer.MAX_VALUE in a category of 3 groups
                            // gives position 3, the end.
                            final int position = at.isPresent()
                                    // The index may lie past the end of the list.
                                    ? Math.min(at.getAsInt(), children.size())
                                    : insertionIndex(children, group);
                            children.add(position, group);

                            // Number of own hits before the inserted group.
                            final int ownIndex =
                                    (int) children.subList(0, position).stream()
                                            .filter(HitGroupViewModel::isOwn)
                                            .count();
                            document.addOwnHit(hitGroup, ownIndex);
                        },
                        () -> {
                            // Without a category node, the hit is still added to the document,
                            // using the overload without an index.
                            document.addOwnHit(hitGroup);
                            log.error(
                                    "Group {} has no {} node; an own hit is masked but absent from the tree.",
                                    hitGroup.getPage(), category
                            );
                        }
                );
    }

    /**
     * Index of the first group whose address sorts after the given group's, or the end of the list.
     */
    private static int insertionIndex(final List<HitGroupViewModel> children, final HitGroupViewModel group) {
        // isEmpty sorts false before true, so addressed hits come first. Ties are broken by
        // address index and then by range start. Two groups without an address compare equal.
        final var byAddress = Comparator.<Optional<HitAddress>, Boolean>comparing(Optional::isEmpty)
                // Addressed hits come first, ordered by their address.
                .thenComparing(address -> address.map(HitAddress::index).orElse(0))
                .thenComparing(address -> address.map(hit -> hit.range().start()).orElse(0));
        final var own = addressOf(group.hitGroup());

        for (int position = 0; position < children.size(); position++) {
            // The comparison is strict, so a new group goes after existing groups with an equal
            // address. A group without an address therefore always lands at the end. Example:
            // existing groups at (index 1, start 5) and (index 2, start 0), new group at (1, 10).
            // The first comparison is not greater and the second is, so the result is 1.
            if (byAddress.compare(addressOf(children.get(position).hitGroup()), own) > 0) {
                return position;
            }
        }

        return children.size();
    }

    private static Optional<HitAddress> addressOf(final HitGroup group) {
        // Groups without text content have no address.
        if (!(group.getContent() instanceof final TextHitContent text)) {
            return Optional.empty();
        }

        // Takes the address of the first addressed position in the order the annotations are
        // streamed.
        return text.annotations().stream()
                .map(TextPositionAnnotation::getTextPosition)
                .filter(position -> position instanceof AddressedTextPosition)
                .map(position -> ((AddressedTextPosition) position).getAddress())
                .findFirst();
    }

    /**
     * @return the position the group occupied in its category, or empty when the tree held it nowhere.
     */
    public OptionalInt removeHitGroup(final HitGroup group) {
        // The document is updated first, even if the tree holds the group nowhere.
        document.removeOwnHit(group);

        OptionalInt position = OptionalInt.empty();

        for (var page : pages) {
            for (var category : page.getItems()) {
                final var children = category.getGroups();

                // Walking backwards keeps the indexes not yet visited valid after a removal. If
                // the group occurs more than once, the reported position is the lowest index in
                // the last category scanned that held it.
                for (int i = children.size() - 1; i >= 0; i--) {
                    if (children.get(i).hitGroup() == group) {
                        children.remove(i);
                        position = OptionalInt.of(i);
                    }
                }
            }
        }

        unregisterTextHits(group);
        return position;
    }


    public void removeBox(final AnnotationBox box) {
        final var annotation = box.annotation();

        // Removes the annotation from the document and the map. The loop below then strips every
        // box with an equal annotation from the tree, including boxes that were bound to this one.
        document.removeBox(annotation);
        boxesByAnnotation.remove(annotation);

        for (var page : pages) {
            for (var category : page.getItems()) {
                // A group left with no children is removed from its category.
                category.getGroups().removeIf(group -> {
                    group.children().removeIf(child ->
                            child instanceof AnnotationBox other && other.annotation().equals(annotation)
                    );

                    return group.children().isEmpty();
                });
            }
        }
    }

    private String labelOf(final BoxAnnotation annotation) {
        // Manually drawn boxes get a fixed label. Any other box uses its word, or a fallback when
        // the word is null.
        if (annotation.getOrigin() == BoxOrigin.MANUAL) {
            return "obiekt";
        }

        return Objects.requireNonNullElse(annotation.getWord(), "nieznany");
    }


    /**
     * @param text    normalised to lowercase, blank meaning no text criterion
     * @param piTypes checked types; what is missing does not pass
     */
    private record SearchFilter(String text, Set<PiType> piTypes) {

        SearchFilter(final String text, final Set<PiType> piTypes) {
            // A null text becomes an empty string, which matches every non-null name. Otherwise
            // the text is trimmed and lowercased once, so matches() only has to lowercase the
            // value.
            this.text = text == null
                    ? ""
                    : text.trim().toLowerCase();

            this.piTypes = piTypes;
        }

        private boolean accepts(final PiType type) {
            // Membership only: a type not in the set fails.
            return piTypes.contains(type);
        }

        private boolean matches(final String value) {
            // A null value is treated as empty, so it matches only when the filter text is empty
            // too.
            return Optional.ofNullable(value)
                    .orElse("")
                    .toLowerCase()
                    .contains(text);
        }
    }
}
