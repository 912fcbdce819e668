package com.obnomex.epaper.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;

import org.json.JSONArray;

import java.util.Date;
import java.util.Map;

/**
 * Base of the external abos of the e-paper app. An abo created from login data is a new login:
 * its first answered check is tracked as login, its removal as logout (P4P tracking).
 * The no-argument constructor is the one a stored abo is created again with.
 */
public abstract class BaseExternalAbo extends ExternalAbo {

	/**
	 * True only for an abo made from login data; cleared after the first answered check so the
	 * login is tracked once.
	 */
	private boolean mNewLogin = false;

	public BaseExternalAbo() {
		super();
	}

	/**
	 * @param login user name, e-mail or authorization code
	 * @param secret password or code verifier; kept by the subclass
	 */
	public BaseExternalAbo(String login, String secret) {
		super();
		mNewLogin = true;
	}

	/**
	 * @return the subscribed products (the externalAboId of their pdf group), each with the last day it covers (null if unknown);
	 * the login's tracking names them, and the last of these days when the abo has no expire date
	 */
	protected abstract Map<String, Date> getSubscriptions();

	@Override
	public EXT_ABO_STATUS check() {
		EXT_ABO_STATUS status = super.check();
		// FAILED_TO_CHECK means no answer, so the login is tracked on a later answered check.
		if (mNewLogin && status != EXT_ABO_STATUS.FAILED_TO_CHECK) {
			mNewLogin = false;
			try {
				Map<String, Date> subscriptions = getSubscriptions();
				Date expires = getExpireDate();
				// Without an expire date the latest subscription end is used; ends {A: null, B:
				// d1, C: d2 later than d1} give d2.
				if (expires == null) {
					for (Date end : subscriptions.values()) {
						if (end != null && (expires == null || end.after(expires)))
							expires = end;
					}
				}
				App.get().p4pTracking().trackExternalAboLogin(status == EXT_ABO_STATUS.VALID, new JSONArray(subscriptions.keySet()), expires, null);
			} catch (Throwable e) {
			}
		}
		return status;
	}

	@Override
	public void remove() {
		// The abo is removed first; its logout is tracked afterwards.
		super.remove();
		try {
			App.get().p4pTracking().trackExternalAboLogout(true);
		} catch (Throwable e) {
		}
	}
}
