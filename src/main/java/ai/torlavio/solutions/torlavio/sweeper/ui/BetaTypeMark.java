package ai.torlavio.solutions.torlavio.sweeper.ui;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;

import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The "BETA" badge for types and formats whose handling is still in beta.
 *
 * <p>It shows up after the text of a labeled control, on a menu item, and on a save
 * menu item. Which types are in beta is decided by one set in the settings, and the
 * badges are all derived from it.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class BetaTypeMark {
    private static final String TEXT = "BETA";
    private static final double GAP = 6;

    /** Sticks the badge to the right of a labeled control's text. */
    public static void markIfBeta(Labeled label, PiType piType) {
        // Setting the graphic to null clears a badge left from an earlier type, so the same label
        // can be re-marked when its type changes.
        label.setGraphic(markFor(piType));
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setGraphicTextGap(GAP);
    }

    /** As above, for a type given by its name. */
    public static void markIfBeta(Labeled label, String piTypeName) {
        // An unknown or blank name gives no type and so no badge; the control still gets the
        // right-hand layout and gap.
        markIfBeta(label, typeNamed(piTypeName));
    }

    /** Badge on a menu item. */
    public static void markIfBeta(MenuItem item, PiType piType) {
        item.setGraphic(markFor(piType));
    }

    /** Same badge, but for a save menu that talks about a format rather than a type. */
    public static void markIfSavedAsABeta(MenuItem item, DocumentType format) {
        // Decided by the save warnings for the format, not by the beta type set, so both sources
        // must agree for badges to match.
        item.setGraphic(SaveWarnings.hasBetaWarning(format) ? newMark() : null);
    }

    private static Node markFor(PiType piType) {
        // A null type never gets a badge; only types in the settings' organization set do.
        return piType != null && RuntimeDetectionSettings.ORGANIZATION_TYPES.contains(piType)
                ? newMark() : null;
    }

    /**
     * A new label each time, because one JavaFX node can sit in only one parent at once.
     */
    private static Label newMark() {
        var mark = new Label(TEXT);
        mark.getStyleClass().add("beta-mark");
        return mark;
    }

    /**
     * Null for blank or unknown names instead of throwing, so a stale or mistyped name just shows
     * no badge.
     */
    private static PiType typeNamed(String piTypeName) {
        if (piTypeName == null || piTypeName.isBlank()) {
            return null;
        }
        try {
            return PiType.valueOf(piTypeName);
        } catch (IllegalArgumentException unknownName) {
            return null;
        }
    }
}
