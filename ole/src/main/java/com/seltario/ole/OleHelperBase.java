package com.seltario.ole;

import com.seltario.ole.markup.ObjectBuilder;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

/**
 * Places OLE objects (w:object) in the main document part of a WordprocessingML package.
 */
public class OleHelperBase {

	protected WordprocessingMLPackage wordprocessingMLPackage;
	protected MainDocumentPart mainDocumentPart;
	protected boolean busy;

	public OleHelperBase(WordprocessingMLPackage wordprocessingMLPackage) {
		this.wordprocessingMLPackage = wordprocessingMLPackage;
		this.mainDocumentPart = wordprocessingMLPackage.getMainDocumentPart();
	}

	/**
	 * Returns a run holding the w:object for the object relationship
	 * and its image.
	 */
	protected R buildObject(EmbeddingType type, String style, boolean builtIn,
			Relationship object, String imageRelId, boolean asIcon) throws OLEException {

		R run = Context.getWmlObjectFactory().createR();
		run.getContent().add(ObjectBuilder.buildObjectWithStyle(builtIn, type,
				object.getId(), imageRelId, style, asIcon));
		return run;
	}

	/**
	 * Puts the run holding the w:object in a new paragraph at the given
	 * index of the document's body.
	 */
	protected void buildObjectAt(int index, EmbeddingType type, String style, boolean builtIn,
			Relationship object, String imageRelId, boolean asIcon) throws OLEException {

		P p = Context.getWmlObjectFactory().createP();
		p.getContent().add(buildObject(type, style, builtIn, object, imageRelId, asIcon));
		mainDocumentPart.getContent().add(index, p);
	}
}
