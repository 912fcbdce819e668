/*
 * Checks an external subscription with OAuth tokens. performCheck gets an access token through
 * requestToken when none is held or it has expired, then asks the server for the subscriptions
 * through loadSubscriptions. requestToken spends the one-time authorization code on the first
 * exchange and uses the refresh token after that. When the subscriptions request is refused, one
 * renewal with the refresh token is tried. The access token and the credentials flag are
 * superclass fields shared by these methods. The refresh token and its expiry are saved after the
 * superclass data, in the order that serialize and deserialize both follow.
 */
package com.obnomex.epaper.model;

import android.util.Log;

import com.obnomex.epaper.Consts;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;

import org.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * External subscription of the Erasmo abo server, API v4: OAuth 2 login in a web view with PKCE
 * (see WebLoginFragment). The authorization code of the redirect and the code verifier are
 * exchanged for the tokens, then the subscriptions of the user are loaded.
 *
 * POST {extAboBaseUrl}/oauth2/token (grant_type=authorization_code, code, code_verifier, redirect_uri, client_id
 *      or grant_type=refresh_token, refresh_token, client_id):
 *   {"access_token":"..","refresh_token":"..","expires_in":3600} or {"error":"..","error_description":".."}
 * GET {extAboBaseUrl}/api/v4/subscriptions (Authorization: Bearer access_token):
 *   {"subscriptions":[{"product":"..","validFrom":"yyyy-MM-dd","validTo":"yyyy-MM-dd"}]}
 * POST {extAboBaseUrl}/oauth2/revoke (token, client_id)
 */
public class ErasmoV4ExternalAbo extends ErasmoExternalAbo {

	protected static final String TOKEN_PATH = "/oauth2/token";
	protected static final String SUBSCRIPTIONS_PATH = "/api/v4/subscriptions";
	protected static final String REVOKE_PATH = "/oauth2/revoke";

	private String mAuthCode;
	private String mCodeVerifier;
	private String mRefreshToken;
	private Date mTokenExpireDate;

	public ErasmoV4ExternalAbo() {
		super();
	}

	/**
	 * The login and password from the superclass are cleared, so only the authorization code and
	 * verifier reach the first token request.
	 */
	public ErasmoV4ExternalAbo(String authCode, String codeVerifier) {
		super(authCode, codeVerifier);
		mLogin = null;
		mPassword = null;
		mAuthCode = authCode;
		mCodeVerifier = codeVerifier;
	}

