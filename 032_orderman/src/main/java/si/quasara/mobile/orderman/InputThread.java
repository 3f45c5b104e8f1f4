/*
 * Reads lines from the command queue on its own thread and pushes back into the queue only lines
 * that start with "receivedtele". When input ends or an I/O error occurs, it closes the queue.
 * Unless it was stopped on purpose, it then asks the queue to start a replacement thread.
 */
package si.quasara.mobile.orderman;

import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.command.CommandQueue;

public class InputThread extends Thread {
  private static final Logger LOG = Logger.getLogger(InputThread.class);

  private CommandQueue queue;
  /**
   * Volatile, so a stop set from another thread is seen by the loop.
   */
  private volatile boolean stopThread;

  public InputThread(CommandQueue queue) {
    this.queue = queue;
  }

  @Override
  public void run() {
    try {
      LOG.info("InputThread started. Waiting for first command...");
      // The flag is checked only after readCommand returns, so a stop takes effect at the next
      // line or at end of stream.
      for (String currentLine = null; ((currentLine = queue.readCommand()) != null) && !stopThread; ) {
        if ( (currentLine.startsWith("receivedtele")) ) queue.push(currentLine);
      }
    } catch (IOException e) {
      LOG.fatal("InputThread: Error communicating with serial input stream");
    } finally {
      try {
        queue.close();
      } catch (IOException e) {
        LOG.fatal("InputThread: Orderman could not close serial input stream");
      }
      // A null read or an IOException without a stop request leads to a new input thread.
      if (!stopThread) queue.createNewInputThread();
    }
  }

  public void stopThread() {
    stopThread = true;
  }
}
