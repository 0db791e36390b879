/*
 * Serializable value describing an operating system by name, version, architecture and file store,
 * built through a Lombok builder or constructors and mutable afterwards.
 */
package ai.torlavio.solutions.commons.scanner.resource.details;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OsInformation implements Serializable {

    private static final long serialVersionUID = 801533963298842282L;

    private String name;
    private String version;
    private String architecture;
    private String fileStore;
}
