/*
 * Fixed fill colours for approved and indeterminate boxes.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.render;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import javafx.scene.paint.Color;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HitColors {

    public static final Color APPROVED = Color.web("#ffd966");
    public static final Color INDETERMINATE = Color.web("#a4c2f4");

    public static Color of(BoxState state) {
        // Any state other than APPROVED, including REJECTED or null, gets the indeterminate
        // colour.
        return state == BoxState.APPROVED ? APPROVED : INDETERMINATE;
    }
}
