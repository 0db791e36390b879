/*
 * Holds one match count per searched word inside the serialized search results. Lombok supplies
 * the accessors and both constructors, and toString prints only the count, for example
 * SearchResult{count=3}.
 */
package ai.torlavio.solutions.file.scanner.result.search;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SearchResult implements Serializable {

    @Serial
    private static final long serialVersionUID = 76812488954673444L;

    private int count;

    @Override
    public String toString() {
        return "SearchResult{" +
                "count=" + count +
                '}';
    }
}
