package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.fenvavio.documents.save.MetadataChoice;

import java.io.File;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * The masking choices of one anonymization: the mask character per file
 * extension and the metadata choice, taken either from the program
 * settings ({@link #fromSettings}) or from a project ({@link #fromProject}).
 */
public final class MaskingSettings {

    /**
     * Lookups run on each call, so later changes to the settings or project config are seen by an
     * existing instance.
     */
    private final ToIntFunction<String> maskCharLookup;
    private final Supplier<MetadataChoice> metadataSupplier;

    private MaskingSettings(ToIntFunction<String> maskCharLookup,
                            Supplier<MetadataChoice> metadataSupplier) {
        this.maskCharLookup = maskCharLookup;
        this.metadataSupplier = metadataSupplier;
    }

    /** From the program settings. */
    public static MaskingSettings fromSettings(
            ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings settings) {
        return new MaskingSettings(
                extension -> settings.settingsFor(extension).getMaskChar(),
                settings::getMetadataChoice);
    }

    /** From the project's configuration. */
    public static MaskingSettings fromProject(ProjectEntity project) {
        return new MaskingSettings(
                extension -> project.config().maskCharacters().forFormat(extension),
                () -> project.config().metadataChoice().forSaves());
    }

    /** The mask character for the file's extension. */
    public char maskCharFor(File file) {
        // The lookup yields an int and is narrowed to char, so values above 0xFFFF lose their high
        // bits.
        return (char) maskCharLookup.applyAsInt(FileNames.extension(file.getName()));
    }

    /** The mask options for the file. */
    public MaskOptions maskOptionsFor(File file) {
        return ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings
                .createMaskOptions(maskCharFor(file));
    }

    /** The metadata choice for saves. */
    public MetadataChoice metadataChoice() {
        return metadataSupplier.get();
    }
}
