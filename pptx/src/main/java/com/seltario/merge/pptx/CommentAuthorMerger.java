/*
 * Rewrites the comments of merged slides so they refer to one comment-author list in the target
 * presentation. Source authors are matched by name, and any author not yet present is copied in.
 * The list and its part are created on the first slide that has comments. authorsByName and
 * authorList keep that state across calls, so one merger must handle every slide of a
 * presentation.
 */
package com.seltario.merge.pptx;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PresentationML.CommentAuthorsPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTComment;
import org.pptx4j.pml.CTCommentAuthor;
import org.pptx4j.pml.CTCommentAuthorList;
import org.pptx4j.pml.CTCommentList;

public class CommentAuthorMerger {
	
	PresentationMLPackage presentation;
	
	
	/**
	 * Null until ensureAuthorList runs, so it also serves as the flag that the author list part
	 * already exists.
	 */
	Map<String, CTCommentAuthor> authorsByName = null;
	CTCommentAuthorList authorList;
	
	protected CommentAuthorMerger(PresentationMLPackage presentation) {
		
		this.presentation = presentation;
	}
	
	private void ensureAuthorList()  throws InvalidFormatException {
		if (authorsByName!=null) return;
		authorsByName = new HashMap<String, CTCommentAuthor>();
		CommentAuthorsPart pp = new CommentAuthorsPart();
		authorList = new CTCommentAuthorList();
		pp.setContents(authorList);
		this.presentation.getMainPresentationPart().addTargetPart(pp);						
	}
	
	protected void mergeComments(SlidePart slidePart, CommentAuthorsPart source) throws Docx4JException {
		
		if (slidePart.getCommentsPart()==null) return;
		ensureAuthorList();
		
		
		Map<Long, CTCommentAuthor> sourceAuthorMap = indexAuthorsById(source);
		
		CTCommentList comments = slidePart.getCommentsPart().getContents();
		for (CTComment comment :  comments.getCm() ) {
			
			CTCommentAuthor sourceAuthor = sourceAuthorMap.get(comment.getAuthorId());
			// Authors are matched by name, so a name already seen reuses its target author and ID.
			CTCommentAuthor targetAuthor = authorsByName.get(sourceAuthor.getName());
			if (targetAuthor==null) {
				
				targetAuthor = XmlUtils.deepCopy(sourceAuthor,  Context.jcPML);
				// The copy restarts its counter at zero, so its comments are numbered afresh; for
				// example, two comments by a new author get idx 1 and 2.
				targetAuthor.setLastIdx(0);
				targetAuthor.setId(nextAuthorId());
				
				authorList.getCmAuthor().add(targetAuthor);
				authorsByName.put(targetAuthor.getName(), targetAuthor);
				 
			}
			comment.setAuthorId(targetAuthor.getId());
			long newIdx = targetAuthor.getLastIdx()+1;
			comment.setIdx(newIdx);
			targetAuthor.setLastIdx(newIdx);
		}
		
		
	}

	private Map<Long, CTCommentAuthor> indexAuthorsById(
			CommentAuthorsPart source)
			throws Docx4JException {
		
		Map<Long, CTCommentAuthor> result = new HashMap<Long, CTCommentAuthor>();
		for (CTCommentAuthor author : source.getContents().getCmAuthor()) {
			result.put(author.getId(), author);
		}
		return result;
	}

	/**
	 * Starts at -1, so the first ID handed out is 0; IDs already in authorList are skipped.
	 */
	private long lastAuthorId = -1; 

	public long nextAuthorId() {
		do {
			lastAuthorId++;
		} while (isIdTaken(lastAuthorId));
		return lastAuthorId;				
	}
	
	
	public boolean isIdTaken(long id) {
		for (CTCommentAuthor author : authorList.getCmAuthor() ) {
			if (author.getId() == id) {
				return true;
			}
		}
		return false;
	}
	
}