	@Override
	protected EXT_ABO_STATUS performCheck() {
		try {
			mLastCheckErrorMessage = null;
			// A null expiry means the server sent no expires_in, so that token is never treated as
			// expired here; only a refusal from the server replaces it.
			if (mAccessToken == null || (mTokenExpireDate != null && mTokenExpireDate.before(new Date()))) {
				EXT_ABO_STATUS status = requestToken();
				if (status != EXT_ABO_STATUS.VALID) {
					return status;
				}
			}

			EXT_ABO_STATUS status = loadSubscriptions();
			// A retry happens only after a 401 or 403, which clears mCredentialsValid, and only
			// with a refresh token. The authorization code is already spent by then, so
			// requestToken uses the refresh grant, and it is tried once.
			if (status == EXT_ABO_STATUS.INVALID && !mCredentialsValid && mRefreshToken != null) {
				// access token refused: renew it once
				mAccessToken = null;
				status = requestToken();
				if (status == EXT_ABO_STATUS.VALID) {
					status = loadSubscriptions();
				}
			}
			return status;
		} catch (Throwable e) {
			Log.e("ExtAbo", "ErasmoV4: performCheck error", e);
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
	}

	private EXT_ABO_STATUS requestToken() throws Exception {
		// An authorization code takes priority over a refresh token. With neither, the result is
		// INVALID without a request.
		Map<String, String> params = newParams();
		if (mAuthCode != null) {
			params.put("grant_type", "authorization_code");
			params.put("code", mAuthCode);
			params.put("code_verifier", mCodeVerifier);
			params.put("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN);
		} else if (mRefreshToken != null) {
			params.put("grant_type", "refresh_token");
			params.put("refresh_token", mRefreshToken);
		} else {
			mCredentialsValid = false;
			return EXT_ABO_STATUS.INVALID;
		}

		P4PHttp.Response resp = App.get().p4pHttp().POST(getBaseUrl() + TOKEN_PATH).postParams(params).execSync();
		// A communication failure returns before the code is cleared, so the next check can try
		// the same authorization code again.
		if (resp == null || !resp.commOk() || resp.getContentStr() == null) {
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
		JSONObject json = new JSONObject(resp.getContentStr());
		// the authorization code can be used once only
		mAuthCode = null;
		mCodeVerifier = null;

		// A missing or empty access_token counts as a refusal. Both tokens are dropped, so later
		// checks return INVALID without a request until a new login.
		String token = json.optString("access_token", "");
		if (token.length() == 0) {
			mCredentialsValid = false;
			mAccessToken = null;
			mRefreshToken = null;
			String message = json.optString("error_description", "");
			mLastCheckErrorMessage = message.length() > 0 ? message : null;
			return EXT_ABO_STATUS.INVALID;
		}

		mAccessToken = token;
		String refreshToken = json.optString("refresh_token", "");
		// A response without refresh_token keeps the one held before.
		if (refreshToken.length() > 0) {
			mRefreshToken = refreshToken;
		}
		long expiresIn = json.optLong("expires_in", 0L);
		// For expires_in 3600 the expiry is now plus 3,600,000 ms. A value of 0 or a missing one
		// gives null.
		mTokenExpireDate = expiresIn > 0 ? new Date(System.currentTimeMillis() + expiresIn * 1000L) : null;
		mCredentialsValid = true;
		return EXT_ABO_STATUS.VALID;
	}

	private EXT_ABO_STATUS loadSubscriptions() throws Exception {
		P4PHttp.Response resp = App.get().p4pHttp().GET(getBaseUrl() + SUBSCRIPTIONS_PATH)
				.addHeader("Authorization", "Bearer " + mAccessToken).execSync();
		if (resp == null || !resp.commOk()) {
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
		// 401 and 403 are tested before the general 300 check so they count as refused credentials
		// and allow the renewal in performCheck. Other codes, such as 500, count as a failed
		// check.
		if (resp.code() == 401 || resp.code() == 403) {
			mCredentialsValid = false;
			return EXT_ABO_STATUS.INVALID;
		}
		if (resp.code() >= 300 || resp.getContentStr() == null) {
			return EXT_ABO_STATUS.FAILED_TO_CHECK;
		}
		JSONObject json = new JSONObject(resp.getContentStr());
		mCredentialsValid = true;
		// optJSONArray gives null when the body has no subscriptions array, and that null is
		// passed on as it is.
		return processSubscriptions(json.optJSONArray("subscriptions"));
	}

	@Override
	protected void revokeToken(String token) {
		try {
			Map<String, String> params = newParams();
			params.put("token", token);
			// The response is ignored, and failures are only logged.
			App.get().p4pHttp().POST(getBaseUrl() + REVOKE_PATH).postParams(params).execSync();
		} catch (Throwable e) {
			Log.e("ExtAbo", "ErasmoV4: revoke error", e);
		}
	}

	@Override
	public void logout() {
		// Without a refresh token, a later check cannot renew the session.
		mRefreshToken = null;
		super.logout();
	}

	/**
	 * no session limit with OAuth
	 */
	@Override
	public EXT_ABO_STATUS resetSessions(String token) {
		return null;
	}

	/**
	 * the user is not known to the app with OAuth
	 */
	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		super.serialize(out);
		writeString(out, mRefreshToken);
		// A null expiry is written as 0 and read back as null.
		out.writeLong(mTokenExpireDate == null ? 0L : mTokenExpireDate.getTime());
		return true;
	}

	@Override
	protected boolean deserialize(DataInput in) throws IOException {
		// Reads the same fields in the same order serialize writes them: superclass data, refresh
		// token, expiry in ms.
		super.deserialize(in);
		mRefreshToken = readString(in);
		long tokenExpires = in.readLong();
		mTokenExpireDate = tokenExpires == 0L ? null : new Date(tokenExpires);
		return true;
	}
}
