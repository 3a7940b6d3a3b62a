// Stand-in for WebRTC's PeerConnectionFactory (WebRTC's native media engine cannot run on this JVM): it makes the stand-in
// peer connections and audio objects.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {
  /**
   * Does nothing in this stub, whereas WebRTC's initialize loads and sets up its native library.
   */
  public static void initialize(InitializationOptions options) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream();
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack();
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
    // Ignores iceServers, which WebRTC uses when gathering candidates.
    return new PeerConnection(observer);
  }

  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }
}
