package com.obnomex.epaper.model;

import com.obnomex.p4p.ExternalAboTask;
import com.obnomex.p4p.model.ExternalAbo;

/**
 * Resets the other sessions of the user (session limit reached) and logs in again
 */
public class ResetExternalAboTask extends ExternalAboTask {

	private String mAccessToken;

	/**
	 * @param extAbo a new abo with the credentials of the refused login
	 * @param accessToken the (temporary) token of the refused login
	 */
	public ResetExternalAboTask(ExternalAbo extAbo, ExternalAboTaskListener listener, String accessToken) {
		super(extAbo, listener);
		mAccessToken = accessToken;
	}

	@Override
	protected ExternalAbo.EXT_ABO_STATUS doInBackground(Void... params) {
		// Without an abo nothing can be reset or checked.
		if (mExtAbo == null) {
			return ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
		ExternalAbo.EXT_ABO_STATUS status = mExtAbo.resetSessions(mAccessToken);
		// The normal check runs only after a successful reset. A null status, as from an abo
		// without a session limit, is reported as FAILED_TO_CHECK.
		if (status != ExternalAbo.EXT_ABO_STATUS.VALID) {
			return status == null ? ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK : status;
		}
		return super.doInBackground(params);
	}
}
