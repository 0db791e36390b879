/*
 * Carries a single note string, as a body for changing an Action's notes.
 */
package ai.torlavio.solutions.commons.action;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class NoteUpdateDto {

    private String note;
}
