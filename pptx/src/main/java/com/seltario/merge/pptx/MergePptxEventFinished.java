package com.seltario.merge.pptx;

import org.docx4j.events.EventFinished;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.StartEvent;

public class MergePptxEventFinished extends EventFinished {

	public MergePptxEventFinished(JobIdentifier jobIdentifier) {
		super(jobIdentifier);
	}

	public MergePptxEventFinished(StartEvent startEvent) {
		super(startEvent);
	}
}
