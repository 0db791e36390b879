package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.scan.ScanText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Renders the masked document preview from a masking library plan: the text
 * blocks of the library's scan, marked with the plan's widened ranges.
 */
@Slf4j
@RequiredArgsConstructor
public class MaskPreviewer {

    private static final String LINE_SEPARATOR = "\n";

    private static final int FIRST_INDEX = 0;
    private static final int UNSET_INDEX = -1;

    private final DocumentFacade library;

    /**
     * Builds the masked document preview.
     *
     * <p>A place the plan refuses stays unmasked.
     *
     * @param filename         the document name shown as the title
     * @param model            the model of the read file
     * @param textPositions    the decisions, in decision order; they are
     *                         answered by their library addresses
     * @param maskingCharacter the saved mask character
     */
    public MaskPreview preview(String filename, DocumentModel model,
                               List<TextPosition> textPositions, char maskingCharacter) {
        // One address can belong to several decisions, so each address keeps the indices of all of
        // them. Then every decision gets its own span.
        Map<HitAddress, List<Integer>> indicesByAddress = new HashMap<>();
        List<HitAddress> addresses = new ArrayList<>();
        for (int index = 0; index < textPositions.size(); index++) {
            HitAddress address = MaskingPlans.addressOf(textPositions.get(index));
            indicesByAddress.computeIfAbsent(address, key -> new ArrayList<>()).add(index);
            // Duplicates stay in the list, in decision order, as the plan request receives them.
            addresses.add(address);
        }
        MaskPlan plan = planFor(model, addresses, maskingCharacter);
        // Refused places are only logged here, because the preview still renders. The saver, by
        // contrast, refuses the whole save.
        if (!plan.refused().isEmpty()) {
            log.info("„Podgląd” shows {} place(s) unmasked: the plan refuses them.",
                    plan.refused().size());
        }

        List<Block> blocks = readBlocks(model);
        // Rows are 1-based positions in scan order, keyed by block index. The first block read is
        // row 1.
        Map<Integer, Integer> rowOfBlock = new HashMap<>();
        for (int row = 0; row < blocks.size(); row++) {
            rowOfBlock.put(blocks.get(row).getIndex(), row + 1);
        }

        List<CellSpan> spans = new ArrayList<>();
        for (MaskPlan.PlannedMask planned : plan.planned()) {
            Block block = model.getBlock(planned.address().index());
            Integer row = rowOfBlock.get(block.getIndex());
            // A planned block that the scan never reached has no row to draw on.
            if (row == null) {
                throw new IllegalStateException(
                        "A planned place stands in a block the scan does not read");
            }
            // Addresses with no matching decision produce no span.
            for (int index : indicesByAddress.getOrDefault(planned.address(), List.of())) {
                spans.add(maskOf(index, row, block, planned));
            }
        }

        String body = blocks.stream()
                .map(MaskPreviewer::blockText)
                .collect(Collectors.joining(LINE_SEPARATOR));
        return new MaskPreview(List.of(new MaskPreview.TextBlock(filename, body)), spans);
    }

    private List<Block> readBlocks(DocumentModel model) {
        ScanText scan = library.textOf(model);
        Set<Integer> seen = new HashSet<>();
        List<Block> blocks = new ArrayList<>();
        // The scan's lines in order; each block is taken once, at its first piece.
        for (int line = ScanText.headerLineCount(); line <= scan.lineCount(); line++) {
            for (ScanText.Piece piece : scan.linePieces(line)) {
                piece.block().filter(block -> seen.add(block.getIndex())).ifPresent(blocks::add);
            }
        }
        return blocks;
    }

    private static String blockText(Block block) {
        // Blocks render on one line each.
        return block.text().replace('\r', ' ').replace('\n', ' ');
    }

    private MaskPlan planFor(DocumentModel model, List<HitAddress> addresses,
                             char maskingCharacter) {
        return MaskingPlans.planMasking(library, model, addresses, maskingCharacter);
    }

    private static CellSpan maskOf(int index, int row, Block block, MaskPlan.PlannedMask planned) {
        // Each decision is its own cell index. The span covers the widened range, so the preview
        // shows exactly the text that the save masks.
        return new CellSpan(index, FIRST_INDEX, row, UNSET_INDEX,
                planned.widened().start(), planned.widened().end(),
                block.substring(planned.widened()), null);
    }
}
