package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.KindHandling;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.PartChanges;
import ai.fenvavio.documents.read.ReadRefusal;

import java.util.Set;
import java.util.function.Function;

import javax.xml.namespace.QName;

/**
 * Builds a {@link DocumentFormat} from declared container kinds, handlers and rules.
 */
public final class FormatBuilder {

    /**
     * Not instantiable; use create.
     */
    private FormatBuilder() {
    }

    /** A builder for a format with the given name and model version. */
    public static Builder create(final String name, final int version) {
        return new Builder(name, version);
    }

    /** A format builder: a name and a version to start, the declarations to add, and the built
     * {@code DocumentFormat} out at the end. */
    public static final class Builder {

        private final ai.fenvavio.documents.internal.packaged.FormatBuilder formatBuilder;

        private Builder(final String name, final int version) {
            this.formatBuilder = new ai.fenvavio.documents.internal.packaged.FormatBuilder(name, version);
        }

        /** Declares the container kinds the format is carried in. */
        public Builder withContainerKinds(final Set<ContainerKind> kinds) {
            formatBuilder.setContainerKinds(kinds);
            return this;
        }

        /**
         * Hands the parts to the assembler's text keys.
         */
        public Builder withRequiredParts(final Set<String> parts) {
            formatBuilder.setTextKeys(parts);
            return this;
        }

        /**
         * Hands the parts to the assembler's text values.
         */
        public Builder withOptionalParts(final Set<String> parts) {
            formatBuilder.setTextValues(parts);
            return this;
        }

        /** Registers a block root. */
        public Builder withBlock(final String root, final ParagraphInsertion paragraphs, final BlockKind kind, final RunStyler runStyler) {
            // Each block root brings its own paragraph names, kind and run styler.
            formatBuilder.registerStory(root, paragraphs, kind, runStyler);
            return this;
        }

        /** Registers a handler for an element of a content type. */
        public Builder withContentTypeHandler(final ContentTypeElement element, final ElementHandler handler) {
            formatBuilder.addElementRule(element, handler);
            return this;
        }

        /** Registers a handler for a part. */
        public Builder withPartHandler(final String part, final ElementHandler handler) {
            formatBuilder.registerContentHandler(part, handler);
            return this;
        }

        /** Declares how a block kind is handled. */
        public Builder withKindHandling(final BlockKind kind, final KindHandling handling) {
            formatBuilder.setKindHandling(kind, handling);
            return this;
        }

        /** Registers a part initializer for a model option. */
        public Builder withPartInit(final ModelOption option, final PartInitializer initializer) {
            formatBuilder.addElementRewrite(option, initializer);
            return this;
        }

        /** Registers a part initializer. */
        public Builder withInitializer(final PartInitializer initializer) {
            formatBuilder.addRewrite(initializer);
            return this;
        }

        /** Sets the refusal lookup. */
        public Builder withRefusalLookup(final RefusalLookup lookup) {
            formatBuilder.setLayout(lookup);
            return this;
        }

        /**
         * Only marks the assembler as customized; it sets no values.
         */
        public Builder withDefaults() {
            formatBuilder.markCustomized();
            return this;
        }

        /**
         * Sets the {@link ModelWriteHook}.
         */
        public Builder withWriteHook(final ModelWriteHook hook) {
            formatBuilder.setMetadataHandler(hook);
            return this;
        }

        /**
         * Sets the function selecting part names from the package source.
         */
        public Builder withPartSelector(final Function<PackageReader, Set<String>> selector) {
            formatBuilder.setPartsWithMetadata(selector);
            return this;
        }

        /**
         * Adds element names to preserve.
         */
        public Builder withElementNames(final Set<QName> names) {
            formatBuilder.addPreservedNames(names);
            return this;
        }

        /** Sets the probe mapping source bytes to a read refusal. */
        public Builder withReadFunction(final Function<byte[], ReadRefusal> probe) {
            formatBuilder.setProbe(probe);
            return this;
        }

        /** Sets the function deriving part changes from a model. */
        public Builder withPlanFunction(final Function<DocumentModel, PartChanges> planChanges) {
            formatBuilder.setPlanChanges(planChanges);
            return this;
        }

        /** Registers the edit for a block kind. */
        public Builder withEdit(final BlockKind kind, final NamedCode edit) {
            formatBuilder.addRemovedBlockCode(kind, edit);
            return this;
        }

        /** The built {@code DocumentFormat}. */
        public DocumentFormat build() {
            // The declarations made above go into the built format.
            return formatBuilder.build();
        }
    }
}
