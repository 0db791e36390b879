/*
 * Saves editor settings to a preferences node, then loads them through a new service built with
 * fresh masking and detection objects. The test checks that the returned export settings and both
 * fresh objects carry each changed value: DPI, page size, output naming, structure flag, the mask
 * character for txt and one switched-off detection type.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

import java.util.EnumSet;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The editor's settings, written to the preferences and read back by a new editor. */
class EditorSettingsServiceTest {

    /**
     * A node under a random name, so this test never reads or leaves values in another's node.
     */
    private final Preferences prefs = Preferences.userRoot().node("sweeper-test-" + UUID.randomUUID());

    @AfterEach
    void removeNode() throws Exception {
        // Removes the node and everything under it after each test.
        prefs.removeNode();
    }

    @Test
    void savedSettingsComeBackInANewEditor() {
        var masking = new MaskingSettings();
        masking.settingsFor("txt").setMaskChar('#');
        var detection = new RuntimeDetectionSettings();
        // The first applicable type is the one switched off; all the others stay enabled.
        PiType switchedOff = RuntimeDetectionSettings.applicableTypes().iterator().next();
        var enabled = EnumSet.copyOf(RuntimeDetectionSettings.applicableTypes());
        enabled.remove(switchedOff);
        detection.setEnabledTypes(enabled);
        var settings = new ExportSettings();
        settings.setDpi(150);
        // Picks the last page size, which only needs to be some value other than the default.
        settings.setPageSize(ExportPageSize.values()[ExportPageSize.values().length - 1]);
        settings.setOutputNaming(new OutputNaming("anon_", "_v1"));
        settings.setPreserveStructure(false);

        // Saving reports success with true.
        assertTrue(new EditorSettingsService(prefs, masking, detection).save(settings));

        var freshMasking = new MaskingSettings();
        var freshDetection = new RuntimeDetectionSettings();
        // The load fills the fresh masking and detection objects, as well as returning the export
        // settings.
        ExportSettings loaded = new EditorSettingsService(prefs, freshMasking, freshDetection).load();
        assertEquals(150, loaded.getDpi());
        assertEquals(settings.getPageSize(), loaded.getPageSize());
        assertEquals(new OutputNaming("anon_", "_v1"), loaded.getOutputNaming());
        assertFalse(loaded.isPreserveStructure());
        assertEquals('#', freshMasking.settingsFor("txt").getMaskChar());
        // The one type switched off before saving comes back disabled.
        assertFalse(freshDetection.isEnabled(switchedOff));
    }
}
