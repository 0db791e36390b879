/*
 * Serializable product description: an id, free-text category and variant, and a ProductType, with
 * getters, setters and constructors generated by Lombok.
 */
package ai.torlavio.solutions.commons.scanner.settings.license;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class Product implements Serializable {
    private static final long serialVersionUID = 6265503144315400045L;
    private UUID id;
    private String category;
    private String variant;
    private ProductType type;
}
