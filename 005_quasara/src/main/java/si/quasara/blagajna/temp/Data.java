package si.quasara.blagajna.temp;

import java.util.Vector;

/**
 *
 * Class that takes care of the data and firing events in case of data
 * updates. This is the class to track.
 */

class Data {

    /**
     * Raw Vector guarded by this object's lock for add, remove and the clone in fireEvent.
     */
    Vector listeners;
    int count;

    public Data() {
        listeners = new Vector();
        count = 0;
        // Counting starts here, before the caller can add a listener, so the earliest events may
        // reach nobody.
        new Thread(runner).start(); // makes count go up
    }

    private void increaseCount() {
        // change the data
        count++;

        // when data gets changed, we want to raise the event
        // indicating that the data has changed
        fireEvent(new DataUpdateEvent(this, count));
    }

    /**
     * The list is copied under the lock and listeners are called outside it. A listener can then
     * add or remove listeners during dispatch without holding the lock while it runs.
     */
    private void fireEvent(DataUpdateEvent event) {
        Vector list;
        synchronized (this) {
            list = (Vector)listeners.clone();
        }
        for (int i = 0; i < list.size(); i++) {
            DataUpdateListener listener =
                    (DataUpdateListener)list.elementAt(i);
            listener.dataUpdateOccured(event);
        }
        System.out.println("event fired");
    }

    // maintenance methods for listeners

    public synchronized void addDataUpdateListener(DataUpdateListener listener) {
        listeners.addElement(listener);
    }

    public synchronized void removeDataUpdateListener(
                                                     DataUpdateListener listener) {
        listeners.removeElement(listener);
    }

    private Runnable runner = new Runnable() {
        public void run() {
            boolean runit = true;
            while (runit) {
                increaseCount();
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ie) {
                    System.err.println("interrupt: " + ie.getMessage());
                }
                // count goes 1, 2, ... with one event per pass, about a second apart. The loop
                // ends after the event with value 101. An interrupt is only logged and the loop
                // keeps going.
                if (count > 100) runit = false;
            }
        }
    };

}
