/*
 * Wraps OrganizationData in a single content field; unlike the class it wraps, this wrapper does
 * not implement Serializable.
 */
package ai.torlavio.solutions.commons.organization;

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
public class OrganizationDataDTO {

    private OrganizationData content;

}
