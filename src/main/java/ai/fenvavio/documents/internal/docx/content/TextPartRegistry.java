package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored texts the document keeps outside its visible flow. Blocks of one kind of stored text
 * that hold the same text are linked once the read ends, so a mask on one reaches the others.
 */
final class TextPartRegistry implements ConversionContext.AfterHook {

    private static final StateKey<TextPartRegistry> registryKey = StateKey.of("stored text parts");

    /** Block ordinals by label and text, in first-seen order. */
    private final Map<String, List<MemberList.Member>> parts = new LinkedHashMap<>();

    private TextPartRegistry() {
    }

    /** Records the stored text of a block under its label. */
    static void registerTextPart(String label, int blockIdx, String text, ConversionContext context) {
        context.getOrCreateScoped(registryKey, TextPartRegistry::new).parts
                .computeIfAbsent(label + "\u0000" + text, key -> new ArrayList<>())
                .add(new MemberList.Member(blockIdx, new Range(0, text.length())));
    }

    @Override
    public void run(ConversionContext context) {
        // A text held once links nothing; repeated texts become one group.
        parts.forEach((key, members) -> {
            if (members.size() > 1) {
                members.forEach(member -> context.currentModel().link(key, member));
            }
        });
    }
}
