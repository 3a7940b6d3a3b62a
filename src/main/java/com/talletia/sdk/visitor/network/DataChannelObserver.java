/*
 * Forwards each text message that arrives on a peer session's data channel to the app as a local
 * broadcast, with the decoded string in the extra "DataJSONChunk"; binary messages are ignored.
 */
package com.talletia.sdk.visitor.network;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.webrtc.DataChannel;

final class DataChannelObserver implements DataChannel.Observer {
    final Communicator.PeerSession session;

    DataChannelObserver(Communicator.PeerSession session){
        this.session = session;
    }

    @Override
    public final void onBufferedAmountChange(long previousAmount) {

    }

    @Override
    public final void onStateChange() {

    }

    @Override
    public final void onMessage(DataChannel.Buffer buffer) {
        if(buffer.binary){
            return;
        }
        ByteBuffer data = buffer.data;
        // Sizes the copy by capacity, so the whole backing buffer from its current position is
        // expected to be the message.
        byte[] bytes = new byte[data.capacity()];
        data.get(bytes);
        String message = new String(bytes, StandardCharsets.UTF_8);
        Intent intent = new Intent(Communicator.BROADCAST_RECEIVED_DATA);
        intent.putExtra("DataJSONChunk", message);
        Communicator.broadcastIntent(session.getCommunicator(), intent);

    }
}
