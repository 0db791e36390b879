/*
 * Serializable value pairing a device id with a hard drive serial number, created through a Lombok
 * builder or either constructor and mutable through setters.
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
public class MachineInformation implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the class changes compatibly.
     */
    private static final long serialVersionUID = 301533963292542262L;

    private String deviceId;
    private String hardDriveSerialNumber;

}
