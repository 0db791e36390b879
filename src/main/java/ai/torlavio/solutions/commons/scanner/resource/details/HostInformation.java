/*
 * Serializable value holding a host's domain and user name, buildable through a Lombok builder or
 * either constructor, with getters and setters.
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
public class HostInformation implements Serializable {

    private static final long serialVersionUID = 101533963299542292L;

    private String domain;
    private String user;
}
