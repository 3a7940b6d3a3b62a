// Stand-in for WebRTC's DataChannel (WebRTC's native engine cannot run on this JVM): the channel runs over the TCP link that
// the PeerConnection stand-in opened, one message a line; each received line reaches the observer as text.
package org.webrtc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DataChannel {
  private final Socket socket;
  private Observer observer;
  volatile boolean disposed;

  DataChannel(Socket socket) {
    this.socket = socket;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public boolean send(Buffer buffer) {
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.get(bytes);
    try {
      synchronized (socket) {
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        // Messages are framed by a newline here, so one containing a newline arrives split, unlike
        // WebRTC, which keeps message boundaries.
        out.write('\n');
        out.flush();
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  void receive() throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      Observer current = observer;
      if (current != null) current.onMessage(new Buffer(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)), false));
    }
  }

  public void dispose() {
    disposed = true;
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }
}
