// Stand-in for WebRTC's PeerConnection (WebRTC's native engine cannot run on this JVM). The answer is derived from the
// offer it was given, whose audio section hands a remote stream to onAddStream; the remote side's TCP host candidate
// opens the data-channel link, a TCP connection to that address, whose local end is reported as this side's candidate;
// ICE goes CONNECTED when the link is up, DISCONNECTED then FAILED when it drops.
package org.webrtc;

import java.io.IOException;
import java.net.Socket;

public class PeerConnection {
  private final Observer observer;
  private SessionDescription remoteDescription;
  private SessionDescription localDescription;
  private DataChannel dataChannel;
  private volatile boolean disposed;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public boolean addStream(MediaStream stream) {
    return true;
  }

  public void removeStream(MediaStream stream) {
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    remoteDescription = sdp;
    if (sdp.description.contains("m=audio ")) observer.onAddStream(new MediaStream());
    sdpObserver.onSetSuccess();
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String answer = remoteDescription.description.replace("a=setup:actpass", "a=setup:active");
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    localDescription = sdp;
    sdpObserver.onSetSuccess();
  }

  // "candidate:FOUNDATION COMPONENT tcp PRIORITY IP PORT typ host ..."
  public boolean addIceCandidate(IceCandidate candidate) {
    String[] fields = candidate.sdp.split(" ");
    if (fields.length < 8 || !fields[2].equalsIgnoreCase("tcp") || !fields[7].equals("host")) return false;
    new Thread(() -> link(fields[4], Integer.parseInt(fields[5]))).start();
    return true;
  }

  private void link(String host, int port) {
    try (Socket socket = new Socket(host, port)) {
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:2 1 tcp 1518280447 " + socket.getLocalAddress().getHostAddress()
          + " " + socket.getLocalPort() + " typ host tcptype active"));
      dataChannel = new DataChannel(socket);
      observer.onIceConnectionChange(IceConnectionState.CONNECTED);
      observer.onDataChannel(dataChannel);
      dataChannel.receive();
    } catch (IOException ignored) {
    }
    if (dataChannel != null && !disposed && !dataChannel.disposed) {
      observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
      observer.onIceConnectionChange(IceConnectionState.FAILED);
    }
  }

  public void dispose() {
    disposed = true;
    if (dataChannel != null) dataChannel.dispose();
  }

  public static class IceServer {
  }

  public enum IceConnectionState {
    CONNECTED, DISCONNECTED, FAILED
  }

  public enum IceGatheringState {
  }

  public enum SignalingState {
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }
}
