package ai.fenvavio.documents.format.handler;

import java.util.Objects;

/**
 * The identity of a repeated-layout copy group: the group id and the copy count.
 */
public record CopyGroup(String id, int copyCount) {

    public CopyGroup {
        Objects.requireNonNull(id, "id");
    }

    @Override
    public String toString() {
        // Leaves out the id and shows only the count.
        return "CopyGroup[copy " + copyCount + "]";
    }
}
