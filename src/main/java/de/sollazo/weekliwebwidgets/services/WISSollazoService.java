package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * This is the singleton SollaZo service.
 *
 */

public final class WISSollazoService {

    private static final String TAG = "WISSollazoService";
    private static final boolean DBG = false;

    // singleton
    private static WISSollazoService instance;
    private String accessToken;
    private long accessTokenExpiresAt;
    private String accessTokenUserId;

    /**
     * This class contains the application context and the
     * additional information required for building the token.
     *
     */
    public interface ApplicationContext
    {
        /**
         * If user is logged in to this App then return true.
         *
         * @return boolean
         */
        boolean isLoggedIn();

        /**
         * Gives information regarding the Sollazo access token secret of this company.
         *
         * @return String
         */
        String sollazoAccessTokenSecret();

        /**
         * Gives information regarding the unique identifier of a user of this company.
         *
         * @return String
         */
        String uniqueUserId();

        /**
         * If there is an error the reason is given using this method.
         */
        void setAccessTokenFailedWithError(int errorCode , String errorMessage);
    }

    public ApplicationContext applicationContext;

    /**
     * Get an singleton instance.
     *
     * @return WISSollazoService
     */
    public static WISSollazoService getInstance() {
        if ( instance == null) {
            instance = new WISSollazoService();
        }
        return instance;
    }

    /**
     * Return resolved access JSON Web Token (JWT).
     *
     * @return String?
     */
    public String createAccessToken(@NonNull Activity activity)
    {
        WISSollazoService sollazoSrv = WISSollazoService.getInstance();
        if (sollazoSrv.applicationContext == null) {
            // Every failure path returns "" rather than null.
            return "";
        }

        boolean isLoggedIn = sollazoSrv.applicationContext.isLoggedIn();
        log("createAccessToken | isLoggedIn: " + isLoggedIn);

        if ( !isLoggedIn ) {
            return "";
        }

        String userId = sollazoSrv.applicationContext.uniqueUserId();
        // The cached token is reused only while it is unexpired and for the same user id (null
        // matches null); a different user forces a new token.
        if (accessToken != null && System.currentTimeMillis() < accessTokenExpiresAt
                && (userId == null ? accessTokenUserId == null : userId.equals(accessTokenUserId))) {
            log("createAccessToken | already created");
            return accessToken;
        }

        String accessTokenSecret = sollazoSrv.applicationContext.sollazoAccessTokenSecret();
        log("createAccessToken | accessTokenSecret: " + (accessTokenSecret != null ? "<set>" : "null"));
        if ( accessTokenSecret == null) {
            return "";
        }

        // The issuer api key is always read from the brochure section of the asset.
        WISDefinitions.ProductType productType = WISDefinitions.ProductType.fromInt(WISDefinitions.ProductType.WISProductTypeBrochure.getValue());
        WISProductTypeDocument productDoc = new WISProductTypeDocument(activity, productType);

        Object document = productDoc.getDocument();
        String apiKey = null;
        switch (productType) {
            case WISProductTypeBrochure:
                if (document instanceof WISProductTypeDocument.Brochure)
                    apiKey = ((WISProductTypeDocument.Brochure) document).getApiKey();
                break;

            case WISProductTypePublication:
                if (document instanceof WISProductTypeDocument.Publication)
                    apiKey = ((WISProductTypeDocument.Publication) document).getApiKey();
                break;
        }

        if (apiKey == null) {
            return "";
        }

        // create the JWT ...
        Date currentDate = new Date();
        // The token lives one day: issued at 10:00, it expires at 10:00 the next day, and the
        // cache expires at the same instant.
        Date expiresAtDate = new Date(currentDate.getTime() + TimeUnit.DAYS.toMillis(1));

        log("createAccessToken | apiKey: " + apiKey);
        log("createAccessToken | currentDate: " + currentDate);
        log("createAccessToken | expiresAtDate: " + expiresAtDate);
        log("createAccessToken | subject: " + sollazoSrv.applicationContext.uniqueUserId());

        // getBytes uses the platform default charset. hmacShaKeyFor throws WeakKeyException for a
        // secret shorter than 32 bytes (256 bits), and this method does not catch it.
        SecretKey secretKey = Keys.hmacShaKeyFor( accessTokenSecret.getBytes() );

        // Claims: issuer is the api key, subject is the user id, plus issued-at and expiry, signed
        // with HMAC-SHA256.
        accessToken = Jwts.builder()
                .setIssuer(apiKey)
                .setIssuedAt(currentDate)
                .setExpiration(expiresAtDate)
                .setSubject(sollazoSrv.applicationContext.uniqueUserId())
                .setHeaderParam("typ", "JWT")
                .signWith(secretKey, SignatureAlgorithm.HS256)
                .compact();

        // The cache fields are updated only after signing succeeds, so a failed build leaves the
        // previous token state unchanged.
        accessTokenExpiresAt = expiresAtDate.getTime();
        accessTokenUserId = userId;
        log("createAccessToken | token created");
        return accessToken;
    }

    /**
     * Provide the project application context.
     *
     * @param applicationContext Application context
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private WISSollazoService() { }

    /**
     * Log.i with tag message for debug.
     *
     * @param text String
     */
    private void log(final String text) {
        // DBG is false, so nothing is logged. If enabled, the api key and user id are logged in
        // clear, but the secret only as "<set>" or "null".
        if (DBG) {
            Log.i(TAG, text);
        }
    }
}
