package ai.fenvavio.documents.internal.packaged;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ModelWriteHook;
import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.format.handler.ParagraphInsertion;
import ai.fenvavio.documents.format.handler.PartInitializer;
import ai.fenvavio.documents.format.handler.RefusalLookup;
import ai.fenvavio.documents.format.handler.RunStyler;
import ai.fenvavio.documents.internal.dispatch.ContentFilter;
import ai.fenvavio.documents.internal.dispatch.HandlerRegistry;
import ai.fenvavio.documents.internal.dispatch.ReaderSettings;
import ai.fenvavio.documents.internal.scan.MimeTypes;
import ai.fenvavio.documents.internal.dispatch.xml.ParagraphPart;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.KindHandling;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.PartChanges;
import ai.fenvavio.documents.plan.PlanCountedCodes;
import ai.fenvavio.documents.read.ReadRefusal;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * Collects the configuration of a packaged format — its element handlers, stories, kind
 * handling, rewrites and hooks — and builds a read-only {@link PackagedFormat} from it.
 */
public final class FormatBuilder {

    /**
     * Copied into the built format's descriptor unchanged.
     */
    private final String formatName;

    private final int formatVersion;

    /**
     * Several handlers may share one content type and element; they are kept in registration
     * order.
     */
    private final Map<ContentTypeElement, List<ElementHandler>> elementRules = new HashMap<>();

    /**
     * At most one story per content type and element, enforced by registerStory.
     */
    private final Map<ContentTypeElement, ElementHandler> storyHandlers = new HashMap<>();

    /**
     * At most one catch-all handler per content type, enforced by registerContentHandler.
     */
    private final Map<String, ElementHandler> contentTypeHandlers = new HashMap<>();

    /**
     * Kept in first-registration order without duplicates; see markContentType.
     */
    private final List<String> contentTypes = new ArrayList<>();

    private final Map<BlockKind, KindHandling> kindHandling = new EnumMap<>(BlockKind.class);

    private final Map<ModelOption, PartInitializer> elementRewrites = new LinkedHashMap<>();

    private final List<PartInitializer> rewrites = new ArrayList<>();

    /**
     * Replaced, not added to, by setContainerKinds.
     */
    private Set<ContainerKind> containerKinds = Set.of(ContainerKind.ZIP_WITH_CONTENT_TYPES);

    private ContentFilter textRules = ContentFilter.EMPTY;

    /**
     * Stays null unless set; build() passes it on as an Optional.
     */
    private RefusalLookup layout;

    private ModelWriteHook metadataHandler;

    // Set by every registration that customizes the format's reading.
    private boolean customized;

    /**
     * Non-null only after setPartsWithMetadata, which also blocks a second registration.
     */
    private Function<PackageReader, Set<String>> partsWithMetadata;

    private final Set<QName> preservedNames = new LinkedHashSet<>();

    // By default the format claims no file.
    private Function<byte[], ReadRefusal> probe = bytes -> StandardReadRefusal.NOT_THIS_FORMAT;

    // By default a plan changes no part.
    private Function<DocumentModel, PartChanges> planChanges = document -> PartChanges.empty();

    /**
     * Tracked apart from planChanges because that field starts with a default and so cannot show
     * whether it was set.
     */
    private boolean planChangesSet;

    // Checked against the kind handling by build().
    private final Map<BlockKind, NamedCode> removedBlockCodes = new EnumMap<>(BlockKind.class);

    /**
     * Neither argument is checked here.
     */
    public FormatBuilder(String formatName, int formatVersion) {
        this.formatName = formatName;
        this.formatVersion = formatVersion;
    }

    /**
     * The set is copied, so later changes to the caller's set do not reach the format; Set.copyOf
     * rejects null elements.
     */
    public void setContainerKinds(Set<ContainerKind> set) {
        containerKinds = Set.copyOf(set);
    }

