/*
 * Renames the slide parts of a loaded presentation, and the parts reached from them through
 * relationships, by building new part names that carry a fixed offset, then points the
 * relationships at the new names. renameSlideParts walks the main presentation part's
 * relationships: slide targets are renamed, retargeted, registered in the package under the new
 * name and have their content-type override moved, then go to processSlide; other targets go to
 * processRelatedPart, which recurses through each part's own relationships. All these calls share
 * processedParts, so a part reached from several slides, or through a cycle, is handled once. main
 * shows the needed order: load, construct, renameSlideParts, save.
 */
package com.seltario.merge.pptx;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the slide parts of a presentation, and the parts they refer to,
 * new part names built from an offset.
 */
public class PptxPartMerger {
	
	/**
	 * Assigned at the end of the static initializer, after the string table is built.
	 */
	protected static Logger logger;	
	
	PresentationMLPackage presentation;
	int offset;
	
	
	/**
	 * Shared by all the walk methods; a part is added before its relationships are followed, which
	 * stops recursion from looping on cycles.
	 */
	protected Set<Part> processedParts = new HashSet<Part>();
	
	/**
	 * Filled by the static initializer; every log prefix, relationship type and target mode
	 * compared in this class is read from it by index.
	 */
	private static final String[] strings;

	// Decodes the string table
	static {
		// Forty slots; the highest index read below is 39.
		String[] decoded = new String[40];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		int chunkLength = 'O';
		int pos = -1;
		boolean secondTable = false;
		while (length > 0) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 7) {
					case 0:
						key = 101;
						break;
					case 1:
						key = 49;
						break;
					case 2:
						key = 14;
						break;
					case 3:
						key = 28;
						break;
					case 4:
						key = 77;
						break;
					case 5:
						key = 109;
						break;
					default:
						key = 20;
						break;
				}
				// Each character is XORed with a key chosen by its position modulo 7.
				chars[j] = (char) (chars[j] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			// After a chunk, the next character gives the length of the following chunk; when the
			// first table runs out, the second is read once, then the loop stops.
			if ((pos += chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (secondTable) {
				break;
			}
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0013';
			pos = -1;
			secondTable = true;
		}
		strings = decoded;
		logger = LoggerFactory.getLogger(PptxPartMerger.class);
	}
	
	/**
	 * Keeps the package by reference; all renaming happens in place on it.
	 */
	public PptxPartMerger(PresentationMLPackage presentation, int offset) {
		this.presentation = presentation;
		this.offset = offset;
	}
	
	/**
	 * Renames each slide part of the main presentation part (and the parts
	 * it refers to) using the offset, and processes the other parts related
	 * to the main presentation part.
	 */
	public void renameSlideParts() {
		
		RelationshipsPart rp = presentation.getMainPresentationPart().getRelationshipsPart();
		
		for (Relationship r : rp.getRelationships().getRelationship() ) {
			
			// Only relationships whose type matches strings[32] are treated as slides; everything
			// else goes to processRelatedPart.
			if (r.getType().equals( strings[32] )) {
				
				logger.info(strings[5] + r.getTarget() );
				
				Part slidePart = rp.getPart(r);
				
				// A relationship whose part cannot be found is logged and skipped, with nothing
				// renamed.
				if (slidePart==null) {
					logger.error(strings[33] + r.getTarget());
					continue;
				}
				
				// Checked before renaming, so a slide already handled keeps its first new name.
				if (processedParts.contains(slidePart)) {
	        		// This will happen where a part is used in multiple slides; only process once
	        		logger.warn(strings[9] + r.getTarget());
	        		continue;
	        	}
	        	
        		logger.info(strings[7] + r.getTarget());

					try {
						PartName oldPartName = slidePart.getPartName();
						
						// The part is renamed before the relationship is updated, because the new
						// relative target is computed from the part's new name.
						PartName newPartName = uniquePartName(oldPartName); 

						// Move the part
						slidePart.rename( newPartName ); 
						
						// Update the relationship
						r.setTarget( toRelativeTarget(presentation.getMainPresentationPart(), slidePart.getPartName().getURI()) );
						
						// Update the package
						presentation.getParts().getParts().put(newPartName, slidePart);
						// Keeps the saved content types in step with the new name.
						moveOverride(oldPartName.getURI(), newPartName.getURI() );
						
						
					} catch (InvalidFormatException e) {
						logger.error(e.getMessage(), e);
					}        					

					// Called after the try block, so it runs even when renaming threw.
					processSlide( (SlidePart) slidePart);
					
	                
			} else {
				logger.info(strings[6] + r.getTarget() );
				// processRelatedPart ignores a null part, so a missing target is simply skipped.
				processRelatedPart( rp.getPart(r));
			}			
			
			
		}
	}
	
	
	/**
	 * The slide is marked first, so relationships that lead back to it are not renamed again.
	 */
	private void processSlide(SlidePart slidePart) {
		
		processedParts.add(slidePart);

		logger.info(strings[4] + slidePart.getPartName() + "\n" );
									// EG /slides/slide1.xml
		
		// EG Part slideRels /slides/_rels/slide1.xml.rels
		RelationshipsPart rp = slidePart.getRelationshipsPart();
		for (Relationship rel : rp.getRelationships().getRelationship() ) {
			
			logger.info(strings[31] + rel.getTarget() );
			
			// Relationships whose target mode matches strings[10], or whose type matches
			// strings[23], are neither renamed nor followed.
			boolean skip = (rel.getTargetMode()!=null && rel.getTargetMode().equals(strings[10]))
					|| rel.getType().equals(strings[23]);
			
			if (!skip) {
				
				Part part = rp.getPart(rel);
				String target = rel.getTarget();

				// An already processed part is only logged; this relationship's target is left as
				// it is.
				if ( processedParts.contains(part) ) {
					logger.info(strings[24] + rel.getTarget() );
					
				} else if (part==null) {
					logger.warn(strings[16] + rel.getTarget() );
					if (logger.isDebugEnabled()) {
						logger.debug(strings[35], new Throwable());
					}
					
				} else {
					logger.debug(strings[26] + part.getPartName().getName() );
					
					// Relationships of type strings[1] are neither renamed nor followed from here.
					if (!rel.getType().equals(strings[1]) ) {
						
						try {
							PartName oldPartName = part.getPartName();
							
							PartName newPartName = uniquePartName(part.getPartName());  
							
							// Move the part
							part.rename( newPartName ); 
							
							// Update the relationship
							rel.setTarget( toRelativeTarget(slidePart, part.getPartName().getURI()) );
							
							logger.info(target + strings[2] + rel.getTarget() );
							
							// Update the package
							presentation.getParts().getParts().put(newPartName, part);
							moveOverride(oldPartName.getURI(), newPartName.getURI() );
							
						} catch (InvalidFormatException e) {
							logger.error(e.getMessage(), e);
						}        					
						
						// Follows the renamed part's own relationships.
						processRelatedPart(part);
					}
				}
			}
			
			// A notes slide may reference the wrong slide, so point it at this one
			NotesSlidePart notesSlidePart = slidePart.getNotesSlidePart();
			if (notesSlidePart!=null) {
				// Only the notes slide's relationship of type strings[1] is rewritten, to the
				// slide's current name.
				Relationship nr = notesSlidePart.getRelationshipsPart().getRelationshipByType(strings[1]);
				if (nr==null) {
					logger.info(notesSlidePart.getPartName().getName() + strings[25] );
				} else {
					nr.setTarget( 
							toRelativeTarget(notesSlidePart, slidePart.getPartName().getURI()) ); 
				}
			}
			
			
		}


	}
	
	/**
	 * Returns at once on null or on a part already processed; otherwise marks the part before
	 * walking its relationships.
	 */
	private void processRelatedPart(Part part) {
		
		
		
		if (part==null) {
			return;
		}

		if (processedParts.contains(part)) {
			return;
		} else {
			processedParts.add(part);
		}

		logger.info(strings[21] + part.getPartName() );

		
		
		// EG Part related rels /slides/_rels/slide1.xml.rels
		RelationshipsPart rp = part.getRelationshipsPart();
		for (Relationship rel : rp.getRelationships().getRelationship() ) {

			logger.info(strings[19] + rel.getTarget() );

			// Relationships whose target mode matches strings[37] are skipped.
			if (rel.getTargetMode()!=null && rel.getTargetMode().equals(strings[37])) {					
				continue;
			}						

			// These types are followed into their parts without renaming the target or changing
			// this relationship.
			if (  rel.getType().equals(strings[18]) 
					|| rel.getType().equals(strings[17])) {

				processRelatedPart(  rp.getPart(rel));

			} else if (rel.getType().equals(strings[1])
					|| rel.getType().equals(strings[18])
					|| rel.getType().equals(strings[29])
					|| rel.getType().equals(strings[0])
					|| rel.getType().equals(strings[20])) { 
				// Relationships of these types are left unchanged

			} else {					
				
				Part relatedPart =  rp.getPart(rel);
				String target = rel.getTarget();
				
				if ( processedParts.contains(relatedPart) ) {
					logger.info(strings[30]  + rel.getTarget() );
					continue;
				}
					

				// With no part behind the relationship, only its target text is rewritten; nothing
				// is moved in the package.
				if (relatedPart==null) {
					// No part in the package; resolve the target against this part's name
					logger.info(strings[38] + rel.getTarget() );						

					URI resolved = null;
					try {
						// The target is resolved against the name of the part that owns the
						// relationship.
						resolved = URIHelper.resolvePartUri(part.getPartName().getURI(), new URI(rel.getTarget()) );
					} catch (URISyntaxException e) {
						logger.error(strings[22] + rel.getTarget() + strings[28], e);
					}
					try {
						PartName newPartName = new PartName(resolved, true);
						
						// Ensure it is unique
						newPartName = uniquePartName(newPartName);
						// The target is made relative to the owning part, not to the package root.
						rel.setTarget( toRelativeTarget(part, newPartName.getURI() ) );
						logger.info(target + strings[8] + rel.getTarget() );
					} catch (InvalidFormatException e) {
						logger.error(strings[3] + resolved, e);
					}

				} else {
				
					try {
						PartName oldPartName = relatedPart.getPartName();
						
						PartName newPartName = uniquePartName(relatedPart.getPartName());  
						
						// Move the part
						relatedPart.rename( newPartName ); 
						
						// Update the relationship
						rel.setTarget( toRelativeTarget(part, relatedPart.getPartName().getURI()) );
						
						logger.info(target + strings[39] + rel.getTarget() );
						
						// Update the package
						presentation.getParts().getParts().put(newPartName, relatedPart);
						moveOverride(oldPartName.getURI(), newPartName.getURI() );
						
					} catch (InvalidFormatException e) {
						e.printStackTrace();
					}        					
					
					
					// Recursion happens after the rename, so the related part's own targets are
					// computed from its new name.
					processRelatedPart(relatedPart);
				}
			}
		}

	}
	
	
	/**
	 * Convert a URI such as /ppt/slide/slide1.png into one relative to the given part
	 */
	private String toRelativeTarget(Part part, URI partURI) {
		
		// The base is the name of the part that owns the relationship; for example, from
		// /ppt/presentation.xml to /ppt/slides/slide1.xml the relative form is slides/slide1.xml.
		URI targetBase = part.getPartName().getURI();
		logger.debug(strings[11] + partURI + strings[34] + targetBase );
		
		
		URI relUri = URIHelper.relativizeURI(targetBase, partURI);

		String relString = relUri.toString();
		
		// When both tests hold, the first character of the result is dropped.
		if (targetBase.getPath().equals("") && relString.startsWith("")) {
			relString = relString.substring(1);
		}
		logger.debug(strings[15] + relString );
		
		return relString;
	}
	
	/**
	 * Builds the name from the text up to and including the last occurrence of a marker, then the
	 * offset, then the text after that marker; the package is not consulted, so the result depends
	 * only on the original name and the offset.
	 */
	private PartName uniquePartName(PartName origPartName) throws InvalidFormatException {
		
			String origName = origPartName.getName();
			
			String fileName = origName.substring(0, origName.lastIndexOf("")+1);
			String ext = origName.substring(origName.lastIndexOf("")+1);
			
			// Use the offset
			PartName newPartName = new PartName( fileName + "" + offset + "" + ext );
		
			logger.info(origName + strings[14] + newPartName);
			return newPartName;
	}

	
	/**
	 * Move the content type override of origPartName to newPartName, if there is one.
	 * 
	 * @param origPartName
	 * @param newPartName
	 */
	private void moveOverride(URI origPartName, URI newPartName)  {
		
		ContentTypeManager ctm = presentation.getContentTypeManager();
		
		// remove returns the override, or null when the part has none, for instance when its
		// content type comes from an extension default.
		CTOverride o = ctm.getOverrideContentType().remove(origPartName);
		
		if (o==null) {
			// No override for this part
		} else {
			// The override carries its own part name, so it is updated before being stored again
			// under the new URI.
			o.setPartName( newPartName.toASCIIString() );
			ctm .addOverrideContentType ( newPartName, o );
		}
		
	}
	
	
	public static void main(String[] args) throws Exception {
		
		// The input path is a system property followed by a fixed suffix.
		PresentationMLPackage pmlp = (PresentationMLPackage)OpcPackage.load(
				new File( System.getProperty(strings[12]) + strings[36]));

		// rename the parts!
		PptxPartMerger merger = new PptxPartMerger(pmlp, 3);
		merger.renameSlideParts();

		SaveToZipFile saver = new SaveToZipFile(pmlp);		
		// The changed package is written to a second path built the same way, leaving the input
		// file as it was.
		saver.save(new File(System.getProperty(strings[27]) + strings[13]));
	}
}
