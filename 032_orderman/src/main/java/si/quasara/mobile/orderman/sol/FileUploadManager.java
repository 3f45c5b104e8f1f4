/*
 * Maps small integer file handles to FileUploader instances. Registering hands out the lowest free
 * handle from 1 to 7, so at most seven uploaders can be registered at once and a freed handle is
 * reused first. Unregistering or looking up an unknown handle throws IllegalStateException rather
 * than returning null.
 */
package si.quasara.mobile.orderman.sol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileUploadManager {
    private Map<Integer, FileUploader> fileUploaders = new HashMap<Integer, FileUploader>();

    public int registerFileUploader(FileUploader uploader) {
        // containsValue compares with equals, so registering the same uploader a second time
        // fails.
        if(fileUploaders.containsValue(uploader)) {
            throw new IllegalStateException("File already registered under a different handle!");
        }

        Set<Integer> keys = fileUploaders.keySet();

        // Example: with handles 1 and 2 taken and 3 freed, the next call returns 3.
        for(int i = 1; i <= 7; i++) {
            if(!keys.contains(i)) {
                fileUploaders.put(i, uploader);
                return i;
            }
        }

        throw new  IllegalStateException("No free file handles");
    }

    public void unregisterFileUploader(int address) {
        if(!fileUploaders.containsKey(address)) {
            throw new IllegalStateException("Handle " + address + " not registered!");
        }

        fileUploaders.remove(address);
    }

    public FileUploader getFileUploader(int address) {
        FileUploader fileUploader = fileUploaders.get(address);
        if(fileUploader == null) {
            throw new IllegalStateException("No file registered at " + address);
        }
        return fileUploader;
    }
}
