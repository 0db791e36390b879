package ai.torlavio.solutions.torlavio.sweeper.config;

import ai.torlavio.solutions.masker.MaskOptions;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Format-specific masking configuration.
 * 
 * Allows per-format tuning of masking behavior
 * while maintaining a common base for shared settings.
 */
public final class MaskingSettings {
    
    /**
     * Supported document extensions for scanning and masking.
     */
    public static final List<String> SUPPORTED_EXTENSIONS = List.of("txt", "csv", "docx", "xlsx");

    /**
     * Default mask character (full block).
     */
    public static final char MASK_CHAR = '█';

    /**
     * Available mask symbols for user selection in settings.
     */
    public static final List<String> MASK_SYMBOLS = List.of(
            String.valueOf(MASK_CHAR), "*", "#", "?", " ", "•");

    /**
     * New instances use this value. The field and its setter both refuse null.
     */
    public static final MetadataChoice DEFAULT_METADATA_CHOICE = MetadataChoice.REMOVE;
    
    /**
     * This map is filled only in the constructor and never changes size afterwards, so reads need
     * no locking.
     */
    private final Map<String, FormatMaskSettings> formatSettings;
    private final FormatMaskSettings defaultSettings;
    
    /**
     * Metadata handling applied to exported documents. Defaults to {@link MetadataChoice#REMOVE}.
     */
    @NonNull
    private volatile MetadataChoice metadataChoice = DEFAULT_METADATA_CHOICE;
    
    public MaskingSettings() {
        this.defaultSettings = new FormatMaskSettings();
        this.formatSettings = new HashMap<>();
        // Each supported extension gets its own settings object, so changing one format's mask
        // character does not affect the others or the default.
        SUPPORTED_EXTENSIONS.forEach(ext -> formatSettings.put(ext, new FormatMaskSettings()));
    }
    
    /**
     * Builds mask options that mask matched content with the given character.
     */
    public static MaskOptions createMaskOptions(char maskChar) {
        // The second argument is passed as null and the mode is always MASK.
        return new MaskOptions(maskChar, null, MaskOptions.RenderMode.MASK);
    }
    
    /**
     * Gets the settings for a specific format, or the default settings for an unknown or blank one.
     */
    public FormatMaskSettings settingsFor(String ext) {
        // Null, empty, or whitespace-only extensions use the shared default settings.
        if (ext == null || ext.trim().isEmpty()) {
            return defaultSettings;
        }
        // The lookup trims and lower-cases the extension, so " DOCX " finds the docx entry.
        // Extensions without a dot are expected; ".docx" falls back to the default.
        return formatSettings.getOrDefault(ext.trim().toLowerCase(), defaultSettings);
    }
    
    @NonNull
    public MetadataChoice getMetadataChoice() {
        return metadataChoice;
    }

    public void setMetadataChoice(@NonNull MetadataChoice metadataChoice) {
        this.metadataChoice = metadataChoice;
    }

    /**
     * Format-specific settings (can be customized per format).
     */
    public static class FormatMaskSettings {
        @Getter
        @Setter
        private char maskChar = MaskingSettings.MASK_CHAR;
        
        public FormatMaskSettings() {
        }
        
        public MaskOptions toMaskOptions() {
            return createMaskOptions(maskChar);
        }
    }
}
