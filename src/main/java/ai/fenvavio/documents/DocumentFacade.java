package ai.fenvavio.documents;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.format.FormatInput;
import ai.fenvavio.documents.format.FormatSave;
import ai.fenvavio.documents.internal.container.ContainerDetector;
import ai.fenvavio.documents.internal.guard.SafeFormats;
import ai.fenvavio.documents.internal.packaged.PackagedFormat;
import ai.fenvavio.documents.internal.dispatch.ContentFilter;
import ai.fenvavio.documents.internal.leftover.LeftoverSearch;
import ai.fenvavio.documents.internal.mapping.SearchMatcher;
import ai.fenvavio.documents.internal.notice.NoticeCounts;
import ai.fenvavio.documents.internal.notice.RedactedText;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.PlanCountedCodes;
import ai.fenvavio.documents.plan.PlanOutcome;
import ai.fenvavio.documents.plan.PlanRequest;
import ai.fenvavio.documents.plan.Planner;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.read.StandardReadRefusal;
import ai.fenvavio.documents.save.LeftoverOutcome;
import ai.fenvavio.documents.save.LeftoverRefusal;
import ai.fenvavio.documents.save.LeftoverRequest;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveOutcome;
import ai.fenvavio.documents.save.SaveRefusal;
import ai.fenvavio.documents.save.SaveRequest;
import ai.fenvavio.documents.save.SaveResult;
import ai.fenvavio.documents.scan.MappingResult;
import ai.fenvavio.documents.scan.RawHit;
import ai.fenvavio.documents.scan.ScanText;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Reads, searches, plans and saves masking operations on documents in the registered
 * formats.
 */
public final class DocumentFacade {
	private final FormatRegistry formats;

	/**
	 * Creates a facade for the given formats.
	 *
	 * @param formats a format registry
	 * @throws NullPointerException if {@code formats} is null
	 */
	public DocumentFacade(FormatRegistry formats) {
		this.formats = Objects.requireNonNull(formats, "formats");
	}

	/**
	 * Reads a whole document of one format.
	 *
	 * @param request the request
	 * @return the outcome
	 * @throws NullPointerException if {@code request} is null
	 */
	public ReadOutcome read(ReadRequest request) {
		Objects.requireNonNull(request, "request");
		// The size check comes first so an oversized input is refused before any format lookup or
		// container sniffing touches its bytes.
		if (request.bytes().length > DocumentLimits.getMaxArchiveBytes()) {
			return new ReadOutcome.Failed(StandardReadRefusal.TOO_LARGE);
		}
		if (request.cancel().getAsBoolean()) {
			return new ReadOutcome.Failed(StandardReadRefusal.CANCELLED);
		}
		var formats = this.formats.findFormat(request.declaredExtension());
		if (formats.isEmpty()) {
			return new ReadOutcome.Failed(StandardReadRefusal.NO_REGISTERED_FORMAT);
		}
		var format = formats.get();
		// Unknown read options throw instead of returning a refusal, since they are a caller error
		// rather than a property of the document.
		checkReadOptions(format, request);
		var container = ContainerDetector.detect(request.bytes());
		// A zip without a part list is damaged for zip-only formats and plain data for the rest.
		if (container == ContainerKind.ZIP_WITHOUT_PART_LIST) {
			// A zip lacking its part list cannot be a valid document for a format that only reads
			// zip packages, so it is reported as damaged rather than as another format.
			if (hasZipPackage(format)) {
				return new ReadOutcome.Failed(StandardReadRefusal.DAMAGED);
			}
			container = ContainerKind.OTHER;
		}
		// A format is only handed containers it declared, so its reader never sees a layout it did
		// not ask for.
		if (!format.containerKinds().contains(container)) {
			return new ReadOutcome.Failed(StandardReadRefusal.NOT_THIS_FORMAT);
		}
		return SafeFormats.readGuarded(format,
				new FormatInput(request.bytes(), container, request.options(), request.cancel()));
	}

