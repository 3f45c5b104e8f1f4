/*
 * Serializable list of messages in insertion order; getDataList returns the backing list itself,
 * so changes made through it alter this object.
 */
package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Messages implements Serializable {

    private List<MessageData> dataList = new ArrayList<>();

    public List<MessageData> getDataList() {
        return dataList;
    }

    public boolean isEmpty() {
        return dataList.isEmpty();
    }

    public void addMessage(MessageData messageData) {
        dataList.add(messageData);
    }
}
