/*
 * Adds a list of ordinal ranges to the current model at a start block, and skips the model call
 * when the list is empty.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.model.DocumentModel.OrdinalRange;

import java.util.List;

/**
 * Prideda intervalus prie bloko, jei jų yra.
 */
final class BlockListAdder {

    private BlockListAdder() {}

    static void addBlocks(
            int startBlock, List<OrdinalRange> ranges, ConversionContext context) {
        if (!ranges.isEmpty()) {
            context.currentModel().addRanges(startBlock, ranges);
        }
    }
}
