/*
 * Keeps a persisted, size-capped FIFO of JSON events for the tracker. Loading, adding, clearing
 * and saving are each submitted as tasks to the tracker's executor rather than run on the caller's
 * thread. On disk, through the tracker's encrypting and decrypting streams, the queue is an int
 * count followed by that many JSON strings. Sending is a two-step handshake: getBatch copies up to
 * max of the oldest events and remembers how many, and finishBatch(true) later removes that many
 * from the head and saves again.
 */
package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue {
    protected P4PLifeTracker tracker;
    /**
     * Raw list of JSONObject, oldest first; it stays null until the load task submitted by the
     * constructor has run and assigned it.
     */
    protected List events;

    /**
     * Size of the pending batch, which is how many head events finishBatch(true) removes.
     */
    protected int batchCount;
    /**
     * Pending batch; while it is non-null, getBatch hands back this same array instead of building
     * a new one.
     */
    protected JSONArray batch;

    EventQueue(P4PLifeTracker tracker) {
        this.tracker = tracker;
        startLoading();
    }

    /**
     * Reads the count, then that many strings; any failure (missing file, short read, bad JSON) is
     * logged and an empty list is returned, so a partly read list is discarded.
     */
    private List loadQueue() {
        InputStream inputStream = null;

        try {
            inputStream = tracker.openDecryptingInputStream(tracker.mInitParams.mQueueFile);
            DataInputStream dis = new DataInputStream(inputStream);

            int eventCount = dis.readInt();
            List events = new LinkedList();

            for (int i = 0; i < eventCount; i++) {
                String str = dis.readUTF();
                JSONObject obj = new JSONObject(str);
                events.add(obj);
            }

            return events;
        } catch (Throwable ex) {
            tracker.log("loadQueue", ex);
        } finally {
            try {
                // Errors from closing, including a stream that was never opened, are ignored so
                // the load result stands.
                inputStream.close();
            } catch (Throwable ex) {
            }
        }

        //empty queue
        return new LinkedList();
    }

    /**
     * Writes the layout loadQueue expects; a failure is only logged, leaving the file as far as it
     * got.
     */
    private void saveQueue() {
        OutputStream outputStream = null;
        try {
            outputStream = tracker.openEncryptingOutputStream(tracker.mInitParams.mQueueFile);
            DataOutputStream dos = new DataOutputStream(outputStream);

            // The count goes first so the reader knows how many strings follow.
            dos.writeInt(events.size());

            for (Object obj : events) {
                JSONObject event = (JSONObject) obj;
                String strEvent = event.toString();

                // writeUTF stores a 2-byte length, so an event whose encoded text exceeds 65535
                // bytes throws and ends the save there.
                dos.writeUTF(strEvent);
            }
        } catch (Throwable ex) {
            tracker.log("saveQueue.run", ex);
        } finally {
            try {
                outputStream.close();
            } catch (Throwable ex) {
            }
        }
    }

    public void addEvent(final JSONObject event) {
        // The add runs as an executor task, and the save task is submitted right after it.
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                events.add(event);

                // When the size passes the cap, the oldest event is dropped; with a cap of 3 and
                // events 1,2,3 queued, adding 4 leaves 2,3,4.
                if (events.size() > P4PLifeTracker.MAX_EVENT_QUEUE_SIZE) {
                    events.remove(0);
                }
            }
        });
        saveQueueAsync();
    }

    public void startLoading() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole list with the file contents, or with an empty list if loading
                // failed.
                events = readEvents(EventQueue.this);
            }
        });
    }

    public JSONArray getBatch(int max) {
        if (batch != null)
            return batch;

        batch = new JSONArray();
        // Example: max 10 with 4 queued events gives batchCount 4 and a 4-element batch.
        batchCount = Math.min(max, events.size());

        Iterator iterator = events.iterator();
        int i = 0;

        while (iterator.hasNext() && (i < batchCount)) {
            JSONObject event = (JSONObject) iterator.next();
            batch.put(event);
            i++;
        }

        //fix if queue was cleared in the meantime
        batchCount = i;

        return batch;
    }

    public void clearEvents() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The emptied list is written right away so the file also holds zero events.
                events.clear();
                writeEvents(EventQueue.this);
            }
        });
    }

    static List readEvents(EventQueue src) {
        return src.loadQueue();
    }

    static void writeEvents(EventQueue dst) {
        dst.saveQueue();
    }

    public void saveQueueAsync() {
        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeEvents(EventQueue.this);
            }
        });
    }


    /**
     * Does nothing when no batch is pending; on failure the events stay queued and only the
     * pending batch is dropped, so the next getBatch rebuilds it from the head.
     */
    public void finishBatch(boolean successful) {
        if (batch == null)
            return;

        if (successful) {
            //remove events that were sent
            Iterator iterator = events.iterator();
            int i = 0;

            // Removes batchCount events from the head, the same positions getBatch copied from.
            while (iterator.hasNext() && (i < batchCount)) {
                iterator.next();
                iterator.remove();
                i++;
            }

            saveQueueAsync();
        }

        // Clearing the pending batch lets the next getBatch build a fresh one.
        batch = null;
        batchCount = 0;
    }
}
