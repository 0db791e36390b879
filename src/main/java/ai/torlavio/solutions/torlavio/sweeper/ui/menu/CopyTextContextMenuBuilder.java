/*
 * Offers copying text to the system clipboard from a tree node: a box's word, a hit group's words
 * joined, or a page's text rebuilt by LayoutTextExporter in original or anonymized form.
 * offersCopy decides whether any menu appears, then buildFor picks items by node type. The text is
 * worked out only when an item is clicked, not while the menu is built.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.menu;

import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.service.export.LayoutTextExporter;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupViewModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CopyTextContextMenuBuilder {

    private final LayoutTextExporter textExporter;

    public CopyTextContextMenuBuilder() {
        this(new LayoutTextExporter());
    }

    public CopyTextContextMenuBuilder(LayoutTextExporter textExporter) {
        this.textExporter = textExporter;
    }

    // Null, not an empty menu, when the node offers nothing to copy.
    public ContextMenu buildFor(TreeNode node) {
        // Past this check the node is a BoxEntry, a HitGroupViewModel or a HitGroupModel, since
        // offersCopy returns false for anything else, null included; this is what keeps the cast
        // below from failing.
        if (!offersCopy(node)) {
            return null;
        }
        if (node instanceof BoxEntry box) {
            // The word is read when the item is clicked, not when the menu is built.
            return menu(item("Kopiuj tekst", () -> copy(box.getWord())));
        }
        if (node instanceof HitGroupViewModel matchGroup) {
            return menu(item("Kopiuj tekst", () -> copy(joinWords(matchGroup))));
        }
        HitGroupModel pageNode = (HitGroupModel) node;
        return menu(
                item("Kopiuj tekst strony (oryginał)", () -> copy(pageText(pageNode.getGroup(), false))),
                item("Kopiuj tekst strony (zanonimizowany)", () -> copy(pageText(pageNode.getGroup(), true))));
    }

    // Whether the menu appears at all, decided apart from the click handlers in buildFor.
    static boolean offersCopy(TreeNode node) {
        if (node instanceof BoxEntry box) {
            // Manual boxes offer no copy.
            return !box.isManual();
        }
        if (node instanceof HitGroupViewModel matchGroup) {
            // A group offers copy unless every child is manual; an empty group also offers none,
            // as allMatch on no children is true.
            return !matchGroup.children().stream().allMatch(BoxEntry::isManual);
        }
        // Pages offer copy only when their group has box content.
        return node instanceof HitGroupModel pageNode && pageNode.getGroup().hasBoxContent();
    }

    private static String joinWords(HitGroupViewModel hit) {
        // Null and blank words are dropped: "Jan", " ", "Kowalski" become "Jan Kowalski".
        return hit.children().stream()
                .map(BoxEntry::getWord)
                .filter(word -> word != null && !word.isBlank())
                .collect(Collectors.joining(" "));
    }

    private String pageText(PageGroup page, boolean anonymized) {
        StringWriter writer = new StringWriter();
        try {
            // The page is written alone in FLOW layout; the flag picks original or anonymized
            // text.
            textExporter.write(List.of(page), writer, new LayoutTextExporter.LayoutOptions(
                    LayoutTextExporter.Layout.FLOW, anonymized));
        } catch (IOException e) {
            // On failure the log records it and whatever was written before it is returned,
            // possibly empty, which copy then ignores.
            log.error("Failed to reconstruct page text for clipboard", e);
        }
        return writer.toString();
    }

    private static void copy(String text) {
        // Null or empty text leaves the clipboard as it was.
        if (text == null || text.isEmpty()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    private static MenuItem item(String label, Runnable action) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> action.run());
        return item;
    }

    private static ContextMenu menu(MenuItem... items) {
        return new ContextMenu(items);
    }

}
