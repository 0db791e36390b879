package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRules;
import ai.fenvavio.documents.model.KindHandling;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * The format codes a format's removed blocks count under. Standard codes are answered by
 * their own partition instead. Immutable.
 */
public final class PlanCountedCodes {

	/** Format codes only; a {@link StandardNoticeCode} never lands here. */
	private final Set<NamedCode> codes;

	/**
	 * Copying keeps the set immutable whatever the caller later does to the set it passed in.
	 */
	private PlanCountedCodes(Set<NamedCode> codes) {
		this.codes = Set.copyOf(codes);
	}

	/**
	 * Collects the code of every block kind the rules remove instead of masking, asking the
	 * format for each kind's code.
	 */
	public static PlanCountedCodes fromRules(
			BlockRules rules, Function<BlockKind, NamedCode> removedBlocksCode) {
		Objects.requireNonNull(rules, "rules");
		Objects.requireNonNull(removedBlocksCode, "removedBlocksCode");
		Set<NamedCode> codes = new HashSet<>();
		// Every kind is asked in enum order, so each removed kind's code is validated even when
		// several kinds share one code.
		for (BlockKind kind : BlockKind.values()) {
			if (rules.handling(kind) == KindHandling.REMOVED_INSTEAD_OF_MASKED) {
				NamedCode code = codeFor(removedBlocksCode, kind);
				// Standard codes are left out because isCounted answers them by their own
				// partition, not by membership.
				if (!(code instanceof StandardNoticeCode)) {
					codes.add(code);
				}
			}
		}
		return new PlanCountedCodes(codes);
	}

	/**
	 * Rejects every standard code other than {@code BLOCKS_REMOVED}; format codes and
	 * {@code BLOCKS_REMOVED} pass unchanged.
	 */
	public static NamedCode checkedCode(NamedCode code) {
		Objects.requireNonNull(code, "code");
		// Only BLOCKS_REMOVED is allowed among standard codes; any other standard code would count
		// removed blocks under a notice meant for something else.
		if (code instanceof StandardNoticeCode && code != StandardNoticeCode.BLOCKS_REMOVED) {
			throw new MaskingException(
					"Removed blocks count under the format's own code or as removed blocks");
		}
		return code;
	}

	/** {@link #checkedCode(NamedCode)} plus a null answer as {@link MaskingException}. */
	static NamedCode codeFor(
			Function<BlockKind, NamedCode> removedBlocksCode, BlockKind kind) {
		Objects.requireNonNull(removedBlocksCode, "removedBlocksCode");
		Objects.requireNonNull(kind, "kind");
		NamedCode code = removedBlocksCode.apply(kind);
		// A null answer is refused here so it never reaches the set or checkedCode.
		if (code == null) {
			throw new MaskingException("A format gave removed blocks no code to count under");
		}
		return checkedCode(code);
	}

	/** {@link StandardNoticeCode} answers by partition, format codes by membership. */
	public boolean isCounted(NamedCode code) {
		Objects.requireNonNull(code, "code");
		// For a standard code the set is never consulted; only its countedBy partition decides.
		return code instanceof StandardNoticeCode sc
				? sc.countedBy() == StandardNoticeCode.CountedBy.PLAN
				: codes.contains(code);
	}

	/** Refuses parts that count under a code the removed blocks count under. */
	void checkParts(PartChanges parts) {
		Objects.requireNonNull(parts, "parts");
		// One part whose code the plan already counts is enough to refuse, so no code is counted
		// both by the plan and by a part.
		if (parts.countedAs().values().stream().anyMatch(this::isCounted)) {
			throw new MaskingException(
					"A part counts under a code the format's removed blocks count under");
		}
	}

	@Override
	public String toString() {
		return "PlanCountedCodes" + codes;
	}
}
