package com.obnomex.deeplinks;

public abstract class P4PDeeplinkHandler {

    protected String mDeeplinkPreffix;

    // the handler with the same prefix that this one replaced in P4PDeeplinks
    protected P4PDeeplinkHandler mSuppressedHandler;

    public P4PDeeplinkHandler(String deeplinkPreffix) {
        mDeeplinkPreffix = deeplinkPreffix;
    }

    public String getDeeplinkPreffix() {
        return mDeeplinkPreffix;
    }

    public boolean canHandleUrl(String url) {
        // A null url never matches; the prefix match is case-sensitive.
        return url != null && url.startsWith(mDeeplinkPreffix);
    }

    public abstract boolean handleUrl(String url);

    public void suppresses(P4PDeeplinkHandler handler) {
        mSuppressedHandler = handler;
    }

    // one handler per prefix: P4PDeeplinks.setHandler replaces a handler with the same prefix
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof P4PDeeplinkHandler))
            return false;
        // Equal by prefix alone, so handlers of different classes with the same prefix are equal;
        // the prefix must not be null here.
        return mDeeplinkPreffix.equals(((P4PDeeplinkHandler) o).mDeeplinkPreffix);
    }

    @Override
    public int hashCode() {
        // Same prefix gives the same hash, matching equals.
        return mDeeplinkPreffix.hashCode();
    }
}
