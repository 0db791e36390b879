package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.MemberList;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Whether two members of a paragraph address the same text, read from the document being edited. */
final class PartEquivalence
{
	private final DocumentModel content;
	/**
	 * Keyed by identity, so each member list instance is classed once even if equal lists exist.
	 */
	private final Map<MemberList, int[]> orderCache = new IdentityHashMap<>();

	PartEquivalence(DocumentModel content)
	{
		this.content = content;
	}

	/**
	 * Is the member {@code first} the same as {@code second}?
	 *
	 * @param members the members to check.
	 * @param first the index of the first member.
	 * @param second the index of the second member.
	 * @return whether both members address the same text.
	 */
	boolean isEquivalent(MemberList members, int first, int second)
	{
		// The first use of a member list reads its members' text once; later calls reuse the
		// result.
		int[] classes = orderCache.computeIfAbsent(members, this::equivalenceClasses);
		return classes[first] == classes[second];
	}

	private int[] equivalenceClasses(MemberList members)
	{
		List<MemberList.Member> list = members.members();
		// Each member's class is the index of the first member with the same text; members [a, b,
		// a] give classes [0, 1, 0].
		int[] classes = new int[list.size()];
		Map<String, Integer> firstByKey = new HashMap<>();
		for (int i = 0; i < list.size(); i++)
		{
			Integer earlier = firstByKey.putIfAbsent(keyOf(list.get(i)), i);
			classes[i] = earlier == null ? i : earlier;
		}
		return classes;
	}

	private String keyOf(MemberList.Member member)
	{
		// The key is the text the member addresses in the document being edited.
		return content.getBlock(member.ordinal()).substring(member.range());
	}
}
