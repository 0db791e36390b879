package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.Tick;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewHit;
import ai.fenvavio.documents.model.HitAddress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds the {@link ViewHit view hits} of the document view from a {@link DocumentTree} and keeps
 * the links between each view, the text hits it draws and the {@link HitGroup} behind it.
 * <p>
 * An own group whose text hits all stand in one state is drawn as a single view; its group is
 * published through {@link #hitGroupOf(Tick)}. A group with a single text hit is drawn as one view
 * as well; any other group is drawn hit by hit, each view pointing back to the group's parent view.
 * <p>
 * The recorded links map a view to the hits it draws ({@link #hitsOf(Tick)}) and an element of the
 * tree to the view that draws it ({@link #viewOf(TreeNode)}).
 */
@Slf4j
public final class HitViewBuilder {

    /**
     * Orders text hits by page and then by their position on it; hits without an address go last.
     */
    private static final Comparator<TextHitBox> orderByPosition =
            Comparator.<TextHitBox>comparingInt(box -> box.address()
                            .map(HitAddress::index)
                            .orElse(Integer.MAX_VALUE))
                    .thenComparingInt(box -> box.address()
                            .map(address -> address.range().start())
                            .orElse(Integer.MAX_VALUE));

    /**
     * The parent view id of each group, keyed by the annotation of the group's first text hit.
     */
    private final Map<TextPositionAnnotation, Tick> viewByTextAnnotation = new IdentityHashMap<>();

    /**
     * The view id of each text hit that is drawn on its own.
     */
    private final Map<TextPositionAnnotation, Tick> viewByHit = new IdentityHashMap<>();

    /**
     * The text hits each view draws.
     */
    private final Map<Tick, List<TextHitBox>> hitsByView = new HashMap<>();

    /**
     * All text hits of a group, keyed by the group's parent view, so labels see the whole group
     * while {@link #hitsByView} keeps only what each view draws.
     */
    private final Map<Tick, List<TextHitBox>> allHitsByView = new HashMap<>();

    /**
     * The parent view of each view.
     */
    private final Map<Tick, Tick> parentByView = new HashMap<>();

    /**
     * The hit group of each view that draws a whole own group.
     */
    private final Map<Tick, HitGroup> groupByView = new HashMap<>();
    private long nextViewId;

    /**
     * Builds the hit views of a document tree. The recorded links of any previous build are
     * discarded.
     *
     * @param viewModel the tree to build the views from.
     * @return the views of the drawn hits, to be rendered.
     */
    public List<ViewHit> buildViews(DocumentTree viewModel) {
        // Only the per-build links are dropped; the view ids assigned to annotations survive, so a
        // rebuilt group keeps its earlier view id.
        hitsByView.clear();
        allHitsByView.clear();
        parentByView.clear();
        groupByView.clear();

        List<ViewHit> views = new ArrayList<>();
        for (HitGroupViewModel group : viewModel.allHitGroups()) {
            // The field is passed in explicitly, so every view built here lands in the same map
            // that hitsOf and viewOf read.
            views.addAll(buildGroup(group, this.hitsByView));
        }
        return views;
    }

    /**
     * Gets the text hits a view draws.
     *
     * @param view the view's {@link Tick}.
     * @return the hits the view draws; empty for an unknown view.
     */
    public List<TextHitBox> hitsOf(Tick view) {
        return hitsByView.getOrDefault(view, List.of());
    }

    /**
     * Describes a view by all text hits of its group: their words in reading order, passed to the
     * description of the first of them.
     *
     * @param view the view's {@link Tick}.
     * @return the description, unless the view's group has no hits.
     */
    public Optional<String> labelOf(Tick view) {
        // A view finds its group's full hit list through its parent, so a per-hit view is labelled
        // by the whole group, not by its one hit.
        List<TextHitBox> hits = Optional.ofNullable(parentByView.get(view))
                .map(allHitsByView::get)
                .orElse(List.of())
                .stream()
                .sorted(orderByPosition)
                .toList();
        if (hits.isEmpty()) {
            return Optional.empty();
        }
        // The words are joined in page-then-offset order; hits without an address sort last.
        String names = hits.stream().map(BoxEntry::getWord).collect(Collectors.joining(" "));
        return Optional.of(hits.getFirst().describe(names));
    }

    /**
     * Finds the view that draws an element of the tree, searching the element and its children
     * depth first for a drawn text hit.
     *
     * @param item the element.
     * @return the owning view's {@link Tick}; empty when nothing of the element was drawn.
     */
    public Optional<Tick> viewOf(TreeNode item) {
        // The stack holds the element itself first, so a text hit passed directly is looked up
        // without descending.
        Deque<TreeNode> pending = new ArrayDeque<>(List.of(item));
        while (!pending.isEmpty()) {
            TreeNode node = pending.pop();
            if (node instanceof TextHitBox box) {
                // A linear scan over all views, using the hit's equals; the first view found wins
                // when a hit is recorded under several.
                Optional<Tick> owner = hitsByView.entrySet().stream()
                        .filter(entry -> entry.getValue().contains(box))
                        .map(Map.Entry::getKey)
                        .findFirst();
                if (owner.isPresent()) {
                    return owner;
                }
            } else {
                List<TreeNode> children = node.getChildren();
                // Children are pushed in reverse so they pop in their original order, keeping the
                // search depth first and left to right.
                for (int index = children.size() - 1; index >= 0; index--) {
                    pending.push(children.get(index));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Gets the group a view draws.
     *
     * @param view the view's {@link Tick}.
     * @return the group; empty unless the view draws a whole own group.
     */
    public Optional<HitGroup> hitGroupOf(Tick view) {
        return Optional.ofNullable(groupByView.get(view));
    }

    /**
     * Forgets all recorded links, including the view ids assigned to annotations.
     */
    public void clear() {
        // Unlike buildViews, this also drops the ids kept per annotation, so the next build hands
        // out fresh ids; the counter itself keeps counting and is never reset.
        viewByTextAnnotation.clear();
        viewByHit.clear();
        hitsByView.clear();
        allHitsByView.clear();
        parentByView.clear();
        groupByView.clear();
    }

    private Tick newViewId() {
        // Ids only grow, so an id handed out once is never handed to another annotation by this
        // builder.
        return new Tick(nextViewId++);
    }

    /**
     * Draws one group: a single view when the group is own and all its text hits stand in one
     * state, or when it has a single text hit; otherwise one view per text hit.
     */
    private List<ViewHit> buildGroup(HitGroupViewModel evaluatorGroup,
                                     Map<Tick, List<TextHitBox>> hitsByView) {
        List<TextHitBox> textHits = textHitsOf(evaluatorGroup);
        if (textHits.isEmpty()) {
            return List.of();
        }
        // The group's view id is keyed by the identity of its first text hit's annotation, so the
        // same annotation object yields the same id across builds.
        Tick parent = viewByTextAnnotation.computeIfAbsent(
                textHits.getFirst().annotation(), annotation -> newViewId());
        // Recorded before branching, so labelOf sees every hit of the group whichever way it is
        // drawn.
        this.allHitsByView.put(parent, textHits);

        if (evaluatorGroup.isOwn()
                && textHits.stream().map(TextHitBox::getState).distinct().count() == 1) {
            this.groupByView.put(parent, evaluatorGroup.hitGroup());
            return List.of(buildView(parent, parent, textHits, true, hitsByView));
        } else if (textHits.size() == 1) {
            return List.of(buildView(parent, parent, textHits, false, hitsByView));
        } else {
            // Each hit gets its own id by annotation identity, while all of them point to the
            // group's parent id.
            return textHits.stream()
                    .map(textHit -> buildView(
                            viewByHit.computeIfAbsent(textHit.annotation(), annotation -> newViewId()),
                            parent,
                            List.of(textHit),
                            false,
                            hitsByView))
                    .toList();
        }
    }

    private ViewHit buildView(Tick viewId, Tick parentId, List<TextHitBox> textHits,
                              boolean approved, Map<Tick, List<TextHitBox>> hitsByView) {
        // This replaces any hits recorded earlier for the same id in this build.
        hitsByView.put(viewId, textHits);
        parentByView.put(viewId, parentId);
        List<HitAddress> addresses = new ArrayList<>();
        textHits.forEach(textHit -> addressOf(textHit).ifPresent(addresses::add));
        // The view takes the first hit's state; in the own-group branch all hits share it.
        BoxState state = textHits.getFirst().getState();
        if (approved && state != BoxState.APPROVED) {
            log.warn("An own hit stands {} rather than approved; it is drawn as a hit of the engine.", state);
        }
        // The approved flag holds only for an own group whose shared state is APPROVED; otherwise
        // the view is drawn as an engine hit.
        return new ViewHit(viewId, addresses, List.of(), state, approved && state == BoxState.APPROVED, parentId);
    }

    /**
     * Gets the text hits among a group's children.
     */
    private static List<TextHitBox> textHitsOf(HitGroupViewModel evaluatorGroup) {
        return evaluatorGroup.children().stream()
                .filter(TextHitBox.class::isInstance)
                .map(TextHitBox.class::cast)
                .toList();
    }

    /**
     * Gets a text hit's address; a hit without one is logged and has no place on the document
     * view.
     *
     * @param textHit the text hit.
     * @return the address, if any.
     */
    private static Optional<HitAddress> addressOf(TextHitBox textHit) {
        // The address is passed through unchanged; logging is the only effect of a missing one.
        Optional<HitAddress> address = textHit.address();
        if (address.isEmpty()) {
            log.warn("A text hit of type {} has no masking library address; it has no place on the document view.",
                    textHit.getPiType());
        }
        return address;
    }
}
