/*
 * Serves every answer of the format from one ReaderSettings fixed at construction. Name, version,
 * container kinds and content filter come from its descriptor, and the plan hooks come from its
 * resources. A read hands the input to a new PartWriter, and a save hands the request to a new
 * DocumentSaver, each built per call from the same settings. The block rules are taken once from
 * the settings and returned unchanged. withLimit leaves this instance as it is and builds a second
 * one from config.withTimeLimit.
 */
package ai.fenvavio.documents.internal.packaged;

import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.DocumentFormat;
import ai.fenvavio.documents.format.FormatInput;
import ai.fenvavio.documents.format.FormatSave;
import ai.fenvavio.documents.internal.dispatch.ContentFilter;
import ai.fenvavio.documents.internal.dispatch.ReaderSettings;
import ai.fenvavio.documents.internal.leftover.DocumentSaver;
import ai.fenvavio.documents.internal.readguard.ExceptionTranslator;
import ai.fenvavio.documents.internal.dispatch.xml.PartWriter;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRules;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.plan.PartChanges;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.save.SaveResult;

import java.io.IOException;
import java.util.Set;

/**
 * A document format built by {@link FormatBuilder#build()} from a read-only configuration.
 */
public final class PackagedFormat implements DocumentFormat {

    private static final int SIZE_LIMIT = 64 * 1024;

    private final ReaderSettings config;

    private final BlockRules model;

    public PackagedFormat(ReaderSettings config) {
        this.config = config;
        // Cached once, so contentHandling returns the same BlockRules object on every call.
        model = config.kindModel();
    }

    /**
     * Returns a copy of the format with another limit.
     *
     * @param timeLimitNanos the new limit
     * @return the format with that limit; every other piece as before
     */
    public PackagedFormat withLimit(long timeLimitNanos) {
        return new PackagedFormat(config.withTimeLimit(timeLimitNanos));
    }

    @Override
    public String formatName() {
        return config.descriptor().name();
    }

    @Override
    public Set<ContainerKind> containerKinds() {
        return config.descriptor().containerKinds();
    }

    public ContentFilter settings() {
        return config.descriptor().contentFilter();
    }

    @Override
    public ReadOutcome read(FormatInput input) {
        // A new PartWriter per call, so no read state carries over between inputs.
        return new PartWriter(this, config, input).write();
    }

    /**
     * For example, 9 (tab) and 0x1F600 pass, while 0x1F, 0xD800 (a lone surrogate) and 0xFFFE
     * fail.
     */
    @Override
    public boolean acceptsMaskCharacter(DocumentModel document, int codePoint) {
        // The characters allowed in XML 1.0.
        return codePoint == 9
                || codePoint == 10
                || codePoint == 13
                || codePoint >= 0x0020 && codePoint < 0xD800
                || codePoint > 0xDFFF && codePoint <= 0xFFFD
                || codePoint >= 0x10000 && codePoint <= 0x10FFFF;
    }

    @Override
    public SaveResult save(FormatSave request) throws IOException {
        return new DocumentSaver(config, request).save();
    }

    @Override
    public int versionNumber() {
        return config.descriptor().version();
    }

    @Override
    public BlockRules contentHandling() {
        return model;
    }

    @Override
    public boolean allowsPartialRead() {
        return config.resources().hints().enabled();
    }

    @Override
    public boolean acceptsPart(ModelOption option) {
        // Only the key's presence counts; the registered initializer itself is not consulted here.
        return config.resources().initializersByOption().containsKey(option);
    }

    @Override
    public PartChanges partsFor(DocumentModel document) {
        // Runs the plan-change function from the settings' converters inside ExceptionTranslator,
        // labelled as the every-plan hook, so a failure in that function is reported under that
        // label.
        return ExceptionTranslator.call("The every-plan hook",
                () -> config.resources().converters().changesOf().apply(document));
    }

    @Override
    public NamedCode removedBlocksCode(BlockKind kind) {
        // The per-kind code comes from the settings; the builder accepts a code only for a kind
        // marked REMOVED_INSTEAD_OF_MASKED.
        return config.noticeFor(kind);
    }

    @Override
    public String toString() {
        return "PackagedFormat[" + formatName() + "]";
    }

}
