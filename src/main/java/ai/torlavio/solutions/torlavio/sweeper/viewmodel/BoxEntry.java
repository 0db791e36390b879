/*
 * Common contract for the review tree's leaf boxes, implemented only by AnnotationBox and
 * TextHitBox. Besides state and word access, it builds the display text and draws on the parent
 * group when that parent is a HitGroupViewModel.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;

import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;

public sealed interface BoxEntry extends TreeNode permits AnnotationBox, TextHitBox {

    @Override
    default Stream<BoxEntry> leafStream() {
        // A leaf's stream holds only itself.
        return Stream.of(this);
    }

    ObjectProperty<BoxState> stateProperty();

    void setState(BoxState state);

    BoxState getState();

    PiType getPiType();

    String getWord();

    boolean matchesWord(String query);

    default boolean isManual() {
        return false;
    }

    default String describe(String fallback) {
        // A parent of any other type, or no parent, is treated as having no group.
        HitGroupViewModel group = getParent() instanceof HitGroupViewModel parentGroup ? parentGroup : null;
        if (group != null && group.tooltipText() != null) {
            return group.tooltipText();
        }
        // Groups laid by the cover plan show the group label plus the PI type suffix.
        if (group != null && group.category() != null && group.category().isLaidByCoverPlan()) {
            return group.label() + piTypeSuffix();
        }
        String name = group != null ? group.label() : fallback;
        // Only a group label of "obiekt" gives the manual caption; every other case uses fallback,
        // not the group label, plus the suffix.
        return "obiekt".equals(name) ? "Zaznaczone ręcznie" : fallback + piTypeSuffix();
    }

    default String displayText() {
        return describe(getWord());
    }

    private String piTypeSuffix() {
        PiType currentPiType = getPiType();
        // No suffix for a missing type or for plain WORD; otherwise the type label goes on a new
        // line.
        if (currentPiType == null || currentPiType == PiType.WORD) {
            return "";
        }
        // Types in RuntimeDetectionSettings.ORGANIZATION_TYPES get a BETA marker.
        return "\n" + PiTypeLabels.labelOf(currentPiType) + (RuntimeDetectionSettings.ORGANIZATION_TYPES.contains(currentPiType) ? " (BETA)" : "");
    }
}
