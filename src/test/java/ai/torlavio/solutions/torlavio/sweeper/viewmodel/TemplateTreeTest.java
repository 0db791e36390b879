/*
 * Builds pages whose hits carry a template category and a TemplateField, then inspects the page's
 * DOCUMENT_TEMPLATE node. Its items are one TemplateGroup per template name, in the order the hits
 * were added. A template whose last hit is removed from getGroups disappears from items. A
 * template counts as selected while any of its fields' boxes is selected, and the category follows
 * once none is.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.mapper.data.category.DocumentTemplateAnonymization;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The template category of a page shows its hit groups under one node per template, and those
 * nodes follow the selection of their fields.
 */
class TemplateTreeTest {

    /**
     * Every hit built here is on page 0, is of type ADDRESS, has one text annotation, and uses the
     * field name both as its name and in its TemplateField.
     */
    private static HitGroup field(String template, String field) {
        var position = new TextPosition(TextType.PARA, 0, 0, 0, 0, 3, field);
        return HitGroup.builder().page(0).type(PiType.ADDRESS).name(field)
                .category(new DocumentTemplateAnonymization())
                .content(new TextHitContent(new HashSet<>(Set.of(new TextPositionAnnotation(position)))))
                .templateField(new TemplateField(template, field))
                .build();
    }

    /**
     * Fails the test through orElseThrow if the page has no template category node.
     */
    private static CategoryNode templatesOf(PageGroupNode page) {
        return page.getItems().stream()
                .filter(node -> node.getCategory() == Category.DOCUMENT_TEMPLATE)
                .findFirst().orElseThrow();
    }

    @Test
    void fieldsStandUnderTheirTemplateAndEmptyTemplatesGo() {
        PageGroup group = new PageGroup(0);
        // Two fields of "umowa" and one of "faktura" give two template nodes.
        group.getHits().addAll(List.of(field("umowa", "nazwisko"), field("umowa", "adres"), field("faktura", "nip")));
        CategoryNode templates = templatesOf(new PageGroupNode(group, "Strona", NameResolver.forTrace(null)));

        List<? extends TreeNode> nodes = templates.items();
        // Order follows the first hit of each template: umowa before faktura.
        assertEquals(List.of("umowa", "faktura"), nodes.stream().map(node -> ((TemplateGroup) node).getName()).toList());
        assertEquals(2, ((TemplateGroup) nodes.getFirst()).getFields().size());

        // Removes the only faktura hit, so items, read again, no longer holds a faktura node.
        templates.getGroups().removeIf(hit -> hit.label().equals("nip"));
        assertEquals(List.of("umowa"), templates.items().stream().map(node -> ((TemplateGroup) node).getName()).toList());
    }

    @Test
    void aTemplateIsSelectedWhileAnyOfItsFieldsIs() {
        PageGroup group = new PageGroup(0);
        group.getHits().addAll(List.of(field("umowa", "nazwisko"), field("umowa", "adres")));
        CategoryNode templates = templatesOf(new PageGroupNode(group, "Strona", NameResolver.forTrace(null)));
        TemplateGroup umowa = (TemplateGroup) templates.items().getFirst();

        // Clears every box of the first umowa field; the second field is still selected, so umowa
        // stays selected.
        templates.getGroups().getFirst().children().forEach(box -> box.setSelected(false));
        assertTrue(umowa.isSelected());
        // With both fields cleared, neither the template nor the category node counts as selected.
        templates.getGroups().get(1).children().forEach(box -> box.setSelected(false));
        assertFalse(umowa.isSelected());
        assertFalse(templates.isSelected());
    }
}
