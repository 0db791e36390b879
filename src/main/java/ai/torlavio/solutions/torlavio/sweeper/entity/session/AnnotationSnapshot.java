/*
 * Mutable Jackson-bound record of one annotation. Lombok supplies the accessors and both
 * constructors, so Jackson can build an empty instance and fill it through setters. Unknown JSON
 * keys are skipped on read.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.session;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Plain, serialization-safe annotation: geometry + PI type + state + source + provenance +
 * location + match score.
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnnotationSnapshot {
    private String id;
    private int page;
    private String piType;
    private String text;
    private BoxState state;
    private BoxOrigin origin;
    private Kind kind;
    private int x;
    private int y;
    private int w;
    private int h;
    private String category;
    private String groupName;
    private String groupKey;
    private String textType;
    /**
     * These indices and offsets are primitive ints, so a JSON record that lacks them reads back as
     * 0, not null.
     */
    private int containerIdx;
    private int rowIdx;
    private int columnIdx;
    private int startOffset;
    private int endOffset;
    private double score;
    /**
     * Boxed, so a missing confidence stays null, whereas score falls back to 0.0.
     */
    private Float confidence;
    /**
     * This code, the next two and address are written only when set, and read back as null when
     * absent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String templateCode;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String fieldCode;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String maskRectId;
    /** Document address of a model hit; omitted when null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private SavedAddress address;

    /**
     * Only BOX is non-text, so any value added here counts as text through isText.
     */
    public enum Kind {
        BOX, TEXT, MODEL_TEXT;

        /** Every kind except BOX reads as text; model text counts. */
        public boolean isText() {
            return this != BOX;
        }
    }
}
