// Stand-in for WebRTC's AudioTrack (WebRTC's native media engine cannot run on this JVM; audio objects only hold their state).
package org.webrtc;

public class AudioTrack {
  private boolean enabled = true;

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }
}
