package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Range;

import java.util.Optional;

/** Admission checks of an address against {@link MaskPlan}. */
final class AddressChecks
{
	/** The addressed text is compared in chunks of this many characters. */
	private static final int CHUNK_SIZE = 64 * 1024;

	private AddressChecks()
	{
	}

	/**
	 * The reason to refuse {@code address} for this document, or empty if it stands.
	 *
	 * @param document the editable document.
	 * @param address the address to check.
	 * @return the reason to refuse; empty if it stands.
	 */
	static Optional<AddressRefusal> refusalFor(DocumentModel document, HitAddress address)
	{
		// The text check comes first, so the block lookups below only run for an index inside the
		// document and a span inside the block.
		if (!matchesAddress(document, address))
		{
			return Optional.of(AddressRefusal.ADDRESS_MISMATCH);
		}
		Block block = document.getBlock(address.index());
		// A span edge that splits a surrogate pair counts as a mismatch rather than a coupled
		// part.
		if (hasCoupledEdge(block, address.range()))
		{
			return Optional.of(AddressRefusal.ADDRESS_MISMATCH);
		}
		if (isOutsideSource(block, address.range()))
		{
			return Optional.of(AddressRefusal.NO_SOURCE);
		}
		// Coupling is checked last: only an address that fits its block and source is tested
		// against incomplete paragraphs.
		return isCoupled(document, address) ? Optional.of(AddressRefusal.COUPLED) : Optional.empty();
	}

	/** Does the address equal the text currently addressed? */
	private static boolean matchesAddress(DocumentModel document, HitAddress address)
	{
		Range span = address.range();
		// An empty span is refused like a stale one, so no address can plan a zero-length mask.
		if (address.index() < 0 || address.index() >= document.blockCount() || span.length() == 0)
		{
			return false;
		}
		Block block = document.getBlock(address.index());
		return block.getBlockId().equals(address.blockId()) && span.end() <= block.length() && matchesText(block, span, address.text());
	}

	private static boolean matchesText(Block block, Range span, String text)
	{
		if (text.length() != span.length())
		{
			return false;
		}
		// Comparing in 64K chunks keeps each substring small; a 150000 character text takes three
		// reads of 65536, 65536 and 18928 characters.
		for (int chunkStart = 0; chunkStart < text.length(); chunkStart += CHUNK_SIZE)
		{
			int chunkEnd = Math.min(chunkStart + CHUNK_SIZE, text.length());
			String chunk = block.substring(new Range(span.start() + chunkStart, span.start() + chunkEnd));
			if (!text.regionMatches(chunkStart, chunk, 0, chunk.length()))
			{
				return false;
			}
		}
		return true;
	}

	/** Does a range edge fall inside a surrogate pair? */
	private static boolean hasCoupledEdge(Block block, Range span)
	{
		return block.isInsideSurrogatePair(new Range.Offset(span.start())) || block.isInsideSurrogatePair(new Range.Offset(span.end()));
	}

	/** Does the range exceed the source text of one of the block's parts? */
	private static boolean isOutsideSource(Block block, Range span)
	{
		Range.Offset offset = new Range.Offset(span.start());
		// Refused when the start offset is inside a part, or when the part's source range starting
		// there ends before the span does.
		return block.isInside(offset) || block.rangeOf(offset).end() < span.end();
	}

	/** Does the address, as written, touch a member of an incomplete paragraph? */
	private static boolean isCoupled(DocumentModel document, HitAddress address)
	{
		for (MemberList members : document.getParagraphsOf(address.index()))
		{
			if (!members.complete() && anyPartMatches(members, address))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean anyPartMatches(MemberList members, HitAddress address)
	{
		// Only members in the addressed block count, and only when their range overlaps the span.
		return members.members().stream().anyMatch(member -> member.ordinal() == address.index() && member.range().overlaps(address.range()));
	}
}
