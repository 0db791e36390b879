/*
 * Mutable transfer object for a resource: an id, an owning user id, a name, a type, and optional
 * machine, OS and host details. Its equality and hash code are built on the same four fields. That
 * keeps equal objects hashing alike, so instances behave consistently in hash sets and as map
 * keys.
 */
package ai.torlavio.solutions.commons.scanner.resource.dto2;

import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResourceDTO implements Serializable {

    private UUID id;
    private String userId;
    private String name;
    private ResourceType type;

    private MachineInformation machine;
    private OsInformation os;
    private HostInformation host;

    // Equality only considers id, userId, name and type; the details are ignored.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The exact class match means a subclass instance is never equal to a ResourceDTO, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ResourceDTO that = (ResourceDTO) o;

        // Each comparison treats two nulls as equal and a null against a non-null as unequal. For
        // example, ids null and null match, while null and a real UUID do not.
        var safeEqual = (id == null && that.id == null) || (id != null && id.equals(that.id));
        var safeUserIdCompare = (userId == null && that.userId == null) || (userId != null  && userId.equals(that.userId));
        var safeNameCompare = (name == null && that.name == null) || name != null && name.equals(that.name);
        var safeTypeCompare = (type == null && that.type == null) || type != null && type.equals(that.type);

        return safeEqual && safeUserIdCompare && safeNameCompare && safeTypeCompare;
    }

    @Override
    public int hashCode() {
        // Each field that is null adds 0. With all four null the result is 7 multiplied by 31 four
        // times, which is 6464647.
        int result = 7;
        result = 31 * result + (id == null ? 0 : id.hashCode());
        result = 31 * result + (userId == null ? 0 : userId.hashCode());
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (type == null ? 0 : type.hashCode());
        return result;
    }
}
