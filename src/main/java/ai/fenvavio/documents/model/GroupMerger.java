package ai.fenvavio.documents.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Collects groups member by member, and one pass turns the collected state into the
 * model's {@link MemberList}s.
 */
final class GroupMerger {

    private static final class Group {

        private final List<MemberList.Member> members = new ArrayList<>();
        private boolean allowMerge = true;
        private boolean forced;

        /** Whether the group merges: every member allows it, and it has several members or was forced. */
        boolean isMergeable() {
            // A single member merges only when forced, and one member that refuses stops the whole
            // group.
            return allowMerge && (members.size() > 1 || forced);
        }
    }

    private final Map<String, Group> groups = new LinkedHashMap<>();

    void add(String key, MemberList.Member member, boolean acceptable) {
        final Group group = groups.computeIfAbsent(key, k -> new Group());
        group.members.add(member);
        // The &= makes refusal stick: once a member is not acceptable, later members cannot
        // restore merging.
        group.allowMerge &= acceptable;
    }

    /**
     * Mark a group for merging regardless of its size.
     * @param key the group's key
     */
    void force(String key) {
        // The key must have been added first; a key never added has no group, and get returns
        // null.
        groups.get(key).forced = true;
    }

    /**
     * Write every group in the order its key was first added, mapping each member.
     * @param toId the mapping applied to each member
     * @return the emitted groups
     */
    List<MemberList> merge(UnaryOperator<MemberList.Member> toId) {
        // The LinkedHashMap keeps groups in the order their key was first added.
        return groups.values().stream()
                .map(group -> new MemberList(
                        group.members.stream().map(toId).toList(),
                        group.isMergeable()))
                .toList();
    }
}
