package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.MaskedSaver;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.DocumentMasker;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.SaveFolders;
import ai.torlavio.solutions.torlavio.sweeper.maskingbridge.SaveTarget;
import ai.torlavio.solutions.torlavio.sweeper.scanning.ScannerManager;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;
import ai.fenvavio.documents.DocumentFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import lombok.experimental.UtilityClass;

/**
 * Supplies the file-masking engine sessions ({@link DocumentMasker}).
 */
@UtilityClass
public final class MaskingService {

	/** The subfolder, under the given project path, that masking work goes into. */
	private static final String MASKING_WORK_DIR = "masking-work";

	/** The shared disk effects every masked-copy write runs through: the atomic write and the plain output stream. */
	private static final SaveTarget MASKING_HANDLER = new SaveTarget() {

		// Every masked-copy write goes through the atomic write, so a failed write does not leave
		// a partial target.
		@Override
		public boolean writeTo(final Path target, final PathAction write) throws IOException {
			return SafeFiles.writeAtomically(target, write::attempt);
		}

		@Override
		public OutputStream openStream(final Path target) throws IOException {
			return SafeFiles.newOutputStream(target);
		}
	};

	/**
	 * Creates a {@link DocumentMasker} for the given facade that scans through the shared scanner.
	 */
	public static DocumentMasker createSession(final DocumentFacade facade) {
		// Every session created here scans through the single shared scanner from ScannerManager.
		return new DocumentMasker(facade, MaskingService::scanStream);
	}

	/**
	 * Creates a {@link MaskedSaver} for the given project, working in its masking work folder.
	 */
	public static MaskedSaver createMasker(final DocumentFacade facade, final Path databaseFile, final BooleanSupplier cancelled) {
		return new MaskedSaver(facade, MASKING_HANDLER, workspaceFor(databaseFile), cancelled);
	}

	/** Clears stale work left in the project's masking work folder. */
	public static void clearWork(final Path databaseFile) {
		// Uses the same folder that createMasker works in, so clearing and masking always agree on
		// the location.
		workspaceFor(databaseFile).sweepStale();
	}

	public static SaveFolders workspaceFor(final Path databaseFile) {
		// The work folder is resolved under the given path itself, not beside it.
		return new SaveFolders(databaseFile.resolve(MASKING_WORK_DIR));
	}

	/**
	 * Scans a stream through the shared scanner, cancellable through the given supplier.
	 */
	private static FileScanResult scanStream(final String name, final InputStream stream, final ScanSettings settings, final BooleanSupplier cancelled) {

		// The scan runs inside the shared cancellation handler, so the cancelled supplier can stop
		// a scan that is already running.
		return ScannerManager.getCancellation().runWith(cancelled,
				() -> ScannerManager.getScanner().scanStreamWithSettings(name, stream, settings));
	}
}
