// Stand-in for WebRTC's RtpReceiver (only named by the peer connection observer; no media is received here).
package org.webrtc;

public class RtpReceiver {
}
