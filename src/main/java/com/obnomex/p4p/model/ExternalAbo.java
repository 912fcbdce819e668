package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subscription of an outside abo system (publisher login). A valid one gives access to issues
 * through the abo model, as a temporary access filter. The logged-in abos are stored encrypted;
 * a stored abo is created again with its class' no-argument constructor.
 */
public abstract class ExternalAbo implements DocAccessFilter {

	/**
	 * Result of asking the abo system. FAILED_TO_CHECK leaves a stored abo as it is.
	 */
	public enum EXT_ABO_STATUS {
		VALID,
		INVALID,
		FAILED_TO_CHECK
	}

	/**
	 * Slot of the crypted storage that holds all abos together in one blob.
	 */
	private final static int ABOS_SET_ID = 1;

	private static List<ExternalAbo> smAbos = null;
	private static CryptedStorage smStorage = null;

	protected String mLastCheckErrorMessage;
	/**
	 * Zero means never checked, so the first needsCheck counts the whole time since the epoch.
	 */
	protected long mLastCheckMillis = 0;

	public ExternalAbo() {
	}

	///////////////////////////////  per abo system

	/**
	 * Asks the abo system; sets {@link #mLastCheckErrorMessage} on failure. Runs on the calling thread.
	 */
	protected abstract EXT_ABO_STATUS performCheck();

	public abstract long getCheckIntervalMillis();

	/**
	 * @return end of the subscription, null if unknown
	 */
	protected abstract Date getExpireDate();

	/**
	 * @return the user id at the abo system, null if unknown
	 */
	protected abstract String getExternalAboUid();

	/**
	 * Ends the other sessions of the account when its session limit is reached.
	 */
	public abstract EXT_ABO_STATUS resetSessions(String newUserId);

	protected abstract boolean serialize(DataOutput out) throws IOException;

	protected abstract boolean deserialize(DataInput in) throws IOException;

	///////////////////////////////

	/**
	 * Checks the abo with the abo system. A valid abo is kept (replacing a stored one of the same kind and user)
	 * and gives access through the abo model, an invalid stored abo is removed; when the abo system could not be asked, a stored abo stays as it is.
	 */
	public EXT_ABO_STATUS check() {
		EXT_ABO_STATUS status = performCheck();
		// Stamped after every attempt, failed ones too, so a failing abo system is asked again
		// only after the check interval.
		mLastCheckMillis = System.currentTimeMillis();
		if (status == EXT_ABO_STATUS.VALID) {
			// Kept and saved before the abo model is given the access.
			add(this);
			AboModel aboModel = App.get().abo();
			if (aboModel != null)
				aboModel.addTmpAccessFilter(this);
		} else if (status == EXT_ABO_STATUS.INVALID) {
			if (getAllAbos().contains(this))
				remove();
		} else if (getAllAbos().contains(this)) {
			// Saved only to store the new check time of the kept abo.
			saveAll();
		}
		return status;
	}

	public boolean needsCheck() {
		// Due when the check interval has passed since the last check, or when the subscription
		// has ended.
		return System.currentTimeMillis() - mLastCheckMillis >= getCheckIntervalMillis() || isExpired();
	}

	public String getLastCheckErrorMsg() {
		return mLastCheckErrorMessage;
	}

	protected boolean isExpired() {
		Date expire = getExpireDate();
		return expire != null && expire.before(new Date());
	}

	/**
	 * Logs out: forgets the abo and the access it gave.
	 */
	public void remove() {
		// The list change and the save happen under one lock, and saveAll locks the same class.
		synchronized (ExternalAbo.class) {
			getAllAbos().remove(this);
			saveAll();
		}
		AboModel aboModel = App.get().abo();
		if (aboModel != null)
			aboModel.removeTmpAccessFilter(this);
		// Fired outside the lock, after the access filter is gone.
		App.get().fireDocAccessUpdated();
	}

