// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): one session per type
// that accepts the calls and sends nothing.
package de.infonline.lib;

import android.content.Context;

import java.util.EnumMap;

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

    private IOLSession() {
    }

    public void initIOLSession(Context context, String offerIdentifier, boolean debug, IOLSessionPrivacySetting privacySetting) {
    }

    public void startSession() {
    }

    public void logEvent(IOLLoginEvent event) {
    }

    public void logEvent(IOLViewEvent event) {
    }

    public void sendLoggedEvents() {
    }

    public void terminateSession() {
    }
}
