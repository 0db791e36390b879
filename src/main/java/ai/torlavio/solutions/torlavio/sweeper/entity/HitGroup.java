package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.torlavio.solutions.commons.mapper.data.category.Category;
import ai.torlavio.solutions.commons.mapper.data.category.IHitCategory;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateField;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class HitGroup {
    private int page;
    private PiType type;
    private String name;
    private double score;
    // the category the hit belongs to
    private IHitCategory category;
    /**
     * The content is one of the two HitContent kinds; any other value is treated as neither masked
     * nor rejected.
     */
    private HitContent<?> content;
    /** The template field this region covers, unwrapped into the hit group's JSON. */
    @JsonUnwrapped
    private TemplateField templateField;
    /** The id of the mask-sheet rect behind this hit's box, where known. Not serialized. */
    @JsonIgnore private String maskRectId;

    /** Marks an own hit, the kind {@link DocumentEntity#addOwnHit(HitGroup, int)} counts. Not serialized. */
    @JsonIgnore private boolean own;

    /**
     * A null category never matches.
     */
    public boolean categoryIs(Category expected) {
        return category != null && category.getCategory() == expected;
    }
}
