package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;

/**
 * Caller-refined decisions during plan assembly: which mask characters the format can write, the part
 * changes to make, and the code each kind of removed block counts under.
 */
public interface PlanPolicy {

	/**
	 * May this code point be written as the mask character? Returning
	 * {@code false} skips it.
	 *
	 * @param model   the model being planned
	 * @param codePoint the candidate mask character
	 */
	boolean acceptsMaskCharacter(DocumentModel model, int codePoint);

	/**
	 * The part changes this save makes. Default: none.
	 */
	default PartChanges partsFor(DocumentModel model) {
		// With no part changes, checkParts has no part code to refuse.
		return PartChanges.empty();
	}

	/**
	 * The code this format's removed blocks of the given kind count under.
	 * Default is {@link StandardNoticeCode#BLOCKS_REMOVED}.
	 */
	default NamedCode removedBlocksCode(BlockKind kind) {
		// This default passes checkedCode and is then left out of PlanCountedCodes, since standard
		// codes are answered by partition.
		return StandardNoticeCode.BLOCKS_REMOVED;
	}
}
