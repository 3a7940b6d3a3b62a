// Stand-in for WebRTC's MediaStream (WebRTC's native media engine cannot run on this JVM; audio objects only hold their state).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new ArrayList<>();

  public boolean addTrack(AudioTrack track) {
    return audioTracks.add(track);
  }

  /**
   * Only clears the list; WebRTC also disposes each track.
   */
  public void dispose() {
    audioTracks.clear();
  }
}
