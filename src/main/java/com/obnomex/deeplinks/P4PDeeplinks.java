/*
 * Static registry of deeplink handlers, preloaded with the buy and coupon-redeem handlers.
 * setHandler replaces any handler equal to the new one and re-sorts the list by prefix length.
 * findHandlerForUrl returns the first handler whose canHandleUrl accepts the url, so shorter
 * prefixes are tried first. All list access is synchronized on the list itself.
 */
package com.obnomex.deeplinks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class P4PDeeplinks {

    private static List<P4PDeeplinkHandler> mHandlers = new ArrayList<P4PDeeplinkHandler>();


    static {
        mHandlers.add(new BuyDeeplinkHandler());
        mHandlers.add(new RedeemCouponDeeplinkHandler());
    }

    /**
     * Returns the replaced handler or null; the new handler is told which one it replaces, outside
     * the lock.
     */
    public static P4PDeeplinkHandler setHandler(P4PDeeplinkHandler handler) {
        P4PDeeplinkHandler suppresses = null;

        synchronized (mHandlers) {
            // indexOf uses equals, so the replaced handler is whichever one equals the new one.
            int handlerIdx = mHandlers.indexOf(handler);

            if(handlerIdx >= 0) {
                suppresses = mHandlers.remove(handlerIdx);
            }

            mHandlers.add(handler);

            // sort by prefix length, shortest first
            Collections.sort(mHandlers, new Comparator() {
                public int compareByPrefixLength(P4PDeeplinkHandler dHandler1, P4PDeeplinkHandler dHandler2) {
                    // Prefix lengths 20 and 24 give -4, putting the shorter one first;
                    // Collections.sort is stable, so equal lengths keep insertion order.
                    return dHandler1.getDeeplinkPreffix().length() - dHandler2.getDeeplinkPreffix().length();
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByPrefixLength((P4PDeeplinkHandler)o1, (P4PDeeplinkHandler)o2);
                }
            });
        }

        if(suppresses != null) {
            handler.suppresses(suppresses);
        }

        return suppresses;
    }

    public static P4PDeeplinkHandler findHandlerForUrl(String url) {
        synchronized (mHandlers) {
            for(int i = 0; i < mHandlers.size(); i++) {
                P4PDeeplinkHandler handler = mHandlers.get(i);

                // The first match in sorted order wins.
                if(handler.canHandleUrl(url)) {
                    return handler;
                }
            }
        }

        // Null when no handler accepts the url.
        return null;
    }
}
