/*
 * Names the single kind of wait, licence, with a lowercase label.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import java.util.Locale;

public enum MaskSheetWait {
    LICENCE;

    /// Lowercase name.
    public String label() {
        return name().toLowerCase(Locale.ROOT);
    }
}
