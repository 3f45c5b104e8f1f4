package si.quasara.blagajna.common.cashregister.slorder.notifications;

/************************************************************************************************************************

 This interface is a type of result from event handler and is returned from event handler, so that additional logic can be performed after event handler is finished with processing the
 notification. Leave empty.

 ************************************************************************************************************************/
public interface UserRequestResultData {

}
