package si.quasara.slorder.client.ecr.notifications;

/**
 * SUCCESSFUL acks the message. FAILED nacks it to the dead-letter exchange.
 * FAILED_WITH_REQUEUE_REQUIRED nacks it with requeue, capped by REQUEUE_LIMIT.
 */
public enum EventHandlerResult {
  SUCCESSFUL, FAILED, FAILED_WITH_REQUEUE_REQUIRED
}
