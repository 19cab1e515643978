package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationshipCopier {

	protected static Logger log = LoggerFactory.getLogger(RelationshipCopier.class);

	public static void assignPartName(Part part,PartName partName) {
		part.setPartName(partName);
	}
	
	
    /**
     * If the package already has a part with the name of the specified part,
     * rename the specified part so it will have a unique name.
     * 
     * Returns a map from the old part name to the new one (empty if
     * no rename was needed).
     *  
     * @throws InvalidFormatException 
     */
    protected static Map<PartName, PartName> renameRelatedParts(RelationshipsPart docRelsPart, Part partToBeCopied, WordprocessingMLPackage wmlp) 
    		throws InvalidFormatException {

        Map<PartName, PartName> partRenameMap = new HashMap<PartName, PartName>();
        
    	PartName partNameToBeCopied = partToBeCopied.getPartName();
    	String nameToBeCopied = partNameToBeCopied.getName();
		log.debug(messages[1] + nameToBeCopied);

    	if (!(wmlp.getParts().get(partNameToBeCopied) == null)) {
    		  log.debug(messages[3] + partNameToBeCopied.toString());
    	}
    	else {
    		  return partRenameMap;
    	}

        String baseName; 
    	String extension; 
    	if (nameToBeCopied.indexOf("") > 0) {
    		baseName = nameToBeCopied.substring(0, nameToBeCopied.indexOf("") - 1);
    		extension = ""+partToBeCopied.getPartName().getExtension();
    	}
    	else {
    		baseName = nameToBeCopied;
    		extension = "";
    	}
    	
    	PartName newPartName = PartMerger.uniquePartName(baseName, extension, wmlp.getParts().getParts());
    	partRenameMap.put(partNameToBeCopied, newPartName);
    	
    	assignPartName (partToBeCopied, newPartName);

        log.debug(nameToBeCopied + messages[4] + newPartName);
            
        return partRenameMap;
    }
    
    /**
     * Add a part as a target of the given part's relationships,
     * and register it in the package's parts.
     * @throws InvalidFormatException 
     */
    protected static Relationship addPart(WordprocessingMLPackage wmlp,Part docFragmentPart, Part part) throws InvalidFormatException {
        
		log.debug(messages[2] + part.getPartName().getName()); 

        RelationshipsPart docRels
            = docFragmentPart.getRelationshipsPart();
    	Relationship rel = docFragmentPart.addTargetPart(part);
         
    	part.setOwningRelationshipPart(docRels);
    	part.setPackage(wmlp);
    	wmlp.getParts().getParts().put(part.getPartName(), part);
	
		PartPackageLinker.link(wmlp, part) ;
        
		log.debug(messages[0] + part.getPartName().getName()); 
        
       return rel;
    }
    
    /**
     * Returns the first of baseName + extension, baseName + 2 + extension, baseName + 3 + extension, ...
     * which is not found in the relationships part.
     * @throws InvalidFormatException
     */
    static PartName uniquePartName(String baseName, String extension, RelationshipsPart relsPart)
            throws InvalidFormatException {
        PartName newPartName = null;
        
        Part part = null;
        
        for (int i=1; i>0; i++ ) {

            if (i>1) {
                newPartName = new PartName( baseName + i + extension );
            }
            
            if (i==1) {
                newPartName = new PartName( baseName + extension );
            }
            
            part = PartLookup.getPart(relsPart, newPartName);
            
            if (part==null) {
                break;
            }
        }
        return newPartName;
    }
	
	
	private static final String[] messages = {
		// 0.
		"",
		// 1.
		"", 
		// 2.
		"", 
		// 3.
		"", 
		// 4.
		""
	};
}
