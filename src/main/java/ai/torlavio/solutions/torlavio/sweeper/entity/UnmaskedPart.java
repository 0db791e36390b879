package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.fenvavio.documents.look.Drawings;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * A part of the file that a save leaves unmasked.
 */
public enum UnmaskedPart {

    IMAGES,

    CHART_DATA,

    PEOPLE_IN_PROPERTIES;

    /**
     * The parts of a read model left unmasked, given what is done with the
     * metadata.
     */
    public static Set<UnmaskedPart> of(DocumentModel model, MetadataChoice metadata) {
        // Built in an EnumSet, then returned as an unmodifiable copy.
        Set<UnmaskedPart> parts = EnumSet.noneOf(UnmaskedPart.class);

        // Images are reported only when this list holds something.
        if (!model.getLook().images().places().isEmpty()) {
            parts.add(IMAGES);
        }

        // One chart among the drawings is enough to report chart data.
        if (model.getLook().drawings().partList().stream()
                .anyMatch(drawing -> drawing.kind() == Drawings.Kind.CHART)) {
            parts.add(CHART_DATA);
        }

        // kept metadata may still name people in the file's properties
        if (metadata == MetadataChoice.KEEP && model.blocks().stream().anyMatch(UnmaskedPart::namesAPerson)) {
            // Reported only when metadata is kept; any other choice leaves this part out.
            parts.add(PEOPLE_IN_PROPERTIES);
        }

        return Set.copyOf(parts);
    }

    /** The part with the given name, if this version knows it. */
    static Optional<UnmaskedPart> read(String part) {
        // Exact name match; null or unknown names give empty.
        return Arrays.stream(values())
                .filter(known -> known.name().equals(part))
                .findFirst();
    }

    /** Whether a block is hidden and has non-blank text. */
    private static boolean namesAPerson(Block span) {
        // Whitespace-only text does not count.
        return span.getKind() == BlockKind.HIDDEN && !span.text().isBlank();
    }
}
