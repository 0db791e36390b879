/*
 * Builds a font glyph from an icon literal and tags it with the shared app-icon style class so
 * stylesheets can style every such glyph alike.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.icon;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.kordamp.ikonli.javafx.FontIcon;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AppIcon {

    public static FontIcon of(String iconLiteral) {
        FontIcon icon = new FontIcon(iconLiteral);
        icon.getStyleClass().add("app-icon");
        return icon;
    }

}
