package com.seltario.merge.pptx;

/**
 * Whether the themes of merged presentations keep their names,
 * or are renamed so that they stay distinct.
 */
public enum ThemeTreatment {
	IGNORE, RENAME
}