	// True for formats that are read only from zip packages.
	private static boolean hasZipPackage(DocumentFormat format) {
		var containers = format.containerKinds();
		// A format that also accepts OTHER can take plain data, so it does not count as zip-only
		// even when it lists zip containers.
		return !containers.contains(ContainerKind.OTHER)
				&& (containers.contains(ContainerKind.ZIP_WITH_CONTENT_TYPES)
						|| containers.contains(ContainerKind.ZIP_WITH_MIMETYPE));
	}

	private static void checkReadOptions(DocumentFormat format, ReadRequest request) {
		for (var option : request.options()) {
			if (!format.acceptsPart(option)) {
				throw new MaskingException(
						"Format " + format.formatName() + " has no read option " + option.name());
			}
		}
	}

	/**
	 * The document's text for searching.
	 *
	 * @param model a document's contents from {@link #read}
	 * @return the searchable text
	 * @throws NullPointerException if {@code model} is null
	 */
	public ScanText textOf(DocumentModel model) {
		Objects.requireNonNull(model, "model");
		return new ScanText(model);
	}

	/**
	 * Maps the host's hits onto a document's text.
	 *
	 * @param text the searchable text from {@link #textOf}
	 * @param hits the host's hits, each carrying a tag
	 * @param <T>  the type of tag the hits carry
	 * @return the mapping result
	 * @throws NullPointerException if {@code text} or {@code hits} is null
	 */
	public <T> MappingResult<T> findHits(ScanText text, List<RawHit<T>> hits) {
		Objects.requireNonNull(text, "text");
		Objects.requireNonNull(hits, "hits");
		return SearchMatcher.match(text, hits);
	}

	/**
	 * Plans the masking a request asks for, using the hooks of the model's format.
	 *
	 * @param request the plan request
	 * @return the plan outcome
	 * @throws NullPointerException if {@code request} is null
	 */
	public PlanOutcome planRead(PlanRequest request) {
		Objects.requireNonNull(request, "request");
		return Planner.plan(request, SafeFormats.planHooks(formatFor(request.model())));
	}

	private DocumentFormat formatFor(DocumentModel model) {
		var name = model.getInfo().format();
		var format = formats.findFormat(name)
				.orElseThrow(() -> new MaskingException("No registered format is named " + name));
		// A model read by one version of a format is not passed to another version's hooks; any
		// mismatch throws.
		if (format.versionNumber() != model.getVersion()) {
			throw new MaskingException("Format " + name + " reads models of version "
					+ format.versionNumber() + ", not " + model.getVersion());
		}
		return format;
	}

	/**
	 * Checks whether a model can be saved under a plan with the given metadata choice,
	 * and gives the redacted text if there is one.
	 */
	public SaveOutcome saveWithMetadata(
			DocumentModel model, MaskPlan plan, MetadataChoice metadata, int shown) {
		Objects.requireNonNull(metadata, "choice");
		checkPlan(model, plan);
		var format = formatFor(model);
		// The redacted text is worked out before the metadata check, so a refusal still costs the
		// rendering work but returns none of it.
		var text = RedactedText.redactedText(model, plan, metadata, shown);
		if (isMetadataBlocked(model, metadata, format)) {
			return new SaveOutcome.Refused(SaveRefusal.METADATA_NOT_REMOVABLE);
		}
		return text.<SaveOutcome>map(SaveOutcome.Shown::new).orElseGet(SaveOutcome.Done::new);
	}

	private static boolean isMetadataBlocked(
			DocumentModel model, MetadataChoice metadata, DocumentFormat format) {
		// Removing metadata is refused only for a complete model in a format that does not allow
		// partial reads; partial models and REMOVE-free choices pass.
		return metadata == MetadataChoice.REMOVE && model.isComplete() && !format.allowsPartialRead();
	}

	/**
	 * Renders the redacted text of one planned mask.
	 */
	public String renderPlanned(DocumentModel model, MaskPlan plan, MaskPlan.PlannedMask planned) {
		Objects.requireNonNull(planned, "planned");
		checkPlan(model, plan);
		return RedactedText.redactedRange(model, plan, planned);
	}

	private static void checkPlan(DocumentModel model, MaskPlan plan) {
		Objects.requireNonNull(model, "model");
		Objects.requireNonNull(plan, "plan");
		// The plan's key must equal the model's info, so a plan made for one read of a document
		// cannot be applied to another.
		if (!model.getInfo().equals(plan.key())) {
			throw new MaskingException("A plan was applied to a model it was not made for");
		}
	}

