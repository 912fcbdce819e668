package com.obnomex.epaper;

/**
 * Constants of the e-paper app.
 */
public class Consts {

    /**
     * The one shared instance; the fields are instance finals, read as Consts.get.X.
     */
    public static final Consts get = new Consts();

    /**
     * Erasmo V4 login page below BaseApp.getExtAboBaseUrl() (OAuth2 code flow with PKCE):
     * redirect_uri (url encoded), client_id, code_challenge (S256).
     */
    public final String ERASMO_WEB_VIEW_LOGIN_PATH = "/oauth2/authorize?response_type=code&redirect_uri=%s&client_id=%s&code_challenge=%s&code_challenge_method=S256";

    /**
     * The login page redirects here when done; the login web view catches it and reads code / error.
     */
    public final String ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN = "obnomex-epaper://erasmo-login";
}
