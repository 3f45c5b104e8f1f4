package si.quasara.slorder.client.ecr.notifications;

/**
 * Outcome of one handled event, together with handler-specific data that is passed to
 * performAfterResultProcessed.
 */
public class ResultData<DATA> {

  private EventHandlerResult result;
  private DATA data;

  public ResultData(EventHandlerResult result, DATA data) {
    this.result = result;
    this.data = data;
  }

  public EventHandlerResult getResult() {
    return result;
  }

  public DATA getData() {
    return data;
  }
}
