/*
 * Maps each editor setting to a typed preference entry, mostly under a "settings" child of the
 * given root node, with defaults from a freshly built ExportSettings. The constructor creates the
 * entries and records them in allFields through register, so resetAll and saveAll reach them in
 * creation order. EditorSettingsService writes the live values into the entries before a save and
 * reads them back on load. keepHistory lives in the root node and stays out of allFields, so a
 * reset skips it. PreferencesReset uses SETTINGS_NODE, RESET_TOLD_KEY and isKnownKey to decide
 * whether to show the card about the reset.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageOrientation;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportPageSize;
import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class EditorSettingsFields {

    static final String SETTINGS_NODE = "settings";

    /** Set once the card about the defaults reset has been shown. */
    static final String RESET_TOLD_KEY = "resetTold";

    private static final String HIDDEN_TEXT_LAYER_KEY = "enableHiddenTextLayer";
    private static final String PDF_DPI_KEY = "exportPdfDpi";
    private static final String PDF_QUALITY_KEY = "exportPdfQuality";
    private static final String PAGE_SIZE_KEY = "exportPageSize";
    private static final String PAGE_ORIENTATION_KEY = "exportPageOrientation";
    private static final String BAKE_ROTATION_KEY = "bakeManualRotation";
    private static final String OUTPUT_PREFIX_KEY = "outputNamePrefix";
    private static final String OUTPUT_SUFFIX_KEY = "outputNameSuffix";
    private static final String KEEP_HISTORY_KEY = "keepHistory";
    private static final String MASK_KEY_PREFIX = "mask.";
    private static final String MASK_KEY_SUFFIX = ".char";
    private static final String METADATA_IN_COPY_KEY = "metadataInCopy";
    private static final String OWN_TYPE_KEY_PREFIX = "ownType_";
    private static final String VISIBLE_PI_TYPES_KEY = "visiblePiTypes";

    /** Settings keys whose presence in the root node shows older stored settings. */
    private static final List<String> KNOWN_KEYS = List.of(
            HIDDEN_TEXT_LAYER_KEY, PDF_DPI_KEY, PDF_QUALITY_KEY, PAGE_SIZE_KEY,
            PAGE_ORIENTATION_KEY, BAKE_ROTATION_KEY, OUTPUT_PREFIX_KEY, OUTPUT_SUFFIX_KEY,
            VISIBLE_PI_TYPES_KEY);

    /**
     * Each field mirrors an ExportSettings property under another name: hiddenTextLayer holds
     * preserveStructure, bakeManualRotation holds fitToPage and keepHistory holds openAfterExport.
     */
    final PreferenceSetting<Boolean> hiddenTextLayer;
    final PreferenceSetting<Integer> pdfDpi;
    final PreferenceSetting<Double> pdfQuality;
    final PreferenceSetting<ExportPageSize> pageSize;
    final PreferenceSetting<ExportPageOrientation> pageOrientation;
    final PreferenceSetting<Boolean> bakeManualRotation;
    final PreferenceSetting<String> outputPrefix;
    final PreferenceSetting<String> outputSuffix;
    final PreferenceSetting<Boolean> keepHistory;
    final PreferenceSetting<MetadataChoice> metadataInCopy;

    /**
     * Keyed by file extension. The LinkedHashMap keeps the order of
     * MaskingSettings.SUPPORTED_EXTENSIONS.
     */
    private final Map<String, PreferenceSetting<Character>> maskChars = new LinkedHashMap<>();
    private final Map<PiType, PreferenceSetting<Boolean>> ownTypes = new LinkedHashMap<>();
    /**
     * Holds every setting passed through register. keepHistory is the one field not in it.
     */
    private final List<PreferenceSetting<?>> allFields = new ArrayList<>();
    private final Preferences node;

    EditorSettingsFields(Preferences preferences) {
        // Most fields read and write this child node rather than the root itself.
        this.node = preferences.node(SETTINGS_NODE);
        // A new ExportSettings supplies the default value for each field below.
        ExportSettings defaults = new ExportSettings();
        this.hiddenTextLayer = register(PreferenceSetting.booleanSetting(node,
                HIDDEN_TEXT_LAYER_KEY, defaults.isPreserveStructure()));
        this.pdfDpi = register(PreferenceSetting.intSetting(node, PDF_DPI_KEY, defaults.getDpi()));
        this.pdfQuality = register(PreferenceSetting.doubleSetting(node, PDF_QUALITY_KEY, defaults.getJpegQuality()));
        this.pageSize = register(PreferenceSetting.enumSetting(node, PAGE_SIZE_KEY,
                ExportPageSize.class, defaults.getPageSize()));
        this.pageOrientation = register(PreferenceSetting.enumSetting(node, PAGE_ORIENTATION_KEY,
                ExportPageOrientation.class, defaults.getPageOrientation()));
        this.bakeManualRotation = register(PreferenceSetting.booleanSetting(node,
                BAKE_ROTATION_KEY, defaults.isFitToPage()));
        // The value check passes only when OutputNaming.faultOf reports no fault for that part.
        this.outputPrefix = register(outputNameField(OUTPUT_PREFIX_KEY, OutputNaming.Part.PREFIX,
                defaults.getOutputNaming().prefix()));
        this.outputSuffix = register(outputNameField(OUTPUT_SUFFIX_KEY, OutputNaming.Part.SUFFIX,
                defaults.getOutputNaming().suffix()));
        // Stored in the root node, not the settings node, and left out of allFields,
        // so a reset does not touch it; saveAll commits it on its own.
        this.keepHistory = PreferenceSetting.booleanSettingKeepDefault(preferences,
                KEEP_HISTORY_KEY, defaults.isOpenAfterExport());
        // Adds one entry per supported extension with the default '█'. For an extension "ext" the
        // key is "mask.ext.char", which isKnownKey matches.
        MaskingSettings.SUPPORTED_EXTENSIONS.forEach(extension -> maskChars.put(extension,
                register(PreferenceSetting.charSetting(node, MASK_KEY_PREFIX + extension + MASK_KEY_SUFFIX, '█'))));
        this.metadataInCopy = register(PreferenceSetting.enumSetting(node, METADATA_IN_COPY_KEY,
                MetadataChoice.class, MaskingSettings.DEFAULT_METADATA_CHOICE));
        // Adds one flag per applicable type under "ownType_" plus the enum name. A flag starts
        // true only when the type is in defaultEnabledTypes.
        RuntimeDetectionSettings.applicableTypes().forEach(type -> ownTypes.put(type,
                register(PreferenceSetting.booleanSetting(node, OWN_TYPE_KEY_PREFIX + type.name(),
                        RuntimeDetectionSettings.defaultEnabledTypes().contains(type)))));
    }

    /**
     * Returns the same instance it records, so a field can be assigned and registered in one
     * expression.
     */
    private <T> PreferenceSetting<T> register(PreferenceSetting<T> setting) {
        allFields.add(setting);
        return setting;
    }

    /**
     * Both name parts share the settings node and differ only in key, part and fallback.
     */
    private PreferenceSetting<String> outputNameField(String key, OutputNaming.Part part, String fallback) {
        return PreferenceSetting.stringSetting(node, key, fallback,
                value -> OutputNaming.faultOf(part, value).isEmpty());
    }

    /**
     * Map.get returns null for an extension that is not in SUPPORTED_EXTENSIONS.
     */
    PreferenceSetting<Character> maskCharField(String extension) {
        return maskChars.get(extension);
    }

    PreferenceSetting<Boolean> ownTypeField(PiType type) {
        return ownTypes.get(type);
    }

    /** Applies the defaults reset to every registered field. */
    void resetAll() {
        allFields.forEach(PreferenceSetting::dropDefault);
    }

    /**
     * Flushes only the settings node. EditorSettingsService flushes the root node separately.
     */
    void flush() throws BackingStoreException {
        node.flush();
    }

    /**
     * keepHistory is committed after the loop because it is not in allFields.
     */
    void saveAll() {
        allFields.forEach(PreferenceSetting::commit);
        keepHistory.commit();
    }

    /**
     * The && binds tighter than ||. "mask.ext.char" matches through the prefix and suffix, while
     * "mask.ext" and "metadataInCopy" do not match.
     */
    static boolean isKnownKey(String key) {
        return KNOWN_KEYS.contains(key)
                || key.startsWith(MASK_KEY_PREFIX) && key.endsWith(MASK_KEY_SUFFIX);
    }
}