    /**
     * Marks the keys whose value is text, keeping the types set by {@link #setTextValues(Set)}.
     *
     * @param set the keys naming text
     */
    public void setTextKeys(Set<String> set) {
        // Each setter rebuilds the filter keeping the other half, so the two may be called in
        // either order.
        textRules = new ContentFilter(set, textRules.types());
    }

    /**
     * Marks the types whose values are text, keeping the keys set by {@link #setTextKeys(Set)}.
     *
     * @param set the type names whose values are text
     */
    public void setTextValues(Set<String> set) {
        textRules = new ContentFilter(textRules.namespaces(), set);
    }

    /**
     * Registers a story for the content type under every element name its paragraph insertion
     * uses; an element already holding a story is refused.
     */
    public void registerStory(String contentType, ParagraphInsertion insertion, BlockKind kind,
            RunStyler styler) {
        // Every registration normalizes the content type first, so differently written forms of
        // one type land on the same keys.
        final var type = MimeTypes.normalizeMimeType(contentType);
        final var names = expandStoryElements(type, insertion);
        // All names are checked before any is stored, so a refused registration leaves no partial
        // story behind.
        if (names.stream().anyMatch(storyHandlers::containsKey)) {
            throw new MaskingException("A story is already registered for an element of content type " + type);
        }
        final var paragraphPart = new ParagraphPart(insertion, kind, styler);
        // One shared ParagraphPart serves every element of the story.
        names.forEach(element -> storyHandlers.put(element, paragraphPart));
        markContentType(type);
    }

    private static Set<ContentTypeElement> expandStoryElements(String contentType,
            ParagraphInsertion insertion) {
        // A linked set drops names the insertion lists twice and keeps their first order.
        final var base = new LinkedHashSet<QName>();
        final var names = insertion.paragraphs();
        base.addAll(List.of(names.paragraph(), names.run(), names.text()));
        base.addAll(insertion.inserted().keySet());
        insertion.otherRuns().forEach((paragraph, run) -> {
            base.add(paragraph);
            base.add(run);
        });
        final var elements = new LinkedHashSet<ContentTypeElement>();
        base.forEach(name -> elements.add(new ContentTypeElement(contentType, name)));
        return elements;
    }

    public void addElementRule(ContentTypeElement key, ElementHandler handler) {
        // The key is rebuilt with the normalized type so lookups by normalized type find it.
        final var type = MimeTypes.normalizeMimeType(key.contentType());
        elementRules
                .computeIfAbsent(new ContentTypeElement(type, key.element()), ignored -> new ArrayList<>())
                .add(handler);
        markContentType(type);
    }

    /**
     * Registers the single handler of every element of the content type.
     */
    public void registerContentHandler(String contentType, ElementHandler handler) {
        final var type = MimeTypes.normalizeMimeType(contentType);
        // putIfAbsent both checks and stores, so the first handler stays registered when a second
        // is refused.
        if (contentTypeHandlers.putIfAbsent(type, handler) != null) {
            throw new MaskingException("A handler of every element is already registered for content type " + type);
        }
        markContentType(type);
    }

    private void markContentType(String type) {
        // A linear check on a list; the list stays small as it holds one entry per content type.
        if (!contentTypes.contains(type)) {
            contentTypes.add(type);
        }
    }

    public void setKindHandling(BlockKind kind, KindHandling set) {
        // A later call for the same kind replaces the earlier handling.
        kindHandling.put(kind, set);
    }

    public void addElementRewrite(ModelOption kind, PartInitializer rewrite) {
        // A later rewrite for the same option replaces the earlier one; the option's presence is
        // what acceptsPart reports.
        elementRewrites.put(kind, rewrite);
    }

    /**
     * Adds a whole-part rewrite of the format.
     *
     * @param rewrite the format's rewrite; must not be {@code null}
     */
    public void addRewrite(PartInitializer rewrite) {
        rewrites.add(Objects.requireNonNull(rewrite, "rewrite"));
    }

    public void setLayout(RefusalLookup layout) {
        this.layout = layout;
    }

