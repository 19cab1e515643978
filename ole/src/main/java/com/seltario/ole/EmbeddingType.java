package com.seltario.ole;

/**
 * The kinds of file which can be embedded or linked as an OLE object.
 * A kind whose files have no OLE server of their own is embedded as a Package.
 */
public enum EmbeddingType {

	ODT("Word.OpenDocumentText.12", "OpenDocument Text"),
	ODP("PowerPoint.OpenDocumentPresentation.12", "OpenDocument Presentation"),
	ODS("Excel.OpenDocumentSpreadsheet.12", "OpenDocument Spreadsheet"),
	MMAP(EmbeddingType.PACKAGE, "MindManager Map"),
	MSG(EmbeddingType.PACKAGE, "Outlook Message"),
	PDF("AcroExch.Document.DC", "PDF Document"),
	VSD("Visio.Drawing.11", "Visio Drawing"),
	VSDX("Visio.Drawing.15", "Visio Drawing"),
	VSDM("Visio.DrawingMacroEnabled.15", "Visio Macro-Enabled Drawing"),
	DOC("Word.Document.8", "Word 97-2003 Document"),
	PPT("PowerPoint.Show.8", "PowerPoint 97-2003 Presentation"),
	XLS("Excel.Sheet.8", "Excel 97-2003 Worksheet"),
	DOCX("Word.Document.12", "Word Document"),
	MPP("MSProject.Project.9", "Project Document"),
	ONE(EmbeddingType.PACKAGE, "OneNote Section"),
	ONE_PKG(EmbeddingType.PACKAGE, "OneNote Package"),
	PPTX("PowerPoint.Show.12", "PowerPoint Presentation"),
	XLSX("Excel.Sheet.12", "Excel Worksheet"),
	TXT(EmbeddingType.PACKAGE, "Text Document"),
	CSV(EmbeddingType.PACKAGE, "CSV File"),
	XML(EmbeddingType.PACKAGE, "XML Document"),
	HTML(EmbeddingType.PACKAGE, "HTML Document"),
	MHT(EmbeddingType.PACKAGE, "MHTML Document"),
	ZIP(EmbeddingType.PACKAGE, "ZIP Archive"),
	MOV(EmbeddingType.PACKAGE, "QuickTime Movie"),
	WAV(EmbeddingType.PACKAGE, "Wave Sound"),
	WMV(EmbeddingType.PACKAGE, "Windows Media Video");

	private static final String PACKAGE = "Package";

	private final String progId;
	private final String name;

	EmbeddingType(String progId, String name) {
		this.progId = progId;
		this.name = name;
	}

	/**
	 * The ProgID of the OLE server of this kind of file.
	 */
	public String getProgId() {
		return progId;
	}

	/**
	 * The display name of this kind of file.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The file name of this kind's template OLE storage.
	 */
	public String getResourceName() {
		return name().toLowerCase() + ".bin";
	}
}
