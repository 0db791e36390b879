/*
 * Serializable dictionary entry holding an identifier, a type and a value, built through Lombok's
 * builder or constructors and mutable through setters.
 */
package ai.torlavio.solutions.commons.organization;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DictionaryEntry implements Serializable {
    /**
     * Fixed so serialized entries keep matching this class.
     */
    private static final long serialVersionUID = 983600166219525452L;

    private UUID id;

    private String type;

    private String value;

}
