package ai.torlavio.solutions.torlavio.sweeper.service.engine;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.DocumentMasker;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationService;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizedPdfWriter;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.ScopePolicy;
import ai.torlavio.solutions.torlavio.sweeper.service.detection.OcrPageScanner;
import ai.torlavio.solutions.torlavio.sweeper.service.detection.StructureDetector;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.DocumentScanner;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.FileScanner;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.HeadlessScanService;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.MaskingService;
import ai.torlavio.solutions.torlavio.sweeper.service.scan.PageScanner;

import java.util.function.Supplier;

import lombok.Getter;

/**
 * Shared service instances: configuration, document analysis, scanning
 * and the anonymization pipeline.
 *
 * <p>Two constructor variants:
 * <ul>
 *   <li>{@link #ServiceContainer(Supplier)} — builds the masker via
 *       {@link MaskingService#createSession} from {@link MaskingFormats#library()}.</li>
 *   <li>{@link #ServiceContainer(Supplier, DocumentMasker)} — accepts
 *       an explicit masker.</li>
 * </ul>
 */
@Getter
public class ServiceContainer {
    /**
     * The single config is shared by all three scan stages, so they read the same settings.
     */
    private final RuntimeDetectionSettings config;
    private final DocumentLoader documentService;
    private final StructureDetector resourceService;
    private final HeadlessScanService scanService;
    private final AnonymizationService anonymizationService;

    /**
     * Without an explicit masker, one is built over the masking library's formats.
     */
    public ServiceContainer(Supplier<ExtensionSet> profileSupplier) {
        this(profileSupplier,
                MaskingService.createSession(MaskingFormats.library()));
    }

    public ServiceContainer(Supplier<ExtensionSet> profileSupplier,
                            DocumentMasker documentMasker) {
        config = new RuntimeDetectionSettings();
        documentService = new DocumentLoader();
        resourceService = new StructureDetector();
        // The document service is shared by scanning and callers of this container, not copied per
        // stage.
        scanService = new HeadlessScanService(
                documentService,
                new PageScanner(new OcrPageScanner(), config),
                new FileScanner(config),
                new DocumentScanner(config, documentMasker));
        // The profile is read through the supplier instead of being captured once, so later calls
        // can pick up a changed profile.
        anonymizationService = new AnonymizationService(
                new AnonymizedPdfWriter(),
                new ScopePolicy(profileSupplier));
    }
}
