package com.obnomex.p4p;

import com.obnomex.util.CryptedStorage;

import java.io.File;

/**
 * Reads the stores as they were kept before the storage change of 2016-09-14: one file per store in
 * the app's private files dir, keyed with the old UDID. Each loadOld... returns the loaded old store,
 * or null when there is none.
 */
public class DataMigration20160914 {

	private static final String OLD_ARCHIVE_FILE = "archive.ss";
	private static final String OLD_PUSH_FILE = "push.ss";
	private static final String OLD_P4P_CACHE_FILE_PREFFIX = "p4pcache.";

	private static DataMigration20160914 smSingleton = null;

	/**
	 * Created on first use. Synchronized so that concurrent callers share one instance.
	 */
	public static synchronized DataMigration20160914 get() {
		if (smSingleton == null)
			smSingleton = new DataMigration20160914();
		return smSingleton;
	}

	public CryptedStorage loadOldArchiveModelCryptedStorage() {
		File file = oldFile(OLD_ARCHIVE_FILE);
		return file == null ? null : load(file, C.get.ARCHIVE_STORE_SK(getOldUDID()));
	}

	public CryptedStorage loadOldPushManagerCryptedStorage() {
		File file = oldFile(OLD_PUSH_FILE);
		return file == null ? null : load(file, C.get.ARCHIVE_STORE_SK(getOldUDID()));
	}

	public CryptedStorage loadOldP4PCacheCryptedStorage(String countryCode) {
		File file = oldFile(OLD_P4P_CACHE_FILE_PREFFIX + countryCode);
		return file == null ? null : load(file, C.get.SS_SETTINGS_SK(getOldUDID()));
	}

	private String getOldUDID() {
		return Settings.get() == null ? null : Settings.get().getOldUDID();
	}

	/**
	 * @return the old store file, null if it does not exist or there is no old UDID to open it with
	 */
	private File oldFile(String name) {
		// Without an old UDID no file is looked at, and every loader returns null.
		String oldUdid = getOldUDID();
		if (oldUdid == null || oldUdid.length() == 0)
			return null;
		File file = new File(App.get().getFilesDir(), name);
		return file.exists() ? file : null;
	}

	private CryptedStorage load(File file, byte[] key) {
		// The empty body makes an anonymous subclass that overrides nothing. A file that fails to
		// load gives null, just like a missing file.
		CryptedStorage storage = new CryptedStorage(file.getAbsolutePath(), key) {};
		return storage.load() ? storage : null;
	}
}
