package ai.fenvavio.documents.internal.dispatch;

import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.handler.ModelWriteHook;
import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.format.handler.PartInitializer;
import ai.fenvavio.documents.format.handler.RefusalLookup;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRules;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.KindHandling;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.PartChanges;
import ai.fenvavio.documents.plan.PlanCountedCodes;
import ai.fenvavio.documents.plan.StandardNoticeCode;
import ai.fenvavio.documents.read.ReadRefusal;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * The reader configuration of one format: its descriptor, the immutable handler registry, the content types, the
 * per-kind handling, the resources and the time limit.
 */
public record ReaderSettings(FormatDescriptor descriptor, HandlerRegistry handlers,
                              List<String> contentTypes, Map<BlockKind, KindHandling> kindHandling,
                              Resources resources, long timeLimit) {

    /** A format's identity and facts: name, version, container kinds, content filter. */
    public record FormatDescriptor(String name, int version, Set<ContainerKind> containerKinds, ContentFilter contentFilter) { }

    /** The format's collaborators and tables: initializers, refusal lookup, hints, converters, and the per-kind notice codes. */
    public record Resources(Map<ModelOption, PartInitializer> initializersByOption,
                             List<PartInitializer> initializers, Optional<RefusalLookup> refusalLookup,
                             Hints hints, Converters converters, Map<BlockKind, NamedCode> noticeCodes) { }

    /** The conversion functions: bytes to a refusal, a document model to part changes. */
    public record Converters(Function<byte[], ReadRefusal> refusalOf, Function<DocumentModel, PartChanges> changesOf) { }

    /** Reader hints: an enabled flag, an optional write hook, an optional parts filter, and qualified names. */
    public record Hints(boolean enabled, Optional<ModelWriteHook> writeHook,
                         Optional<Function<PackageReader, Set<String>>> partsFilter, Set<QName> qualifiedNames) {
        /**
         * The enabled flag is not considered; only a hook, a filter or a qualified name counts as
         * a hint.
         */
        public boolean hasHints() {
            return writeHook.isPresent() || partsFilter.isPresent() || !qualifiedNames.isEmpty();
        }
    }

    /** The notice code for a block kind; a missing binding reports the standard removal code. */
    public NamedCode noticeFor(BlockKind kind) {
        // Kinds without a bound code are still reported, under the standard removal code.
        return resources.noticeCodes().getOrDefault(kind, StandardNoticeCode.BLOCKS_REMOVED);
    }

    /** The per-kind handling model as the shared block-rules view. */
    public BlockRules kindModel() {
        // A fresh view each call over the same map.
        return new KindHandlingView(kindHandling);
    }

    /** The report plan of the bound per-kind codes. */
    public PlanCountedCodes toPlan() {
        return PlanCountedCodes.fromRules(kindModel(), this::noticeFor);
    }

    /** A copy of these settings with another time limit. */
    public ReaderSettings withTimeLimit(long timeLimitMillis) {
        // Every other component is shared with this record, not copied.
        return new ReaderSettings(descriptor, handlers, contentTypes, kindHandling, resources, timeLimitMillis);
    }

    private record KindHandlingView(Map<BlockKind, KindHandling> kinds) implements BlockRules {
        @Override
        public KindHandling handling(BlockKind kind) {
            // Kinds with no explicit handling are treated as scanned.
            return kinds.getOrDefault(kind, KindHandling.SCANNED);
        }
    }
}
