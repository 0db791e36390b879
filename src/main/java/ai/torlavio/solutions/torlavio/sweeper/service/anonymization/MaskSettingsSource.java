package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.service.setting.EditorSettingsHolder;

import java.io.File;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Assembles a save's {@link AnonymizationService.ExportOptions} from the live
 * settings, and gives the current edition. Every read goes to the live
 * sources, so a choice made after startup counts.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class MaskSettingsSource {

    private final EditorSettingsHolder settings;
    private final Supplier<MaskingSettings> sessionSupplier;

    private final Supplier<Edition> editionSupplier;

    /** The current edition. */
    public Edition getEdition() {
        return editionSupplier.get();
    }

    /**
     * Assembles the export options for rendering {@code source}. A text-based
     * format takes the masking settings' mask options and metadata choice; a PDF
     * or an image takes the export settings' flatten toggle, quality, page size,
     * orientation and metadata flag.
     */
    public AnonymizationService.ExportOptions exportFor(File source) {
        // The type decides which settings are read: the text path takes the live session's mask
        // options and metadata choice, others the export settings.
        if (DocumentTypes.typeOf(source).isTextBased()) {
            MaskingSettings session = sessionSupplier.get();
            return new AnonymizationService.ExportOptions(session.maskOptionsFor(source), session.metadataChoice());
        }
        ExportSettings cfg = settings.getSettings();
        // The metadata flag is taken from the fit-to-page setting, and flatten from
        // preserve-structure; the mask options stay null and the metadata empty to satisfy the
        // record's pairing rule.
        return new AnonymizationService.ExportOptions(cfg.isPreserveStructure(), null,
                new PdfQuality(cfg.getDpi(), (float) cfg.getJpegQuality()),
                cfg.getPageSize(), cfg.getPageOrientation(), cfg.isFitToPage(), Optional.empty());
    }

}
