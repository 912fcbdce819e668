package com.obnomex.p4p.inappmsg;

import java.util.List;

/**
 * Told when the inapp messages were fetched from or confirmed to the P4P life API.
 */
public interface InappMsgListener {

    /**
     * @param messages the fetched messages, null on failure
     * @param success  false if the messages could not be fetched
     */
    void onInappMsgRecived(List<InappMessage> messages, boolean success);

    /**
     * @param error true if the confirmation did not reach the server (it is sent again later)
     */
    void onInappMsgConfirmed(InappMessage message, boolean error);
}