	private static void add(ExternalAbo abo) {
		synchronized (ExternalAbo.class) {
			List<ExternalAbo> abos = getAllAbos();
			// Walks backwards so removing an entry does not skip the next one. Older abos of the
			// same class are dropped when their user matches or is unknown, so a stored abo
			// without a user id is always replaced.
			for (int i = abos.size() - 1; i >= 0; i--) {
				ExternalAbo other = abos.get(i);
				if (other != abo && other.getClass() == abo.getClass()
						&& (other.getExternalAboUid() == null || other.getExternalAboUid().equals(abo.getExternalAboUid())))
					abos.remove(i);
			}
			// The same instance checked again is not added twice.
			if (!abos.contains(abo))
				abos.add(abo);
			saveAll();
		}
	}

	///////////////////////////////  all abos

	/**
	 * @return the logged-in abos (loaded from the store on first use)
	 */
	public static synchronized List<ExternalAbo> getAllAbos() {
		// The list exists before load runs so load can fill it. A failed load leaves it empty and
		// it is not read again.
		if (smAbos == null) {
			smAbos = new ArrayList<ExternalAbo>();
			load();
		}
		return smAbos;
	}

	/**
	 * Gives the abo model the access of all abos that have not expired.
	 */
	public static synchronized void addValidAbos(AboModel aboModel) {
		for (ExternalAbo abo : getAllAbos()) {
			if (!abo.isExpired())
				aboModel.addTmpAccessFilter(abo);
		}
	}

	/**
	 * Tells the payment server whether the external abo of the pdf places is active.
	 * Sends the requests on the calling thread.
	 */
	public static void reportAboStatusToP4P(int[] groupIds, String aboType, boolean active) {
		if (App.get().getState() == null || App.get().getState().getMainJSON() == null)
			return;
		String url = App.get().getState().getMainJSON().getExternalAboServerUrl();
		if (url == null || url.length() == 0)
			return;
		for (int groupId : groupIds) {
			Platform.reportExternalAbo(url, active, groupId, aboType);
		}
	}

	/**
	 * The key depends on the device identifier, and the file name is device specific.
	 */
	private static CryptedStorage storage() {
		if (smStorage == null) {
			String udid = Settings.getDeviceIdentifier();
			File file = new File(App.get().getBaseStorageDir(), Settings.genDeviceSpecificFileName("", "extabo"));
			smStorage = new CryptedStorage(file.getAbsolutePath(), C.get.ABO_STORE_SK("extabo" + udid));
		}
		return smStorage;
	}

	private static void load() {
		try {
			CryptedStorage storage = storage();
			// No store, or a store that cannot be read, means no abos.
			if (!storage.load())
				return;
			byte[] bin = storage.getBin(ABOS_SET_ID);
			if (bin == null)
				return;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bin));
			// Per abo: class name, last check time, byte length, then the abo's own bytes. The
			// length lets one entry fail without losing the ones after it.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String className = in.readUTF();
				long lastCheck = in.readLong();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				try {
					// A stored class needs a public no-argument constructor.
					ExternalAbo abo = (ExternalAbo) Class.forName(className).newInstance();
					abo.mLastCheckMillis = lastCheck;
					// An abo whose deserialize returns false is dropped.
					if (abo.deserialize(new DataInputStream(new ByteArrayInputStream(data))))
						smAbos.add(abo);
				} catch (Throwable e) {
					// class gone or data of an older version: abo dropped, the user logs in again
				}
			}
		} catch (Throwable e) {
		}
	}

	private static synchronized void saveAll() {
		try {
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bot);
			// Same layout as load reads. The result of serialize is not looked at; the entry is
			// written either way.
			out.writeInt(smAbos.size());
			for (ExternalAbo abo : smAbos) {
				ByteArrayOutputStream aboBytes = new ByteArrayOutputStream();
				// Serialized into its own buffer first, so its length can be written before the
				// bytes.
				abo.serialize(new DataOutputStream(aboBytes));
				out.writeUTF(abo.getClass().getName());
				out.writeLong(abo.mLastCheckMillis);
				out.writeInt(aboBytes.size());
				out.write(aboBytes.toByteArray());
			}
			CryptedStorage storage = storage();
			storage.setBin(ABOS_SET_ID, bot.toByteArray());
			storage.save();
		} catch (Throwable e) {
		}
	}
}
