package si.quasara.slorder.client.ecr.notifications;

/**
 * Callbacks a consumer runs for each message: before processing, handle, after the result, then
 * finally.
 */
public interface EventHandler<EVENT, RESULT_DATA> {

  ResultData<RESULT_DATA> handle(long deliveryTag, EVENT event);

  void performBeforeProcessing();

  void performAfterResultProcessed(ResultData<RESULT_DATA> result);

  void performFinally();
}
