package ai.fenvavio.documents.model;

import java.util.List;
import java.util.Objects;

/**
 * The members of one link group.
 *
 * @param members the members
 * @param complete whether the list is complete
 */
public record MemberList(List<MemberList.Member> members, boolean complete) {

    /**
     * One declared member.
     *
     * @param ordinal member block ordinal
     * @param range member range
     */
    public record Member(int ordinal, Range range) {

        public Member {
            Objects.requireNonNull(range, "range");
        }
    }

    public MemberList(List<Member> members, boolean complete) {
        Objects.requireNonNull(members, "members");
        // The member list is copied, so later changes to the caller's list do not reach this
        // record, and a null member is rejected.
        members = List.copyOf(members);
        this.members = members;
        this.complete = complete;
    }
}
