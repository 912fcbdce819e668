package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group holding only its issues that are in the archive (downloaded), merged with the current issue data.
 */
public class PdfGroupArchived extends PdfGroup {

	protected PdfGroupArchived(PdfGroup group) {
		super(group);
	}

	public static PdfGroupArchived makeFrom(PdfGroup group, ArchiveModel archive, DocAccessFilter filterOpt) {
		PdfGroupArchived out = new PdfGroupArchived(group);

		// Only the group's issues the archive holds are passed on. The archive then merges them
		// with the issue visibility and the optional filter.
		List<PdfDocument> current = new ArrayList<PdfDocument>();
		for (PdfDocument doc : group.getDocuments()) {
			if (archive.hasDocument(doc))
				current.add(doc);
		}

		List<PdfDocument> docs = new ArrayList<PdfDocument>(
				archive.getDocumentsMergedWithDocVisibility(group, current, true, filterOpt));
		// Sorted by release date whatever order the archive returns.
		Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
		out.mDocuments = docs;
		return out;
	}

	public boolean isEmpty() {
		return mDocuments.isEmpty();
	}
}
