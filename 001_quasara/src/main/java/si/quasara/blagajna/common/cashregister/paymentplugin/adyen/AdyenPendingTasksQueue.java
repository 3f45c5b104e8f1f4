/*
 * Keeps a FIFO of Adyen transaction-check tasks for each terminal and drains these queues on a
 * background timer. Callers add tasks through put, which ignores resolved tasks and tasks already
 * queued for the same terminal. A daemon Timer, started by the private constructor, fires 8
 * seconds after start and then every 15 seconds. On each tick it takes at most one task from the
 * head of each terminal's queue: stale tasks are dropped, due tasks go to AdyenTaskExecutor, and
 * tasks that are not yet due return to the tail.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class AdyenPendingTasksQueue {

  private static final Logger LOG = Logger.getLogger(AdyenPendingTasksQueue.class);

  private static final long INTERVAL_MS = 15 * 1000;
  public static final int DELAY_MS = 8 * 1000;

  /**
   * Keyed by terminal id. A queue is created on the first task for a terminal and is never
   * removed, so empty queues stay and only produce a debug log on each tick.
   */
  private Map<String, Queue<AdyenTerminalTransactionCheckTask>> queuesByTerminalId =
          Collections.synchronizedMap(new HashMap<>());

  private static class InstanceHolder {
    private static final AdyenPendingTasksQueue instance = new AdyenPendingTasksQueue();
  }

  public static AdyenPendingTasksQueue getInstance() {
    return InstanceHolder.instance;
  }

  private AdyenPendingTasksQueue() {
    // Polling starts as soon as the holder class creates the instance, which happens on the first
    // getInstance call.
    start();
  }

  public void put(AdyenTerminalTransactionCheckTask task) {
    addToQueue(task);
  }

  private void start() {
    // The true flag makes the timer thread a daemon, so it does not keep the JVM running at
    // shutdown.
    Timer timer = new Timer("AdyenPendingTasksQueueTimer", true);
    // Timer.schedule with a period is fixed-delay: each run starts 15 seconds after the previous
    // run finished, so a slow task execution pushes back all later ticks.
    timer.schedule(new TimerTask() {

      @Override
      public void run() {
        Map<String, Queue<AdyenTerminalTransactionCheckTask>> snapshot;
        // Iterating a synchronizedMap requires holding its lock. Copying the map under the lock
        // lets tasks run without holding it, and queues added during a tick are picked up on the
        // next tick.
        synchronized (queuesByTerminalId) {
          snapshot = new HashMap<>(queuesByTerminalId);
        }
        for (Map.Entry<String, Queue<AdyenTerminalTransactionCheckTask>> entry : snapshot.entrySet()) {
          Queue<AdyenTerminalTransactionCheckTask> queue = entry.getValue();
          if (!queue.isEmpty()) {
            pollAndExecuteTask(queue);
          } else {
            LOG.debug("Adyen pending tasks queue for terminal " + entry.getKey() + " is empty.");
          }
        }
      }
    }, DELAY_MS, INTERVAL_MS);
  }

  private void getDiagnosisForAllTerminals() {
    Session session = HibernateUtils.createSession();
    try {

      Set<PaymentTerminal> terminals = DefaultPaymentTerminalProvider.getInstance().getAllManageableTerminals(Workstation.currentWorkstation(session), session);
      for (PaymentTerminal terminal : terminals) {
        if (terminal.getType() != PaymentTerminalType.ADYEN) {
          continue;
        }
        String terminalId = terminal.getTerminalId();
        try {
          StoreIdCheck.getInstance().forcedCheck(terminal);
        } catch (AdyenApiException e) {
          LOG.info("Diagnosis request for terminal " + terminalId + " failed with: " + e.getMessage());
        } catch (StoreIdMismatchException e) {
          // store id mismatch is ignored here
        } catch (Throwable th) {
          LOG.error("Unexpected error while requesting diagnosis on terminal " + terminalId, th);
        }
      }

    } finally {
      session.close();
    }
  }

  /**
   * This object's lock is held for the whole task execution, so put calls from other threads wait
   * until the task returns.
   */
  private synchronized void pollAndExecuteTask(Queue<AdyenTerminalTransactionCheckTask> queue) {
    if (queue.isEmpty()) {
      return;
    }

    AdyenTerminalTransactionCheckTask task = queue.poll();
    // A task whose payment is no longer pending is discarded rather than put back in the queue.
    if (!task.getPayment().isPending()) {
      LOG.info("Task for payment " + task.getPayment().getId() + " is not pending anymore. Skipping.");
      return;
    }
    if (task.getInvoice() != null) {
      LOG.info("Task for invoice " + task.getInvoice().getNumber() + " polled from queue.");
    } else {
      LOG.info("Task for order without invoice " + task.getPayment().getOrder().getNumber() + " polled from queue.");
    }
    LOG.info("Pending tasks in queue: " + queue.size());

    Date nextExecutionMinTimestamp = task.getNextExecutionMinTimestamp();
    // For example, a tick at 10:00:15 finds a minimum timestamp of 10:00:20, so the task goes back
    // to the tail; if it is the only task, it runs on the 10:00:30 tick.
    if (DateUtils.isAfterOrEqual(new Date(), nextExecutionMinTimestamp)) {
      AdyenTaskExecutor.getInstance().executeTask(task);
    } else {
      LOG.info("Task execution skipped. Next execution planned on: " + nextExecutionMinTimestamp + " or latter.");
      addToQueue(task);
    }
  }

  private synchronized void addToQueue(AdyenTerminalTransactionCheckTask task) {
    if (task.isResolved()) {
      return;
    }

    // Duplicates are detected with the queue's contains, which relies on the task's equals, and
    // only within that task's own terminal.
    if (contains(task)) {
      LOG.info("Task for Payment ID " + task.getPayment().getId() + " already in queue.");
      return;
    }
    LOG.info("Adding task for invoice " + (task.getInvoice() != null ? task.getInvoice().getNumber() : "NULL and payment id " + task.getPayment().getId()) + " to queue.");
    String terminalId = task.getTerminalId();
    if (!queuesByTerminalId.containsKey(terminalId)) {
      queuesByTerminalId.put(terminalId, new ConcurrentLinkedQueue<>());
    }
    queuesByTerminalId.get(terminalId).add(task);
  }

  public synchronized boolean contains(AdyenTerminalTransactionCheckTask task) {

    String terminalId = task.getTerminalId();
    if (!queuesByTerminalId.containsKey(terminalId)) {
      return false;
    }

    return queuesByTerminalId.get(terminalId).contains(task);
  }

}
