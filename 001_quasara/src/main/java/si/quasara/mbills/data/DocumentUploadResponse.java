/*
 * Reads the document upload answer and keeps only documentId; any other JSON properties are
 * ignored instead of causing a failure.
 */
package si.quasara.mbills.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentUploadResponse {
	private String documentId;

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}
}
