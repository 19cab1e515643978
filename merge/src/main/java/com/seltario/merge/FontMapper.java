package com.seltario.merge;

import java.util.Map;

import org.docx4j.wml.RFonts;

/**
 * Renames fonts, by a map from the old names to the new ones.
 */
public class FontMapper {

	private Map<String, String> fontNames;

	public FontMapper(Map<String, String> fontNames) {
		this.fontNames = fontNames;
	}

	public void mapFonts(RFonts rFonts) {
		rFonts.setAscii(mapFont(rFonts.getAscii()));
		rFonts.setHAnsi(mapFont(rFonts.getHAnsi()));
		rFonts.setEastAsia(mapFont(rFonts.getEastAsia()));
		rFonts.setCs(mapFont(rFonts.getCs()));
	}

	private String mapFont(String name) {
		return (name == null ? null : fontNames.getOrDefault(name, name));
	}
}
