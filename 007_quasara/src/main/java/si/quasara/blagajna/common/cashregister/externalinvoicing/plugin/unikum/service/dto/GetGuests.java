/*
 * Holds the parameters of a GetGuests SOAP request: user code, task token and object code, each a
 * StringField wrapper. ObjectFactory fills it, and GetGuestsBody places it in the namespaced body
 * element.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access plus propOrder writes UserCode, TaskToken and ObjectCode in that order. A new field
 * must also go into propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"userCode", "taskToken", "objectCode"})
@XmlRootElement
public class GetGuests {

    @XmlElement(name = "UserCode")
    private UserCode userCode;

    @XmlElement(name = "TaskToken")
    private TaskToken taskToken;

    @XmlElement(name = "ObjectCode")
    private ObjectCode objectCode;


    public UserCode getUserCode() {
        return userCode;
    }

    public void setUserCode(UserCode userCode) {
        this.userCode = userCode;
    }

    public TaskToken getTaskToken() {
        return taskToken;
    }

    public void setTaskToken(TaskToken taskToken) {
        this.taskToken = taskToken;
    }

    public ObjectCode getObjectCode() {
        return objectCode;
    }

    public void setObjectCode(ObjectCode objectCode) {
        this.objectCode = objectCode;
    }
}
