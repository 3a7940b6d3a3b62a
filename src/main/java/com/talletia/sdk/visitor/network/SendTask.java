/*
 * Thread that sends one message through the communicator's UDP client, and does nothing if the
 * client is null when the thread runs.
 */
package com.talletia.sdk.visitor.network;

final class SendTask extends Thread {
    final Communicator communicator;
    final String message;

    SendTask(Communicator communicator, String message){
        this.communicator = communicator;
        this.message = message;
    }

    @Override
    public final void run() {
        if(communicator.udpClient != null) {
            communicator.udpClient.sendMessage(message);
        }
    }
}
