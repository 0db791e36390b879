package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.model.BlockKind;

import java.util.Objects;
import java.util.Optional;

/**
 * What the handler knows about where its element lands: an optional {@link BlockKind} and an
 * optional {@link CopyGroup}. Both may be set.
 */
public record ElementPlacement(Optional<BlockKind> kind, Optional<CopyGroup> copyGroup) {

    public ElementPlacement {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(copyGroup, "copyGroup");
    }

    /** Nothing is known about the placement. */
    public static ElementPlacement none() {
        return new ElementPlacement(Optional.empty(), Optional.empty());
    }

    /** A placement with only a kind. */
    public static ElementPlacement ofKind(final BlockKind kind) {
        return new ElementPlacement(Optional.of(kind), Optional.empty());
    }

    /** A placement with only a copy group. */
    public static ElementPlacement ofGroup(final CopyGroup group) {
        return new ElementPlacement(Optional.empty(), Optional.of(group));
    }

    /** Whether the copy group is present with a positive copy count. */
    public boolean hasCopies() {
        // A group with a zero or negative count counts as having no copies.
        return copyGroup.filter(group -> group.copyCount() > 0).isPresent();
    }

    /** Fields this placement does not set come from the other; set fields are kept. */
    public ElementPlacement mergeWith(final ElementPlacement other) {
        // This placement wins field by field; for example, a kind here and a group only in other
        // gives this kind with other's group.
        return new ElementPlacement(kind.or(other::getKind), copyGroup.or(other::getCopyGroup));
    }

    /** @see #kind */
    public Optional<BlockKind> getKind() {
        return kind;
    }

    /** @see #copyGroup */
    public Optional<CopyGroup> getCopyGroup() {
        return copyGroup;
    }
}