	/**
	 * Saves a document under its plan.
	 *
	 * @param request the saving request
	 * @return the outcome - {@link SaveResult.Completed} when saved, otherwise the refusal
	 * @throws IOException          if saving fails
	 * @throws MaskingException     if a format implementation breaks its contract
	 * @throws NullPointerException if {@code request} is null
	 */
	public SaveResult saveDocument(SaveRequest request) throws IOException {
		Objects.requireNonNull(request, "request");
		return switch (FormatSave.attempt(request)) {
			case FormatSave.RefusedOutcome refused -> new SaveResult.Failed(refused.reason());
			case FormatSave.SavedOutcome saved -> saveFromPending(saved.save());
		};
	}

	/**
	 * Looks for masked text left over in a saved copy of a document.
	 */
	public LeftoverOutcome findLeftovers(LeftoverRequest request) {
		Objects.requireNonNull(request, "request");
		var model = request.model();
		checkPlan(model, request.plan());
		var needles = LeftoverSearch.collectStrings(request.plan());
		// With nothing to look for, or a format not read only from zip packages, no leftover
		// search is done and an empty find list is returned.
		if (needles.isEmpty() || !hasZipPackage(formatFor(model))) {
			return new LeftoverOutcome.Found(List.of());
		}
		// The saved bytes are read back with the model's own format name and options so the copy
		// is decoded exactly as the original was.
		return switch (read(new ReadRequest(
				request.saved(), model.getInfo().format(), model.getInfo().options(),
				request.cancel()))) {
			case ReadOutcome.Decoded(var decoded) -> LeftoverSearch.findLeftovers(
					decoded, request.saved(), needles, metadataPolicyFor(model), request.cancel());
			case ReadOutcome.Failed(var refusal) when refusal == StandardReadRefusal.CANCELLED ->
					new LeftoverOutcome.Refused(LeftoverRefusal.CANCELLED);
			// Any refusal other than cancellation means the format wrote something it cannot read
			// again, which is treated as a contract break.
			case ReadOutcome.Failed ignored ->
					throw new MaskingException("The saved copy does not read back in its format");
		};
	}

	private ContentFilter metadataPolicyFor(DocumentModel model) {
		var format = formatFor(model);
		return format instanceof PackagedFormat pack ? pack.settings() : ContentFilter.EMPTY;
	}

	private SaveResult saveFromPending(FormatSave pending) throws IOException {
		var model = pending.document();
		var format = formatFor(model);
		// This repeats the metadata check from saveWithMetadata because a save request may reach
		// here without that check having been made.
		if (isMetadataBlocked(model, pending.metadata(), format)) {
			return new SaveResult.Failed(SaveRefusal.METADATA_NOT_REMOVABLE);
		}
		// The codes the plan already counts are collected before saving, so a save notice for the
		// same code can be detected afterwards.
		var planCovers = PlanCountedCodes.fromRules(
				model.getBlockRules(),
				SafeFormats.planHooks(format)::removedBlocksCode);
		var result = SafeFormats.saveGuarded(format, pending);
		return mergeNotices(result, pending.plan(), planCovers);
	}

	private static SaveResult mergeNotices(
			SaveResult result, MaskPlan plan, PlanCountedCodes planCovers) {
		return switch (result) {
			case SaveResult.Completed completed -> {
				// A save notice with a code the plan counts would count the same event twice, so
				// it is taken as a format breaking its contract.
				if (completed.notices().stream()
						.anyMatch(n -> planCovers.isCounted(n.code()))) {
					throw new MaskingException("A format's save gave a notice its plan gives");
				}
				// Plan notices are added before save notices, so the merged list starts with the
				// plan's counts.
				var planNotices = new NoticeCounts();
				planNotices.addAll(plan.notices());
				planNotices.addAll(completed.notices());
				yield new SaveResult.Completed(completed.silentExits(), planNotices.toList());
			}
			case SaveResult.Failed refused -> refused;
		};
	}

}
