package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.ModelKey;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.StoredAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A planned mask.<br/><br/>
 *
 * Immutable, so the planning checks hold up to the save.
 */
public final class MaskPlan
{
	/**
	 * A planned mask.
	 *
	 * @param address the planned address.
	 * @param widened the widened range.
	 * @param metaData whether the strings of parts with different meta data masked too.
	 */
	public record PlannedMask(HitAddress address, Range widened, boolean metaData)
	{
		public PlannedMask
		{
			Objects.requireNonNull(address, "address");
			Objects.requireNonNull(widened, "widened");
		}
	}

	/**
	 * A refused address.
	 *
	 * @param address the refused address.
	 * @param reason why the address was refused.
	 */
	public record RefusedAddress(HitAddress address, AddressRefusal reason)
	{
		public RefusedAddress
		{
			Objects.requireNonNull(address, "address");
			Objects.requireNonNull(reason, "reason");
		}
	}

	/**
	 * A count line of the plan's report.
	 *
	 * @param code the notice's code.
	 * @param count the occurrences.
	 */
	public record NoticeCount(NamedCode code, int count)
	{
		public NoticeCount
		{
			Objects.requireNonNull(code, "code");
			if (count < 1)
			{
				throw new MaskingException("A notice counts at least one");
			}
		}
	}

	/**
	 * The removal of parts and blocks of an address.
	 *
	 * @param blocks the blocks to remove from the document.
	 * @param storedEntries the stored entries of the blocks.
	 * @param parts the parts to remove.
	 * @param blockCounts the blocks' counts per removal reason.
	 */
	record Removals(Set<Integer> blocks, List<StoredAddress.Entry> storedEntries, PartChanges parts, Map<NamedCode, Integer> blockCounts)
	{
		public Removals
		{
			Objects.requireNonNull(blocks, "blocks");
			Objects.requireNonNull(storedEntries, "storedEntries");
			Objects.requireNonNull(parts, "parts");
			Objects.requireNonNull(blockCounts, "blockCounts");
			// Defensive copies: a sorted, unmodifiable set of blocks and ordered unmodifiable
			// counts, so the plan cannot change after checks.
			blocks = Collections.unmodifiableSortedSet(new TreeSet<>(blocks));
			storedEntries = List.copyOf(storedEntries);
			blockCounts = Collections.unmodifiableMap(new LinkedHashMap<>(blockCounts));
			checkCounts(blocks, blockCounts);
		}

		private static void checkCounts(Set<Integer> blocks, Map<NamedCode, Integer> counts)
		{
			// Every count must be positive and their sum must equal the number of removed blocks;
			// a null or zero count fails the whole check.
			boolean allValid = counts.values().stream().allMatch(n -> n != null && n > 0);
			// Summed as long so many large counts cannot overflow.
			long total = allValid ? counts.values().stream().mapToLong(Integer::longValue).sum() : 0L;
			if (!allValid || total != blocks.size())
			{
				throw new MaskingException("The removed blocks' counts must add up to the removed blocks");
			}
		}

		/** @return the count of removed blocks and the part changes. */
		@Override
		public String toString()
		{
			return "Removals[" + blocks.size() + " blocks, " + parts + "]";
		}
	}

	private final PlanContent content;
	private final Set<Integer> maskKeys;

	MaskPlan(PlanContent content)
	{
		this.content = Objects.requireNonNull(content, "content");
		// The keys are copied into a sorted set, so blocks with masks are listed in ascending
		// index order.
		maskKeys = Collections.unmodifiableSet(new TreeSet<>(content.masks().keySet()));
	}

	/** @return the planned changes' model. */
	public ModelKey key()
	{
		return content.key();
	}

	/** @return the mask string's end. */
	public int maskEnd()
	{
		return content.mask().end();
	}

	/** @return the mask string's start. */
	public int maskStart()
	{
		return content.mask().start();
	}

	/** @return the planned masks. */
	public List<PlannedMask> planned()
	{
		return content.planned();
	}

	/** @return the refused addresses. */
	public List<RefusedAddress> refused()
	{
		return content.refused();
	}

	/** @return the indexes of the blocks with planned masks. */
	public Set<Integer> maskKeysSet()
	{
		return maskKeys;
	}

	/**
	 * @param index the index of a block.
	 * @return the mask points per block. Never null.
	 */
	public List<Range> masksFor(int index)
	{
		// A block without masks yields an empty list instead of null.
		return content.masks().getOrDefault(index, List.of());
	}

	/** @return the removed meta data blocks. */
	public Set<Integer> removedBlocks()
	{
		return content.removals().blocks();
	}

	/** @return the stored entries of the removed blocks. */
	public List<StoredAddress.Entry> storedEntries()
	{
		return content.removals().storedEntries();
	}

	/** @return the removed parts. */
	public Set<String> removedPartNames()
	{
		return content.removals().parts().removed();
	}

	/** @return the defused copies per replaced part. */
	public Map<String, byte[]> partBytes()
	{
		return content.removals().parts().replaced();
	}

	/** @return the part changes. */
	public PartChanges parts()
	{
		return content.removals().parts();
	}

	/** @return the plan's notices. Never null. */
	public List<NoticeCount> notices()
	{
		List<NoticeCount> notices = new ArrayList<>();
		// Equal start and end marks an unchanged mask character, giving no notice; any other span
		// gives one.
		addNotice(notices, StandardNoticeCode.MASK_CHARACTER_REPLACED, content.mask().start() == content.mask().end() ? 0 : 1);
		addNotice(notices, StandardNoticeCode.ADDRESSES_REFUSED, refused().size());
		// Block counts are added in the order they were given to Removals.
		content.removals().blockCounts().forEach((code, count) -> addNotice(notices, code, count));
		return List.copyOf(notices);
	}

	private static void addNotice(List<NoticeCount> notices, NamedCode code, int count)
	{
		// Zero counts are dropped here, because NoticeCount refuses any count below one.
		if (count > 0)
		{
			notices.add(new NoticeCount(code, count));
		}
	}

	/** @return a summary of the planned changes. */
	@Override
	public String toString()
	{
		return "MaskPlan[" + planned().size() + " planned, " + refused().size() + " refused, " + content.removals() + "]";
	}

	/**
	 * A planned part.
	 *
	 * @param start the start offset.
	 * @param end the end offset.
	 */
	record Span(int start, int end)
	{
	}

	/**
	 * The planned changes.
	 *
	 * @param key the document's model.
	 * @param mask the replace character's points.
	 * @param planned the addresses to mask.
	 * @param refused the refused addresses.
	 * @param masks the mask points per block.
	 * @param removals the removals.
	 */
	record PlanContent(ModelKey key, Span mask, List<PlannedMask> planned, List<RefusedAddress> refused, Map<Integer, List<Range>> masks, Removals removals)
	{
		public PlanContent
		{
			Objects.requireNonNull(key, "key");
			Objects.requireNonNull(mask, "mask");
			Objects.requireNonNull(planned, "planned");
			Objects.requireNonNull(refused, "refused");
			Objects.requireNonNull(masks, "masks");
			Objects.requireNonNull(removals, "removals");
			planned = List.copyOf(planned);
			refused = List.copyOf(refused);
			// Each range list is copied before the map, so neither the map nor its lists can
			// change after planning.
			Map<Integer, List<Range>> copy = new HashMap<>();
			masks.forEach((index, ranges) -> copy.put(index, List.copyOf(ranges)));
			masks = Map.copyOf(copy);
		}
	}
}
