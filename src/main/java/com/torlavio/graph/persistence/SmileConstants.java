/*
 * Holds string constants for persistence: a version property key, default node font and color
 * values, and tags for node display attributes.
 */
package com.torlavio.graph.persistence;

public class SmileConstants {
	public static final String TORLAVIO_VERSION_PROPERTY = "torlavio_version";

	/**
	 * Colors are six hex digits with no leading hash; font size stays a string.
	 */
	public static final String DEFAULT_FONT_COLOR = "000000";
	public static final String DEFAULT_FONT_NAME = "Arial";
	public static final String DEFAULT_FONT_SIZE = "8";
	public static final String DEFAULT_INTERIOR_COLOR = "e5f6f7";
	public static final String DEFAULT_OUTLINE_COLOR = "000080";

	public enum SMILE_TAG {
		GENIE_NODE_BARCHART_ACTIVE,
		GENIE_NODE_BARCHART_WIDTH,
		GENIE_NODE_BARCHART_HEIGHT,
		GENIE_NODE_INTERIOR,
		GENIE_NODE_OUTLINE,
		GENIE_NODE_NAME,
		GENIE_NODE_FONT_COLOR,
		GENIE_NODE_FONT_NAME,
		GENIE_NODE_FONT_SIZE,

	};
}
