package com.seltario.merge.pptx;

import org.docx4j.events.JobIdentifier;
import org.docx4j.events.PackageIdentifier;
import org.docx4j.events.StartEvent;

public class MergePptxStartEvent extends StartEvent {

	public MergePptxStartEvent(JobIdentifier jobIdentifier) {
		super(jobIdentifier);
	}

	public MergePptxStartEvent(JobIdentifier jobIdentifier, PackageIdentifier packageIdentifier) {
		super(jobIdentifier, packageIdentifier);
	}
}