    /**
     * Marks the format as customized without registering anything.
     */
    public void markCustomized() {
        customized = true;
    }

    public void setMetadataHandler(ModelWriteHook handler) {
        // Setting any of these reading hooks marks the format customized, which allowsPartialRead
        // reports.
        customized = true;
        metadataHandler = handler;
    }

    /**
     * Registers the parts that leave with the document's metadata; can be done only once.
     *
     * @param partSelection names metadata-bearing parts
     */
    public void setPartsWithMetadata(Function<PackageReader, Set<String>> partSelection) {
        Objects.requireNonNull(partSelection, "parts");
        if (partsWithMetadata != null) {
            throw new MaskingException("The parts that leave with metadata are already registered");
        }
        customized = true;
        partsWithMetadata = partSelection;
    }

    /**
     * Adds names to preserve.
     */
    public void addPreservedNames(Set<QName> names) {
        Objects.requireNonNull(names, "names");
        customized = true;
        // The names are copied before adding, so a null name fails before the set changes.
        preservedNames.addAll(Set.copyOf(names));
    }

    /**
     * Sets the probe that tells from a file's bytes whether the format refuses it.
     *
     * @param probe answers the refusal question for the format
     */
    public void setProbe(Function<byte[], ReadRefusal> probe) {
        // Replaces the default probe that refuses every file; it is not checked for null.
        this.probe = probe;
    }

    /**
     * Sets the part changes of every plan; can be done only once.
     *
     * @param planChanges the format's part changes for a document
     */
    public void setPlanChanges(Function<DocumentModel, PartChanges> planChanges) {
        if (planChangesSet) {
            throw new MaskingException("The changes in every plan are already registered");
        }
        this.planChangesSet = true;
        this.planChanges = planChanges;
    }

    /**
     * Sets what a plan reports per removed block of a kind.
     * <p>
     * {@code build()} rejects a kind the format does not remove, and a code the plan would refuse.
     *
     * @param kind the kind this format issues the code for
     * @param code what a plan reports per block of that kind
     */
    public void addRemovedBlockCode(BlockKind kind, NamedCode code) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(code, "code");
        removedBlockCodes.put(kind, code);
    }

    /**
     * Builds the format.
     *
     * @return the format, complete and read-only
     */
    public PackagedFormat build() {
        // Validation runs first so a bad code fails the build before any settings are assembled.
        validateRemovedBlockCodes();
        final var hints = new ReaderSettings.Hints(customized, Optional.ofNullable(metadataHandler),
                Optional.ofNullable(partsWithMetadata), Set.copyOf(preservedNames));
        final var converters = new ReaderSettings.Converters(probe, planChanges);
        // Every collection is copied, so registrations after build() do not change the built
        // format.
        final var resources = new ReaderSettings.Resources(Map.copyOf(elementRewrites),
                List.copyOf(rewrites), Optional.ofNullable(layout), hints, converters,
                Map.copyOf(removedBlockCodes));
        final var descriptor = new ReaderSettings.FormatDescriptor(formatName, formatVersion,
                containerKinds, textRules);
        final var config = new ReaderSettings(descriptor,
                new HandlerRegistry(elementRules, storyHandlers, contentTypeHandlers),
                List.copyOf(contentTypes), Map.copyOf(kindHandling), resources,
                1073741824L);
        return new PackagedFormat(config);
    }

    private void validateRemovedBlockCodes() {
        removedBlockCodes.forEach((kind, code) -> {
            // Each code is checked on its own before its kind, so a refused code fails even for a
            // removed kind.
            PlanCountedCodes.checkedCode(code);
            // A code is accepted only for a kind whose handling is exactly
            // REMOVED_INSTEAD_OF_MASKED; a kind with no handling set is rejected.
            if (kindHandling.get(kind) != KindHandling.REMOVED_INSTEAD_OF_MASKED) {
                throw new MaskingException("A code for removed blocks of a kind the format does not remove: " + kind);
            }
        });
    }

}
