/*
 * Keeps a bounded list of in-app messages in encrypted storage, sorted by descending id after each
 * add or load. Adding past capacity evicts the lowest-id message and deletes its downloaded HTML
 * directory. load rebuilds the in-memory list from binary slot 1 of the parent storage, and save
 * writes the list back to that slot before persisting. Of the methods that change the list, only
 * clear saves; the others persist only when save is called.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.CryptedStorage;
import com.obnomex.util.FilesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InappMessageCache extends CryptedStorage {

	private List messages = new ArrayList();
	private final int capacity;

	InappMessageCache(String fn, byte[] key, int capacity) {
		super(fn, key);

        setHardwareEnc(true);

        this.capacity = capacity;
	}

	/**
	 * Picks the message with the smallest id. On equal ids the first one in list order wins,
	 * because the test is strict.
	 */
	private void removeOldest() {
		InappMessage forDeletion = null;

		for (Object msgO : messages) {
			InappMessage msg = (InappMessage) msgO;
			if (forDeletion == null || forDeletion.getId() > msg.getId())
				forDeletion = msg;
		}

		if (forDeletion != null) {
			messages.remove(forDeletion);
			FilesUtil.purgeDir(forDeletion.getDownloadedHtmlMsgDir(), true);
		}
	}

	void add(InappMessage msg) {
		// Evicts until one free slot remains. For example, with capacity 3 and three stored
		// messages, one removal runs before the new message is appended.
		while (messages.size() + 1 > capacity)
			removeOldest();
		messages.add(msg);
		Collections.sort(messages, idDescComparator);
	}

	boolean contains(InappMessage msg) {
		return messages.contains(msg);
	}

	/**
	 * Returns the live list, so changes made by callers also change what save writes.
	 */
	List getMessages() {
		return messages;
	}

	public void clear() {
		messages = new ArrayList();
		save();
	}

	List getUnconfirmed() {
		final List ret = new ArrayList();
		for (Object o : messages) {
			InappMessage msg = (InappMessage) o;
			if (!msg.isConfirmed())
				ret.add(msg);
		}
		return ret;
	}

	List getConfirmedUnsynced() {
		final List ret = new ArrayList();
		for (Object o : messages) {
			InappMessage msg = (InappMessage) o;
			if (msg.isConfirmed() && !msg.isSync())
				ret.add(msg);
		}
		return ret;
	}

	/**
	 * Only when the stored entry's resend delay is positive, the passed object replaces it and
	 * moves to the end of the list. The list then stays out of id order until the next add or
	 * load.
	 */
	boolean requeue(InappMessage msg) {
		int pos = messages.indexOf(msg);

		if (pos < 0)
			return false;
		else if (((InappMessage) messages.get(pos)).getResendAfterHours() > 0) {
			messages.remove(pos);
			messages.add(msg);
			return true;
		} else
			return false;
	}

	synchronized public boolean load() {
		messages.clear();
		if (!super.load()) {
			return false;
		}

		try {
			// Slot 1 holds a big-endian int count followed by that many serialized messages, the
			// same layout that save writes.
			byte[] bb1 = getBin(1);

			if (bb1 != null) {
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(bb1));

				int x = din.readInt();
				for (int i = 0; i < x; i++) {
					InappMessage msg = new InappMessage(din);
					messages.add(msg);
				}
			}

			Collections.sort(messages, idDescComparator);

			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bb1 = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bb1);

			dout.writeInt(messages.size());
			for (Object o : messages) {
				((InappMessage) o).writeFields(dout);
			}
			setBin(1, bb1.toByteArray());

			return super.save();
		} catch (Throwable e) {
			return false;
		}
	}

	static final Comparator idDescComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			return compareByIdDesc((InappMessage) o1, (InappMessage) o2);
		}

		/**
		 * Orders from HI to LO
		 */
		private int compareByIdDesc(InappMessage o1, InappMessage o2) {
			// Subtracts in reverse order so higher ids sort first. Ids 7 and 3 give 3 - 7 = -4,
			// which places 7 ahead.
			return o2.getId().intValue() - o1.getId().intValue();
		}
	};
}
