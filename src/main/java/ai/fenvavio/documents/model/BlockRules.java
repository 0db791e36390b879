package ai.fenvavio.documents.model;

import java.util.Optional;

/**
 * The rules a model is built with: how each kind of block is handled and whether two
 * blocks conflict.
 */
public interface BlockRules {

	/**
	 * The standard rules: every kind is scanned and no two blocks conflict.
	 */
	BlockRules STANDARD = new BlockRules() {
		// Overrides nothing but toString, so every default below applies.
		@Override
		public String toString() {
			return "BlockRules.STANDARD";
		}
	};

	/**
	 * How blocks of the given kind are handled.
	 * @param kind the kind of the block.
	 * @return the handling; SCANNED unless overridden.
	 */
	default KindHandling handling(BlockKind kind){
		// Every kind is scanned unless a rule set overrides this.
		return KindHandling.SCANNED;
	}

	/**
	 * The conflict between two blocks, if there is one.
	 * @param first one block.
	 * @param second the other block.
	 * @return a description of the conflict, or empty if there is none; empty unless overridden.
	 */
	default Optional<String> conflictBetween(Block first,Block second){
		// No two blocks conflict unless a rule set overrides this.
		return Optional.empty();
	}
}
