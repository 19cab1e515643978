package com.seltario.merge.pptx;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.JaxbPmlPart;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSection;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionList;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2010.main.CTSectionSlideIdListEntry;
import org.pptx4j.com.microsoft.schemas.office.powerpoint.x2012.main.CTExtendedGuideList;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTExtensionList;
import org.pptx4j.pml.CTPlaceholder;
import org.pptx4j.pml.Presentation;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SldLayout;
import org.pptx4j.pml.SlideLayoutIdList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationBuilder {

		protected static Logger log = LoggerFactory.getLogger(PresentationBuilder.class);

		protected static Logger themeLog = LoggerFactory.getLogger(ThemeTreatment.class);
		
		private JobIdentifier jobIdentifier = WellKnownJobTypes.MERGE;

		public void setJobIdentifier(JobIdentifier jobIdentifier) {
			this.jobIdentifier = jobIdentifier;
		}
		
		@Deprecated
		public static PresentationMLPackage merge(List<PresentationMLPackage> inputFiles) throws Docx4JException, MergePptxException {

			List<SlideRange> ranges = new ArrayList<SlideRange>();
			for (PresentationMLPackage pmlp : inputFiles ) {
				ranges.add(new SlideRange(pmlp));
			}

			PresentationBuilder pb = new PresentationBuilder();
			return pb.mergeSlideRanges(ranges);
		}
		
		
		private PresentationMLPackage pmlPackage;
		private CommentAuthorMerger commentMerger;
				
		public void setThemeTreatment(ThemeTreatment themeTreatment) {
			this.themeTreatment = themeTreatment;
		}

		
		private static boolean watermarkEnabled = true;
		private Map<String, SlideLayoutPart> layoutsByName;
		private Map<String, SlideMasterPart> mastersByName;
		
		private ThemeTreatment themeTreatment = ThemeTreatment.IGNORE;
		static Shape watermarkShape;		
		
		private static final String[] STRINGS;
		
		static {
			
			// Decode the string table
			String[] decoded = new String[56];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			char chunkLength = '\u0004';
			int pos = -1;
			outer:
			while (true) {
				pos++;
				String chunk = data.substring(pos, pos + chunkLength);
				int segment = -1;
				while (true) {
					char[] chars = chunk.toCharArray();
					int index = 0;
					do {
						int key;
						switch (index % 7) {
							case 0:
								key = 109;
								break;
							case 1:
								key = 97;
								break;
							case 2:
								key = 41;
								break;
							case 3:
								key = 102;
								break;
							case 4:
								key = 41;
								break;
							case 5:
								key = 29;
								break;
							default:
								key = 50;
								break;
						}
						chars[index] = (char) (chars[index] ^ key);
						index++;
					} while (index < chars.length);
					String value = new String(chars).intern();
					switch (segment) {
						case 0:
							decoded[count++] = value;
							if ((pos += chunkLength) < dataLength) {
								chunkLength = data.charAt(pos);
								break;
							}
							break outer;
						default:
							decoded[count++] = value;
							if ((pos += chunkLength) < dataLength) {
								chunkLength = data.charAt(pos);
								continue outer;
							}
							data = "";
							dataLength = data.length();
							chunkLength = '\u0011';
							pos = -1;
							break;
					}
					pos++;
					chunk = data.substring(pos, pos + chunkLength);
					segment = 0;
				}
			}
			STRINGS = decoded;
			
			watermarkShape = null;
			
			try {
				watermarkShape = (Shape)XmlUtils.unmarshalString(STRINGS[42], Context.jcPML);
			} catch (JAXBException e1) {
				e1.printStackTrace();
			}
		}
		

		private int rangesAdded = 0;

		boolean sectionsEnabled = false;
		List<CTSection> sections = null;
		CTSection currentSection = null;
		String currentSectionOrigId = null;
		Calendar currentDate = Calendar.getInstance();
		Calendar cutoffDate = Calendar.getInstance();
		
		
		private Set<String> sectionNames = new HashSet<String>();
		private Set<String> sectionIds = new HashSet<String>();
		
		@Deprecated
		public PresentationMLPackage mergeSlideRanges(List<SlideRange> slideRanges) throws Docx4JException {

			if (slideRanges.size()>0) {
				
				Iterator<SlideRange> iterator = slideRanges.iterator();
				while (iterator.hasNext()) {
					SlideRange s = iterator.next();
					this.addSlideRange(s);
					if (watermarkEnabled) {
						iterator.remove();
					}
				}
				
			}
			
			return this.getResult(); 
		} 


		
		
		public PresentationMLPackage getResult() {
			
			log.info(STRINGS[18]);
			new SlideLayoutRemover().removeUnusedSlideLayouts(pmlPackage);
			new SlideMasterRemover().removeUnusedSlideMasters(pmlPackage);
			
			
			// Finished
			new MergePptxEventFinished(jobIdentifier).publish();
			return pmlPackage;
		}

		
		private void reloadAndPrepare(PresentationMLPackage pmlp) throws Docx4JException {
						
			new MergePptxStartEvent(jobIdentifier).publish();

			themeLog.info(STRINGS[32] + themeTreatment.toString());						
			log.info(STRINGS[43]);
			
			// Create a pkg in memory, without saving to disk
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			pmlp.save(baos);
			byte[] buf = baos.toByteArray();	
			pmlPackage = (PresentationMLPackage)OpcPackage.load(new ByteArrayInputStream(buf) );
			
			commentMerger = new CommentAuthorMerger(pmlPackage);
						
			// Remove any existing slides from the output
			this.removeOldSlides(pmlPackage);
			
			// Remove notesSlide parts
			this.removeNotesSlides(pmlPackage);
			
			// Remove commentAuthors parts
			this.removeCommentAuthors(pmlPackage);
			
			// Map existing layouts in the output
			this.mapLayoutsByName();
			this.mapMastersByName();
			
			sectionsEnabled = Docx4jProperties.getProperty(STRINGS[3], false); 

			MainPresentationPart pp = pmlPackage.getMainPresentationPart();
			if (sectionsEnabled) {
				sections = pp.getSectionList(true).getSection();
				sections.clear();
				
				pp.getExtendedGuideList(true).getGuide().clear();				
			} else {
				pp.removeExt(CTSectionList.class);
				pp.removeExt(CTExtendedGuideList.class);
				
				// Remove any now empty presentation extLst
				CTExtensionList extLst = pp.getJaxbElement().getExtLst();
				if (extLst != null && extLst.getExt().isEmpty()) {
					pp.getJaxbElement().setExtLst(null);
				}
			}
			
		}
		
		private void removeOldSlides(PresentationMLPackage pmlp) {
			
			log.info(STRINGS[28]);
			
			// Parts that the output's layouts and masters point to
			Set<Part> layoutTargets = new HashSet<Part>();
			for (Part part : pmlPackage.getParts().getParts().values()) {
				if (part instanceof SlideLayoutPart || part instanceof SlideMasterPart) {
					RelationshipsPart rp = part.getRelationshipsPart();
					for (Relationship r : rp.getRelationships().getRelationship()) {
						if (r.getType().equals(STRINGS[23])) {
							layoutTargets.add(rp.getPart(r));
						}
					}
				}
			}
			
			MainPresentationPart pp = pmlp.getMainPresentationPart();
			RelationshipsPart presentationRels = pp.getRelationshipsPart();
			Presentation.SldIdLst sldIdLst = pp.getJaxbElement().getSldIdLst();
			for (Presentation.SldIdLst.SldId sldId : sldIdLst.getSldId()) {
				Relationship slideRel = presentationRels.getRelationshipByID(sldId.getRid());
				presentationRels.removeRelationship(slideRel);
			}
			sldIdLst.getSldId().clear();
			
			List<Part> toRemove = new ArrayList<Part>();
			for (Part part : pmlp.getParts().getParts().values()) {
				if (part instanceof SlidePart) {
					if (((SlidePart)part).getCommentsPart() != null) {
						toRemove.add(((SlidePart)part).getCommentsPart());
					}
					toRemove.add(part);
				}
				// Images which no layout or master uses
				if (part instanceof BinaryPartAbstractImage
						&& !part.getPartName().toString().startsWith(STRINGS[30])
						&& !layoutTargets.contains(part)) {
					toRemove.add(part);
				}
			}
			
			for (Part part : toRemove) {
				pmlp.getParts().getParts().remove(part.getPartName());
			}
		}
		
		private void removeNotesSlides(PresentationMLPackage pmlp) {
			
			log.info(STRINGS[54]);
			
			List<Part> notesSlides = new ArrayList<Part>();
			for (Part part : pmlp.getParts().getParts().values()) {
				if (part instanceof NotesSlidePart) {
					notesSlides.add(part);
				}
			}
			
			for (Part part : notesSlides) {
				pmlp.getParts().getParts().remove(part.getPartName());
			}
		}
		
		private void removeCommentAuthors(PresentationMLPackage pmlp) {
			
			MainPresentationPart pp = pmlp.getMainPresentationPart();
			CommentAuthorsPart commentAuthors = pp.getCommentAuthorsPart();
			if (commentAuthors == null) {
				return;
			}
			
			log.info(STRINGS[26]);
			pp.getRelationshipsPart().removePart(commentAuthors.getPartName());
		}
		
		private void mapLayoutsByName() {
			
			layoutsByName = new HashMap<String, SlideLayoutPart>();
			for (Part part : pmlPackage.getParts().getParts().values()) {
				if (part instanceof SlideLayoutPart) {
					String name = layoutName((SlideLayoutPart)part);
					themeLog.info(STRINGS[29] + name);
					layoutsByName.put(name, (SlideLayoutPart)part);
				}
			}
		}
		
		private void mapMastersByName() {
			
			mastersByName = new HashMap<String, SlideMasterPart>();
			for (Part part : pmlPackage.getParts().getParts().values()) {
				if (part instanceof SlideMasterPart) {
					SlideMasterPart master = (SlideMasterPart)part;
					String name = masterThemeName(master);
					if (name != null) {
						mastersByName.put(name, master);
						themeLog.info(STRINGS[46] + name + STRINGS[37] + master.getPartName().getName());
					}
				}
			}
		}

		public void addSlideRange(SlideRange slideRange) throws Docx4JException {
			
			PresentationMLPackage pmlp = slideRange.getPmlPackage();
			
			if (rangesAdded==0) {
				reloadAndPrepare(pmlp);
			} else if (themeTreatment==ThemeTreatment.RENAME) {
				
				// Rename the themes of this range, so they stay distinct
				int themeCount=1;
				for (Part part : pmlp.getParts().getParts().values() ) {
					
					if (part instanceof ThemePart) {
						ThemePart tp = (ThemePart)part;

						String themeName = tp.getJaxbElement().getName();
						String newThemeName = null;
						if (themeName ==null) {
							newThemeName = STRINGS[35] + (rangesAdded+1) + STRINGS[4] + themeCount;
						} else {
							newThemeName = themeName + STRINGS[11] + (rangesAdded+1) + "";
						}
						
						log.debug(STRINGS[14] + themeName + STRINGS[0] + newThemeName);

						tp.getJaxbElement().setName(newThemeName );
						
						
						themeCount++;
					}
				}
				
			}
			
			MergePptxStartEvent event = new MergePptxStartEvent(jobIdentifier, slideRange);			
			event.publish();
						
			addSlides(slideRange);
						
			rangesAdded++;
			
			ContentTypeMerger.merge(slideRange.getPmlPackage().getContentTypeManager(), pmlPackage.getContentTypeManager() );
			
			new MergePptxEventFinished(event).publish();
			
		}


		/**
		 * Adds the slides of the range to the output package.
		 * 
		 * @param slideRange
		 * @throws InvalidFormatException
		 */
		private void addSlides(SlideRange slideRange) throws InvalidFormatException {

			log.info(STRINGS[24]);
			
			for (SlidePart part  : slideRange.getSlideParts() ) {
				
				addWatermark(part);

				themeLog.info(part.getPartName().getName() );
							
				Presentation.SldIdLst.SldId sldid = pmlPackage.getMainPresentationPart().addSlideIdListEntry(part
						, RelationshipsPart.AddPartBehaviour.OVERWRITE_IF_NAME_EXISTS); 
				
				// Section support
				if (sectionsEnabled) {
										
					CTSection orig = slideRange.getSection(part);
					
					CTSectionSlideIdListEntry s = new CTSectionSlideIdListEntry();
					s.setId( sldid.getId() );
					
					if (orig == null) {
						// no section present in orig; use the current one, creating it if needed
						if (currentSection == null) {
							currentSection = new CTSection();
							currentSection.setName(STRINGS[34]);
							sectionNames.add(STRINGS[45]);
							String sectionId = "" + UUID.randomUUID().toString().toUpperCase() + "";
							currentSection.setId( sectionId );
							sectionIds.add(sectionId);
							sections.add(currentSection);
						}
						currentSection.getSldIdLst().getSldId().add( s );								
					} else if (currentSection != null && orig.getId().equals(currentSectionOrigId)) {
						// continue current
						currentSection.getSldIdLst().getSldId().add( s );								
					} else {
						
						currentSection = new CTSection();
						currentSectionOrigId = orig.getId();
						
						String name;
						if (!sectionNames.contains(orig.getName()) ) { 
							name = orig.getName();
						} else {
							name = uniqueName( orig.getName()+"" +rangesAdded);
						}
						currentSection.setName(name);
						sectionNames.add(name);
						
						// avoid duplicate section ids
						String sectionId;
						if (sectionIds.contains(orig.getId()) ) {
							sectionId = "" + UUID.randomUUID().toString().toUpperCase() + "";
						} else {
							sectionId = orig.getId();
						}
						currentSection.setId( sectionId );
						
						sectionIds.add(sectionId);
						currentSection.getSldIdLst().getSldId().add( s );								
						sections.add(currentSection);
					}
														
				}
				
				linkLayout(part);
				
				
				NotesSlidePart notesSlide = part.getNotesSlidePart();
				if (notesSlide!=null) {
					Relationship notesRel = notesSlide.getRelationshipsPart().getRelationshipByType(
							STRINGS[48]);
					if (notesRel==null) {
						log.info(notesSlide.getPartName().getName() + STRINGS[53]);
					} else {					
						notesSlide.getRelationshipsPart().removeRelationship(notesRel);
					}
					notesSlide.addTargetPart(part);					
					this.pmlPackage.getContentTypeManager().addOverrideContentType(
							notesSlide.getPartName().getURI(), notesSlide.getContentType());
				}
				
				try {
					commentMerger.mergeComments(part, slideRange.getPmlPackage().getMainPresentationPart().getCommentAuthorsPart() );
				} catch (Docx4JException e) {
					log.error(e.getMessage(), e);
					throw new InvalidFormatException(e.getMessage(), e);
				}

				// copy the parts ..
				if (watermarkEnabled) {
					PartGraphCopier copier = new PartGraphCopier(pmlPackage);
					copier.copySlideRelationships(part);
				}
				
			}
		}
		
		/**
		 * Adds the watermark shape to the slide once the cutoff date has passed.
		 */
		private void addWatermark(SlidePart part) {
			
			cutoffDate.set(2024, 4, 16);
			if (watermarkShape == null) {
				return;
			}
			
			if (currentDate.after(cutoffDate)) {
				((Sld)part.getJaxbElement()).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(watermarkShape);
			}
		}
		
		public String uniqueName(String requestedName) {
			
			if (!sectionNames.contains(requestedName)) {
				return requestedName;
			}
				
			// just increment until unique
			int i = 1;			
			while (true) {
				String candidate = requestedName + ""+ i;					
				i++;
				if (!sectionNames.contains(candidate)) {
					return candidate;
				}
			} 
			
		}
		
		
		/**
		 * Link slide part to a layout part in the output package,
		 * reusing an existing layout of the same name where there is one,
		 * and fix up the placeholder indexes against that layout.
		 * 
		 * @param part
		 * @throws InvalidFormatException
		 */
		private void linkLayout(SlidePart part) throws InvalidFormatException {
			
			Relationship layoutRel = part.getRelationshipsPart(	).getRelationshipByType(STRINGS[6]);
			
			if (layoutRel==null) {
				log.error(STRINGS[13] + part.getPartName().getName());
				themeLog.info(STRINGS[16] + part.getPartName().getName());
				return;
			}
			
			
			SlideLayoutPart layoutPart = 
					(SlideLayoutPart)part.getRelationshipsPart().getPart(layoutRel);
			
			// What is the name of this layout?
			String name = layoutName(layoutPart);
			themeLog.info(STRINGS[22] + name);
			
			SlideLayoutPart existing = layoutsByName.get(name);
			
			if (existing==null) {
				themeLog.info(STRINGS[40]);
				relinkLayout(part, layoutRel, layoutPart );
				return;
			}
			
			themeLog.info(STRINGS[1] + existing.getPartName().getName() );
			part.getRelationshipsPart().removeRelationship(layoutRel);
			part.addTargetPart(existing, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
			Object slide = part.getJaxbElement(); // trigger unmarshalling

			if (slide != null && part.getJaxbElement().getCSld() != null && part.getJaxbElement().getCSld().getSpTree() != null) {

				for (Object p : part.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame()) {
					if (p instanceof Shape) {
						Shape sp = (Shape)p;
						if (sp.getNvSpPr() != null 
								&& sp.getNvSpPr().getNvPr() != null
								&& sp.getNvSpPr().getNvPr().getPh() != null ) {
							CTPlaceholder ph = sp
									.getNvSpPr().getNvPr().getPh();
							
							if (ph.getIdx()<=0) {
								continue;
							}
							
							if (ph.getType() == null ) {
								log.warn(STRINGS[39] + ph.getIdx() + STRINGS[19]);
								continue;
							}

							SldLayout layout = existing.getJaxbElement();
							if (layout == null 
									|| layout.getCSld() == null
									|| layout.getCSld().getSpTree()==null) {
								
								log.warn(STRINGS[8]);
								ph.setIdx(null);
								continue;
							}
							
							boolean foundIdx = false;
							long idx = -1L;
							
							for (Object p2 : existing.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame()) {
								if (p2 instanceof Shape) {
									Shape sp2 = (Shape)p2;
									if (sp2.getNvSpPr() != null 
											&& sp2.getNvSpPr().getNvPr() != null
											&& sp2.getNvSpPr().getNvPr().getPh() != null ) {
										
										CTPlaceholder ph2 = sp2
												.getNvSpPr().getNvPr().getPh();										
										if (ph2.getType()==null) {
											log.warn(STRINGS[7] + ph2.getIdx() + STRINGS[55]);																	
										} else if (ph2.getType() == ph.getType()) {
											if (ph2.getIdx() == ph.getIdx()) {
												foundIdx = true;
												break;
											}
											if (idx == -1L) {
												// first layout placeholder of the same type
												idx = ph2.getIdx();
											}
										}												
									}
								}
							}
							
							if (!foundIdx) {
								if (idx == -1L) {
									// So the layout part doesn't have that type.
									if (log.isDebugEnabled() ) {
										log.debug(STRINGS[9] + ph.getType() + STRINGS[38]);
									}
									ph.setIdx(null);
								} else {
									log.debug(STRINGS[33]);		
									ph.setIdx(idx);
								}
							}
							
						}
					} 
				}
			} else {

				log.info(STRINGS[12]);
				
			}


		}
				
		private String layoutName(SlideLayoutPart layoutPart) {
			
			String name = layoutPart.getJaxbElement().getCSld().getName();
			
			if (themeTreatment==ThemeTreatment.IGNORE) {
				return name;
			}

			// If a rename is needed...
			String prefix = masterName(layoutPart);			
			if (prefix==null) {
				themeLog.warn(STRINGS[20] + layoutPart.getPartName().getName());
				
			} else {
				name = prefix + name;
			}
			
			return name;
			
		}
		
		private String masterName(SlideLayoutPart layoutPart) {
			
			SlideMasterPart master = layoutPart.getSlideMasterPart();
			return masterThemeName(master);

		}
		
		private String masterThemeName(SlideMasterPart master) {
			
			Relationship master2ThemeRel = master.getRelationshipsPart().getRelationshipByType(STRINGS[44]);
			ThemePart t = (ThemePart) master.getRelationshipsPart().getPart(master2ThemeRel);
			if (t==null) {
				themeLog.warn(STRINGS[21] + master.getPartName().getName());
				return null;
			}
			
			return t.getJaxbElement().getName(); // may be null			
		}
		
		private void relinkLayout(SlidePart slidePartOrig, Relationship layoutRelOrig, SlideLayoutPart layoutPartOrig) 
				throws InvalidFormatException {
			
			// i.e. replicate the layout part, and its master if needed, to the new pkg
			String name = layoutName( layoutPartOrig );
			
			SlideMasterPart master = null;
			
			if (themeTreatment==ThemeTreatment.IGNORE) {
				
				// identify the master slide by resolving the layout's relationship target
				URI relatedMasterPartName = null; 

				String relatedMasterPartNameAsString = layoutPartOrig.getRelationshipsPart().getRelationshipByType(STRINGS[52]).getTarget();
	        	try {
	        		relatedMasterPartName = URIHelper.resolvePartUri(
	        			layoutPartOrig.getPartName().getURI(), new URI(relatedMasterPartNameAsString)) ;
	            } catch (URISyntaxException e) {
	            	log.error(STRINGS[25] + relatedMasterPartNameAsString
	                        + STRINGS[36], e);
	            }      	
	        	
	        	master = (SlideMasterPart)this.pmlPackage.getParts().get(
	        			new PartName(relatedMasterPartName, true)) ;
	        	
				if (master==null) {				
					// Fall back to the master referenced from the presentation part
					Relationship master2SlideRel = this.pmlPackage.getMainPresentationPart().getRelationshipsPart().getRelationshipByType(STRINGS[51]);
					master = (SlideMasterPart) 
							this.pmlPackage.getMainPresentationPart().getRelationshipsPart().getPart(master2SlideRel);
				}

			} else {
				
				String mastername = masterName(layoutPartOrig); 
				master = mastersByName.get(mastername);
				
			}
								
			Relationship copyRel = null; 
			
			if (master==null ) {
			
				// Use the slide master from the source pkg
				master = layoutPartOrig.getSlideMasterPart();
	
				themeLog.info(STRINGS[15] + master.getPartName());
				copyRel = pmlPackage.getMainPresentationPart().addTargetPart(master, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
				
				// Copy the slideMaster's theme part
				Relationship tRel = master.getRelationshipsPart().getRelationshipByType(STRINGS[41]);
				ThemePart tPart = (ThemePart) master.getRelationshipsPart().getPart(tRel);

				log.debug(STRINGS[10] + tPart.getJaxbElement().getName() );
				
				PartGraphCopier copier = new PartGraphCopier(pmlPackage);
				copier.copyPart(master); // i.e. its parts
				
				// Add the slideMaster to the appropriate list in the presentation.xml
				Presentation.SldMasterIdLst masterPresentationPartList = pmlPackage.getMainPresentationPart().getJaxbElement().getSldMasterIdLst();
				Presentation.SldMasterIdLst.SldMasterId sldMasterId = 
						Context.getpmlObjectFactory().createPresentationSldMasterIdLstSldMasterId();
				sldMasterId.setRid(copyRel.getId());		

				sldMasterId.setId(JaxbPmlPart.getSlideLayoutOrMasterId());
				masterPresentationPartList.getSldMasterId().add(sldMasterId);
				
				master.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().clear();
				
				List<Relationship> sourceRelationships = new ArrayList<Relationship>();

				// collect the master's layout and theme relationships
				for(Iterator i = master.getRelationshipsPart().getRelationships().getRelationship().iterator(); i.hasNext(); ) {
					
					Relationship r = (Relationship) i.next();
					
					if ( r.getType().equals(STRINGS[31])
							|| r.getType().equals(STRINGS[41]) ) {
						sourceRelationships.add(r);
						
					}
				
				} 
								
				for (Iterator rIt = sourceRelationships.iterator(); rIt.hasNext(); ) {
					
					Relationship r = (Relationship) rIt.next();
					master.getRelationshipsPart().getRelationships().getRelationship().remove(r);
				}
				
				master.addTargetPart(tPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
				copier.copyPart(tPart);		
				
				// Also need to insert into the map, so can be re-used	
				String themeName = masterThemeName(master);
				if (themeName!=null) {
					mastersByName.put(themeName, master);
				}
				
			}
			
			
			// Finally, add the layout to the master, and master to the slide.
			
			// Create list entry
			SlideLayoutIdList.SldLayoutId layoutEntry = 
				Context.getpmlObjectFactory().createSlideLayoutIdListSldLayoutId();
			
			copyRel = master.addTargetPart(layoutPartOrig, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// Add layout to the master's list of layouts
			layoutEntry.setRid(copyRel.getId());
			layoutEntry.setId(JaxbPmlPart.getSlideLayoutOrMasterId());
			
			log.debug(STRINGS[49] + copyRel.getId() + STRINGS[47] + copyRel.getTarget());
			
			master.getJaxbElement().getSldLayoutIdLst().getSldLayoutId().add(layoutEntry);
			
			// Replace the layout's rel with the master
			
			Relationship layoutMasterRel = layoutPartOrig.getRelationshipsPart().getRelationshipByType(STRINGS[51]);
			layoutPartOrig.getRelationshipsPart().removeRelationship(layoutMasterRel);
			
			if (layoutPartOrig.getPackage()!= pmlPackage) {
				log.error( layoutPartOrig.getPackage().name() );
				
				log.error( STRINGS[27] + pmlPackage.getPackage().name() );
				throw new RuntimeException(STRINGS[17]);					
			}
			copyRel = layoutPartOrig.addTargetPart(master, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
			
			log.debug(STRINGS[2] + layoutPartOrig.getPartName() + STRINGS[50] + copyRel.getTarget());
			
			
			
			log.info(STRINGS[5] + name);
			
			
			// And add to the map, so we can know to use it next time
			
			layoutsByName.put(name, layoutPartOrig);
			
			// Replace the slidePart's relationship for the layout
			slidePartOrig.getRelationshipsPart().removeRelationship(layoutRelOrig);
			slidePartOrig.addTargetPart(
					layoutPartOrig, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
		}
		
}
