/*
 * Decides which context menu a clicked box gets and builds it through ContextMenuBuilder. Manual
 * boxes get a repeat-on-every-page action and, once a mask-sheet draft is wired, scope and
 * empty-behaviour choices, each set in its own divided group. Boxes laid by a cover plan get
 * whatever the CoverPlanRectMenu registered for their origin offers. Other boxes with a usable
 * word get four cover or untick actions. The two wire methods swap the draft, the Mask Sheet menu
 * and the callbacks after construction; a built menu keeps the values current at build time, so
 * wiring must come before build to take effect.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnEveryPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.service.match.ActionFinder;
import ai.torlavio.solutions.torlavio.sweeper.service.match.SearchKey;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationSettings;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.scene.control.ContextMenu;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AnnotationContextMenuBuilder {

    private final ActionFinder annotationStateService;
    /**
     * Shared by the repeat, word and cover-plan actions, so their changes all go through the same
     * history.
     */
    private final ActionHistoryController history;

    private final ContextMenuBuilder contextMenuBuilder;

    /**
     * Null until wireMaskSheetDraft supplies one; while null, manual boxes get only the repeat
     * action.
     */
    private AnnotationSettings maskSheetDraft;
    /**
     * A no-op by default so the menu actions can run it without a null check.
     */
    private Runnable onMaskSheetChoiceChanged = () -> {};

    /**
     * Which menu to offer a box laid by a cover plan, looked up by the {@code BoxOrigin} that laid
     * it. An origin missing from this map gets no menu.
     */
    private final Map<BoxOrigin, CoverPlanRectMenu> coverPlanMenus = new EnumMap<>(Map.of(
            BoxOrigin.MASK_SHEET, new MaskSheetRectMenu(box -> null),
            BoxOrigin.TEMPLATE, new TemplateRegionMenu()
    ));
    /**
     * Also a no-op by default; it is handed to each CoverPlanRectMenuAction built, which runs it
     * only after a successful perform.
     */
    private Runnable afterCoverPlanChange = () -> {};

    public AnnotationContextMenuBuilder(ActionFinder annotationStateService,
                                        ActionHistoryController history) {
        // Uses a fresh ContextMenuBuilder; the three-argument form lets a caller supply its own.
        this(annotationStateService, history, new ContextMenuBuilder());
    }

    public AnnotationContextMenuBuilder(ActionFinder annotationStateService,
                                        ActionHistoryController history,
                                        ContextMenuBuilder contextMenuBuilder) {
        this.annotationStateService = annotationStateService;
        this.history = history;
        this.contextMenuBuilder = contextMenuBuilder;
    }

    /** Null when there is nothing worth offering. */
    public ContextMenu build(BoxEntry annotation, DocumentTree docVM) {
        // The manual check comes first, so a manual box never reaches the cover-plan or word
        // branches. With no draft wired, the second and third groups are empty, and buildGrouped
        // skips them, leaving a menu with the repeat action alone and no divider.
        if (annotation instanceof AnnotationBox entry && entry.isManual()) {
            return contextMenuBuilder.buildGrouped(List.of(
                    List.of(new RepeatBoxOnEveryPageMenuAction(history, entry.annotation(), docVM)),
                    scopeChoices(entry.annotation()),
                    emptyBehaviourChoices(entry.annotation())
            ));
        }
        // A box laid by a cover plan never falls through to the word actions; if its menu offers
        // nothing, build returns null rather than word items.
        if (annotation instanceof AnnotationBox entry && entry.annotation().getOrigin().isLaidByCoverPlan()) {
            return coverPlanMenu(entry, docVM);
        }

        // Reached by any entry that is not a manual or plan-laid AnnotationBox; when
        // SearchKey.clean leaves nothing of its word, there is nothing to cover or untick, so no
        // menu.
        if (SearchKey.clean(annotation.getWord()).isEmpty()) {
            return null;
        }

        // Fixed order: cover on this page, cover in the whole document, untick on this page,
        // untick in the whole document.
        return contextMenuBuilder.build(List.of(
                wordItem(annotation, docVM, WordMenuAction.Change.COVER, WordMenuAction.Scope.PAGE),
                wordItem(annotation, docVM, WordMenuAction.Change.COVER, WordMenuAction.Scope.DOCUMENT),
                wordItem(annotation, docVM, WordMenuAction.Change.UNTICK, WordMenuAction.Scope.PAGE),
                wordItem(annotation, docVM, WordMenuAction.Change.UNTICK, WordMenuAction.Scope.DOCUMENT)
        ));
    }

    private ContextMenuCommand wordItem(BoxEntry annotation, DocumentTree docVM,
                                        WordMenuAction.Change change, WordMenuAction.Scope scope) {
        return new WordMenuAction(annotationStateService, history, annotation, docVM, change, scope);
    }

    /**
     * Two ways to get null: no menu registered for the origin, or a registered menu whose
     * choicesFor is empty. Each choice becomes a CoverPlanRectMenuAction; the cast lets toList
     * give a List of ContextMenuCommand.
     */
    private ContextMenu coverPlanMenu(AnnotationBox laid, DocumentTree docVM) {
        CoverPlanRectMenu menu = coverPlanMenus.get(laid.annotation().getOrigin());
        if (menu == null) {
            // No menu registered for this origin: warn and offer none.
            log.warn("A box laid by {} has no menu of its own; it offers none.",
                    laid.annotation().getOrigin());
            return null;
        }
        return menu.choicesFor(laid, docVM)
                .map(choices -> contextMenuBuilder.build(choices.stream()
                        .map(choice -> (ContextMenuCommand) new CoverPlanRectMenuAction(
                                history, choice, docVM, afterCoverPlanChange))
                        .toList()))
                .orElse(null);
    }

    /**
     * Two scope choices, this box's own page or every page; empty without a draft so the group is
     * skipped.
     */
    private List<ContextMenuCommand> scopeChoices(BoxAnnotation box) {
        if (maskSheetDraft == null) return List.of();
        return List.of(
                new MaskSheetScopeMenuAction(maskSheetDraft, box, new OnPage(box.getPage()),
                        onMaskSheetChoiceChanged),
                new MaskSheetScopeMenuAction(maskSheetDraft, box, new OnEveryPage(),
                        onMaskSheetChoiceChanged)
        );
    }

    /**
     * One entry per empty behaviour listed here, three in all, each marking itself when the draft
     * already holds it.
     */
    private List<ContextMenuCommand> emptyBehaviourChoices(BoxAnnotation box) {
        if (maskSheetDraft == null) return List.of();
        return List.of(
                new MaskSheetEmptyBehaviourMenuAction(maskSheetDraft, box,
                        EmptyBehaviour.COVER_ALWAYS, onMaskSheetChoiceChanged),
                new MaskSheetEmptyBehaviourMenuAction(maskSheetDraft, box,
                        EmptyBehaviour.COVER_WHEN_TEXT_FOUND, onMaskSheetChoiceChanged),
                new MaskSheetEmptyBehaviourMenuAction(maskSheetDraft, box,
                        EmptyBehaviour.COVER_AND_REVIEW_WHEN_EMPTY, onMaskSheetChoiceChanged)
        );
    }

    /**
     * Passing a null draft turns the scope and empty-behaviour groups off again; a null callback
     * becomes a no-op.
     */
    public void wireMaskSheetDraft(AnnotationSettings draft, Runnable onChoiceChanged) {
        this.maskSheetDraft = draft;
        this.onMaskSheetChoiceChanged = onChoiceChanged == null ? () -> {} : onChoiceChanged;
    }

    /**
     * Gives a box laid by the Mask Sheet its disabling menu after construction; a null argument
     * falls back to offering nothing or doing nothing afterwards.
     */
    public void wireCoverPlanMenus(Function<AnnotationBox, HereOrEverywhere> sheetDisabling, Runnable afterChange) {
        // Replaces the Mask Sheet entry; the EnumMap copy made at the field is what allows this
        // put, since a Map.of map alone cannot be changed. A null function becomes one returning
        // null, so such boxes get no menu.
        coverPlanMenus.put(BoxOrigin.MASK_SHEET,
                new MaskSheetRectMenu(sheetDisabling == null ? box -> null : sheetDisabling));
        this.afterCoverPlanChange = afterChange == null ? () -> {} : afterChange;
    }

}
