package ai.torlavio.solutions.torlavio.sweeper.service.engine;

import ai.torlavio.solutions.torlavio.sweeper.config.AppConfig;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.DocumentMasker;
import ai.torlavio.solutions.torlavio.sweeper.profile.Profile;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationService;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.Anonymizer;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.ProfileSettingsProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.detection.OcrPageScanner;
import ai.torlavio.solutions.torlavio.sweeper.service.detection.StructureDetector;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentService;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.EditableSupport;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.ConfigScanStage;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.HeadlessScanService;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.MaskerFactory;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.MaskingScanStage;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.OcrScanStage;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Shared service instances: configuration, document analysis, scanning
 * and the anonymization pipeline.
 *
 * <p>Two constructor variants:
 * <ul>
 *   <li>{@link #ServiceContainer(Supplier)} — builds the masker via
 *       {@link MaskerFactory#create} from {@link EditableSupport#create()}.</li>
 *   <li>{@link #ServiceContainer(Supplier, DocumentMasker)} — accepts
 *       an explicit masker.</li>
 * </ul>
 */
@Getter
@Accessors(fluent = true)
public class ServiceContainer {
    /**
     * The single AppConfig is shared by all three scan stages, so they read the same settings.
     */
    private final AppConfig config;
    private final DocumentService documentService;
    private final StructureDetector resourceService;
    private final HeadlessScanService scanService;
    private final AnonymizationService anonymizationService;

    /**
     * Without an explicit masker, one is built from whatever editing support
     * EditableSupport.create() finds.
     */
    public ServiceContainer(Supplier<Profile> profileSupplier) {
        this(profileSupplier,
                MaskerFactory.create(EditableSupport.create()));
    }

    public ServiceContainer(Supplier<Profile> profileSupplier,
                            DocumentMasker documentMasker) {
        config = new AppConfig();
        documentService = new DocumentService();
        resourceService = new StructureDetector();
        // The document service is shared by scanning and callers of this container, not copied per
        // stage.
        scanService = new HeadlessScanService(
                documentService,
                new OcrScanStage(new OcrPageScanner(), config),
                new ConfigScanStage(config),
                new MaskingScanStage(config, documentMasker));
        // The profile is read through the supplier instead of being captured once, so later calls
        // can pick up a changed profile.
        anonymizationService = new AnonymizationService(
                new Anonymizer(),
                new ProfileSettingsProvider(profileSupplier));
    }
}
