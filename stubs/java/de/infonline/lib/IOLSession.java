// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): one session per type
// that sends nothing; it keeps the events logged while it is started, so a run can read them (getLoggedEvents).
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IOLSession {

    private static final EnumMap<IOLSessionType, IOLSession> smSessions = new EnumMap<IOLSessionType, IOLSession>(IOLSessionType.class);

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = smSessions.get(type);
        if (session == null) {
            session = new IOLSession();
            smSessions.put(type, session);
        }
        return session;
    }

    private final List<String> mEvents = new CopyOnWriteArrayList<String>();
    private String mOfferIdentifier;
    private boolean mStarted;

    private IOLSession() {
    }

    public void initIOLSession(Context context, String offerIdentifier, boolean debug, IOLSessionPrivacySetting privacySetting) {
        mOfferIdentifier = offerIdentifier;
    }

    public void startSession() {
        mStarted = mOfferIdentifier != null;
    }

    public void logEvent(IOLLoginEvent event) {
        if (mStarted)
            mEvents.add(event.toString());
    }

    public void logEvent(IOLViewEvent event) {
        if (mStarted)
            mEvents.add(event.toString());
    }

    public void sendLoggedEvents() {
    }

    public void terminateSession() {
        mStarted = false;
    }

    /** the events logged while the session was started, oldest first, each as "type category" */
    public List<String> getLoggedEvents() {
        return new ArrayList<String>(mEvents);
    }
}
