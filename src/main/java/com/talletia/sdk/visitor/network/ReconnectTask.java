package com.talletia.sdk.visitor.network;

import java.util.TimerTask;

/**
 * Timer job for a reconnect attempt. If the communicator is inactive or its session check fails,
 * the job disconnects and broadcasts an error. Otherwise it broadcasts a reconnecting notice and
 * then runs reconnectRunnable.
 */
final class ReconnectTask extends TimerTask {
    final Communicator communicator;

    ReconnectTask(Communicator communicator){
        this.communicator = communicator;
    }
    @Override
    public final void run() {
        if(!communicator.active || !Communicator.isSessionFresh(communicator)){
            communicator.disconnect();
            Communicator.broadcastAction(communicator, "eu.talletia.app.RECONNECT_ERROR");
            return;
        }
        Communicator.broadcastAction(communicator, "eu.talletia.app.RECONNECTING");
        communicator.reconnectRunnable.run();
    }
}
