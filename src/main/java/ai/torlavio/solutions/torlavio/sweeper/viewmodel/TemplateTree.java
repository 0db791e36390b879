package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * The template nodes of a template category: its hit groups grouped by the template of their
 * field, in the order the templates first appear.
 */
final class TemplateTree {

    private final CategoryNode owner;
    private final NameResolver names;
    @Getter
    private final ObservableList<TemplateGroup> nodes = FXCollections.observableArrayList();

    TemplateTree(CategoryNode owner, NameResolver names) {
        this.owner = owner;
        this.names = names;
    }

    /**
     * Joins the template node with the same resolved name, or appends a new one; codes resolving
     * to the same name share a node.
     */
    void addField(HitGroupViewModel field) {
        String name = nameOf(field);
        TemplateGroup node = nodes.stream()
                .filter(existing -> Objects.equals(existing.getName(), name))
                .findFirst()
                .orElseGet(() -> {
                    TemplateGroup created = new TemplateGroup(name);
                    // A new template node hangs directly under the category.
                    created.setParent(owner);
                    nodes.add(created);
                    return created;
                });
        // The field's parent becomes the template node, not the category.
        field.setParent(node);
        node.getFields().add(field);
    }

    /**
     * Drops a field; a template left without fields is dropped with it.
     */
    void removeField(HitGroupViewModel field) {
        // A field found in no template node is ignored.
        findGroup(field).ifPresent(node -> {
            node.getFields().remove(field);
            if (node.getFields().isEmpty()) {
                nodes.remove(node);
            }
        });
    }

    Optional<TemplateGroup> findGroup(HitGroupViewModel field) {
        // Linear search through every node's fields.
        return nodes.stream().filter(node -> node.getFields().contains(field)).findFirst();
    }

    private String nameOf(HitGroupViewModel field) {
        String code = field.templateField() == null ? null : field.templateField().templateCode();
        // A null name from the resolver, such as for a field without a template field or code,
        // becomes "—", so all such fields share one node.
        return Objects.requireNonNullElse(names.nameOf(code), "—");
    }
}
