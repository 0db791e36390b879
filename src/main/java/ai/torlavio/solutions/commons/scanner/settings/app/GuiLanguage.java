/*
 * Lists the supported GUI languages, each constant carrying a human-readable display name exposed
 * through getLanguage().
 */
package ai.torlavio.solutions.commons.scanner.settings.app;

import lombok.Getter;

@Getter
public enum GuiLanguage
{
    PL("Polski"),
    EN_GB("British English"),
    EN_US("American English");

    private final String language;

    GuiLanguage(String lang)
    {
        this.language = lang;
    }
}
