/*
 * Consumes user-request messages, parses each body as a UserRequest, checks its HMAC and passes it
 * to an event handler whose result decides whether the delivery is acked or nacked. Subclasses
 * choose the handler's result type, and the exchange names are supplied through the getters. For
 * each delivery the order is: deserialize, validate, before-hook, handle, ack or nack,
 * after-result hook, finally-hook.
 */
package si.quasara.slorder.client.ecr.notifications;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import si.quasara.slorder.ecr.InvalidHmacException;
import si.quasara.slorder.ecr.notifications.UserRequest;

public abstract class UserRequestNotificationConsumer<RESULT_DATA> extends
		AbstractNotificationConsumer<UserRequest, RESULT_DATA> {
	
	private  static final String EXCHANGE_NAME = "slorder-user-requests";
	private  static final String DLQ_EXCHANGE_NAME = "slorder-user-requests-DLQ";

	public void subscribe(UserRequestEventHandler<RESULT_DATA> eventHandler) {
		super.subscribe(eventHandler);
	}
	
	protected String getExchangeName() {
		return EXCHANGE_NAME;
	}
	
	protected String getDlqExchangeName() {
		return DLQ_EXCHANGE_NAME;
	}
	
	protected  void handleMessageDelivery(
			EventHandler<UserRequest,RESULT_DATA> eventHandler,
			String consumerTag, 
			long deliveryTag, 
			byte[] body,
			Channel channel,
		    String hmacHash) throws IOException {
				
		try {											
			logInfo("UserRequest received: " + new String(body));
			
			UserRequest userRequest = 
					UserRequestEventDeserializer.
					getInstance().deserialize(body);
			
			// Validation comes before performBeforeProcessing, so a message with a bad hash never
			// reaches any handler hook.
			hmacUtils.validate(userRequest, hmacHash, getHmacKey());
			
			eventHandler.performBeforeProcessing();
			try {
				ResultData<RESULT_DATA> resultData =  eventHandler.handle(deliveryTag, userRequest);
				
				EventHandlerResult result = resultData.getResult();
				
	 			try {				 				
	 				String messageIdent = "UserRequest.id=" + userRequest.getId();
	 					 				
	 				// FAILED is nacked without requeue and FAILED_WITH_REQUEUE_REQUIRED with
	 				// requeue; messageIdent names the request id for the nack.
	 				switch (result) {
					case SUCCESSFUL:
						logInfo("Acking UserRequest with delivery tag " + deliveryTag + ", event " + userRequest.getId());
						
						channel.basicAck(deliveryTag, false);
						logInfo("UserRequest with id "+userRequest.getId()+" acked");
						break;
					case FAILED:
						nackInternal(false, deliveryTag, body, channel, messageIdent);						
						break;
			        case FAILED_WITH_REQUEUE_REQUIRED:
			        	nackInternal(true, deliveryTag, body, channel, messageIdent);	
			            break;
					default:
						// An unknown result is caught just below and nacked with requeue.
						throw new RuntimeException("Not supported for "+result);
					}
	 			} catch (Exception e) {
	 				// A failing ack or nack also lands here, so the message gets a second,
	 				// requeueing nack attempt.
	 				logError("Unexpected exception for UserRequest " + deliveryTag, e);
					nackInternal(true, deliveryTag, body, channel, "UserRequest");
	 			} finally {
	 				// Runs whether or not the ack or nack succeeded. Its failure is only logged, so it does
	 				// not reach the consumer, whose channel would close.
	 				try {
	 					eventHandler.performAfterResultProcessed(resultData);
	 				} catch (Exception e) {
	 					logError("Unexpected exception after UserRequest " + deliveryTag, e);
	 				}
				}
			} finally {
				// Runs even when handle throws; an exception from handle is not caught in this
				// method.
				eventHandler.performFinally();
			}			
		} catch (JsonMappingException|JsonParseException e) {
			logError("Unrecoverable deserialization of UserRequest " + deliveryTag, e);
			// Malformed JSON is rejected directly, not requeued, since redelivery would fail the
			// same way.
			channel.basicNack(deliveryTag, false, false);
		} catch (InvalidHmacException e) {
			logError("Invalid HMAC hash for UserRequest " + deliveryTag, e);
			// A bad hash is not requeued either, because a retry would fail identically.
			nackInternal(false, deliveryTag, body, channel, "UserRequest");
		}			
	}
}
