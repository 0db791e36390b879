/*
 * Common view of a hit's category, where each implementation reports one fixed Category and an
 * optional Origin.
 */
package ai.torlavio.solutions.commons.mapper.data.category;

import ai.torlavio.solutions.commons.mapper.data.origin.Origin;

import java.util.Optional;

/**
 * Sealed, so only these five classes can implement it and callers can switch over them
 * exhaustively.
 */
public sealed interface IHitCategory
        permits Review,
                ManualAnonymization,
                AiAnonymized,
                MaskSheetAnonymization,
                DocumentTemplateAnonymization {

    Category getCategory();

    Optional<Origin> getSource();
}
