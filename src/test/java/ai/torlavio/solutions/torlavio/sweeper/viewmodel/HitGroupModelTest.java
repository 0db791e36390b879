/*
 * Builds one page with one hit group that has no category set, wraps it in a PageGroupNode, and
 * checks that the group sits under the REVIEW category node.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** A page node holds every hit group of its page under a category node. */
class HitGroupModelTest {

    @Test
    void aHitWithoutCategoryStandsUnderReview() {
        var position = new TextPosition(TextType.PARA, 0, 0, 0, 0, 3, "Jan");
        PageGroup group = new PageGroup(0);
        // No category is given to the builder; that missing category is exactly the case under
        // test.
        group.getHits().add(HitGroup.builder().page(0).type(PiType.WORD).name("Jan")
                .content(new TextHitContent(new HashSet<>(Set.of(new TextPositionAnnotation(position)))))
                .build());

        // The resolver comes from a null trace, so no trace-specific names are involved.
        PageGroupNode page = new PageGroupNode(group, "Strona", NameResolver.forTrace(null));

        // orElseThrow fails the test if the page node made no REVIEW node at all.
        CategoryNode review = page.getItems().stream()
                .filter(node -> node.getCategory() == Category.REVIEW)
                .findFirst().orElseThrow();
        assertEquals(1, review.getGroups().size());
    }
}
