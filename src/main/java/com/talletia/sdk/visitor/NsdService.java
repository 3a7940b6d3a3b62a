/*
 * Hands out one shared NsdClientService, created on the first call with that Context and reused
 * afterwards.
 */
package com.talletia.sdk.visitor;

import android.content.Context;

public class NsdService {
    private static NsdClientService clientService;

    public static NsdClientService getClientService(Context context) {
        // Later calls ignore their Context, because the instance built for the first caller is
        // kept.
        if (clientService == null) {
            clientService = new NsdClientService(context);
        }

        return clientService;
    }
}
