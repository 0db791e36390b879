/*
 * Holds one resource's name, type, timestamp and raw bytes; the generated all-fields constructor
 * takes them in that order.
 */
package ai.torlavio.solutions.commons.report.content;

import ai.torlavio.solutions.commons.scanner.resource.ResourceType;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ResourceContent {

    private String name;
    private ResourceType type;
    private ZonedDateTime timestamp;
    /**
     * The getter and setter pass this array reference through as is.
     */
    private byte[] data;

}
