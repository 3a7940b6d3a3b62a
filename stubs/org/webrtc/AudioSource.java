// Stand-in for WebRTC's AudioSource (WebRTC's native media engine cannot run on this JVM; audio objects only hold their state).
package org.webrtc;

public class AudioSource {
}
