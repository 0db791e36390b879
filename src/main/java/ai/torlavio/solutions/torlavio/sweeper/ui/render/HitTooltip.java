package ai.torlavio.solutions.torlavio.sweeper.ui.render;

import javafx.scene.control.Tooltip;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HitTooltip {

    private static final String STYLE = "-fx-font-size: 14px;";

    // builds a styled tooltip for a box on hover
    public static Tooltip of(String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setStyle(STYLE);
        return tooltip;
    }
}
