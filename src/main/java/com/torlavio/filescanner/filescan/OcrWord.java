/*
 * Holds one word recognised on a page together with its bounding box and an optional recognition
 * confidence. Lombok's @Data supplies accessors, equals, hashCode and toString for all fields,
 * including the package-private page.
 */
package com.torlavio.filescanner.filescan;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;

@Data
public class OcrWord implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String word;
	int page;
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * NaN marks an absent confidence; since NaN never equals itself, hasConfidence tests it with
	 * Float.isNaN.
	 */
	private float confidence;


	public OcrWord(final String word, final int page, final int x, final int y, final int w, final int h) {
		this(word, page, x, y, w, h, Float.NaN);
	}
	
	
	public OcrWord(final String word, final int page, final int x, final int y, final int w, final int h, final float confidence) {
		this.confidence = Float.NaN;
		Objects.requireNonNull(word, "Word is null");
		
		this.word = word;
		this.page = page;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.confidence = confidence;
	}
	
	
	public boolean hasConfidence() {
		return !Float.isNaN(confidence);
	}
	
}
