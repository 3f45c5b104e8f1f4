/*
 * Implemented by entities that expose their set of attachments.
 */
package si.quasara.blagajna.attachment.data;

import java.util.Set;

public interface HasAttachments {
	
	Set<Attachment> getAttachments();

}
