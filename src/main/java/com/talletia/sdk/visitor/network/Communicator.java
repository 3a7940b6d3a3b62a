/*
 * Runs the visitor side of a WebRTC audio session whose signalling travels as JSON over UDP.
 * connect opens a UDPClient to port 3000 and queues startConnection, which builds a disabled local
 * audio stream, sends an init message and starts a retry timer. Incoming messages reach
 * onResponse: an offer creates a PeerSession that answers it, candidates go to the session whose
 * host matches the sender, and start/stop become local broadcasts. All WebRTC work is queued on
 * one static single-thread executor shared by every instance, so factory creation, stream setup,
 * connection creation and SDP handling run strictly in submission order.
 */
package com.talletia.sdk.visitor.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.sdk.visitor.models.ConnectionConfig;
import com.talletia.sdk.visitor.models.TourStatistics;
import com.talletia.sdk.visitor.utils.Utils;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class Communicator implements UDPClient.UDPClientCallBack {
    public static final String BROADCAST_RECEIVED_DATA = "eu.talletia.app.RECEIVED_DATA";
    /**
     * Static and single-threaded, so tasks from every instance run one at a time in submission
     * order; this is what guarantees the factory, the media stream and each peer connection exist
     * before later queued tasks use them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Context context;

    private MediaConstraints mediaConstraints;
    private LinkedList<PeerConnection.IceServer> iceServers;
    /**
     * Shared by all instances and created once, on the executor, by the first constructor that
     * finds it null.
     */
    private static PeerConnectionFactory peerConnectionFactory;
    private MediaStream mediaStream;
    /**
     * -99 marks that no value has been saved yet; the mode and volume are restored only when a
     * real value replaced it.
     */
    private int previousAudioMode = -99;
    private int previousVolume = -99;

    UDPClient udpClient;

    /**
     * Set whenever an init is sent, and read by isSessionFresh to measure the age of the
     * connection attempt.
     */
    private long lastConnectTime = 0;
    boolean active = true;

    private ConnectionConfig config = null;
    private Timer reconnectTimer;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the Communicator; that thread must have a Looper.
     */
    private final Handler handler = new Handler();

    /**
     * Used both for the first init in startConnection and for the delayed retry after an ICE
     * failure.
     */
    final Runnable reconnectRunnable = this::sendInit;

    /**
     * Sessions in creation order; sendStatistics always uses the one at index 0, and candidate
     * messages are matched against these by host name.
     */
    private final ArrayList<PeerSession> peerSessions;

    public Communicator(Context context){
        // Keeps the application context so the Communicator does not hold on to the passed-in
        // activity or service.
        this.context = context.getApplicationContext();

        peerSessions = new ArrayList<>();

        // The null check and the creation both run on the single executor thread, so two
        // constructors cannot both initialise the factory.
        executor.execute(() -> {
            if(peerConnectionFactory == null) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());

                peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
        });
    }

    /**
     * The UDPClient starts receiving as soon as it is constructed; datagrams that arrive before
     * the callback is set on the next line are discarded by its null check.
     */
    public void connect(String ip) {
        active = true;

        udpClient = new UDPClient(ip, "3000");
        udpClient.callback = this;

        // Queued behind the factory creation from the constructor, so startConnection can use
        // peerConnectionFactory directly.
        executor.execute(this::startConnection);
    }

    @SuppressLint("WrongConstant")
    public void disconnect(){
        // Cancels retries and closes signalling first, then restores the audio mode on the
        // caller's thread, and only then queues disposal so it runs after any WebRTC task already
        // pending.
        active = false;

        if(reconnectTimer != null){
            reconnectTimer.cancel();
        }


        if(udpClient != null){
            udpClient.close();
            udpClient = null;
        }

        // Reset the audio mode
        if(previousAudioMode != -99) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(previousAudioMode);
            }
        }

        executor.execute(this::releaseResources);
    }

    /**
     * Disposes each session's data channel and connection, removing the shared stream from each
     * connection before it is disposed, then disposes the stream itself and restores the saved
     * voice-call volume.
     */
    private void releaseResources(){
        if(peerSessions != null){
            for(PeerSession session : peerSessions){
                if(session.dataChannel != null) {
                    session.dataChannel.unregisterObserver();
                    session.dataChannel.dispose();
                    session.dataChannel = null;
                }
                session.peerConnection.removeStream(mediaStream);
                session.peerConnection.dispose();
            }
            peerSessions.clear();
        }
        if(mediaStream != null) {
            mediaStream.dispose();
            mediaStream = null;
        }

        // Reset the volume to the previous value if it was stored
        if(previousVolume != -99) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousVolume, 0);
            }
        }
    }

    @Override
    public void onResponse(String message, InetAddress IPAddress, int port) {
        try {
            JSONObject data = new JSONObject(message);

            String type = (String) data.get("type");
            switch (type) {
                case "offer": {
                    String sdpMessage = (String) data.get("message");
                    // The session is keyed by the UDPClient's configured server address; its peer
                    // connection is only being created on the executor at this point.
                    PeerSession session = new PeerSession(udpClient.IPAddress);
                    peerSessions.add(session);
                    // Runs after the PeerSession constructor's queued task, so peerConnection is
                    // already set; the remote offer is applied before the answer is requested, and
                    // the answer arrives in onCreateSuccess.
                    executor.execute(() -> {
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, sdpMessage);

                        session.peerConnection.setRemoteDescription(session, sdp);
                        session.peerConnection.createAnswer(session, mediaConstraints);
                    });
                    break;
                }
                case "candidate":
                    // Picks the first session whose canonical host name equals the sender's; if
                    // none matches, the candidate is dropped.
                    PeerSession session = null;
                    for (PeerSession knownSession : peerSessions) {
                        if (knownSession.address.getCanonicalHostName().equals(IPAddress.getCanonicalHostName())) {
                            session = knownSession;
                            break;
                        }
                    }
                    PeerSession finalSession = session;
                    if (finalSession != null) {
                        executor.execute(() -> {
                            String sdp = "";
                            try {
                                sdp = (String) data.get("sdp");
                            } catch (JSONException e) {
                                Log.e(Communicator.class.getName(), e.getLocalizedMessage());
                                return;
                            }
                            // lineIndex may arrive as a string or a number: "0" parses to 0 on the
                            // first try, while a JSON number 1 fails the String cast and is read
                            // by the fallback int cast as 1.
                            int lineIndex = 0;
                            try {
                                lineIndex = Integer.parseInt((String) data.get("lineIndex"));
                            } catch (Exception e) {
                                try {
                                    lineIndex = (int) data.get("lineIndex");
                                } catch (JSONException e1) {
                                    Log.e(Communicator.class.getName(), e1.getLocalizedMessage());
                                    return;
                                }
                            }

                            try {
                                String id = (String) data.get("id");
                                IceCandidate candidate = new IceCandidate(id, lineIndex, sdp);
                                finalSession.peerConnection.addIceCandidate(candidate);
                            } catch (JSONException e) {
                                Log.e(Communicator.class.getName(), e.getLocalizedMessage());
                                return;
                            }
                        });
                    }
                    break;
                case "stop":
                    // Disconnects before broadcasting STOP_TOUR, so listeners see the tour stop
                    // after signalling and retries have been shut down.
                    active = false;
                    disconnect();
                    Intent stopTourIntent = new Intent("eu.talletia.app.STOP_TOUR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stopTourIntent);
                    break;
                case "start":
                    Intent intent = new Intent("eu.talletia.app.START_TOUR");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
            }
        } catch(Exception e){
            Log.e(Communicator.class.getName(), e.getLocalizedMessage());
        }
    }

    /**
     * Sends {"name":"tourStatistics","chunk":<stats JSON as a string>} as UTF-8 text (binary flag
     * false) on the first session's data channel; a peer session must already exist, because index
     * 0 is read without a size check.
     */
    public void sendStatistics(TourStatistics stats){
        JSONObject data = new JSONObject();
        try {

            data.put("name", "tourStatistics");
            data.put("chunk", stats.toJSON().toString());

        } catch (JSONException e) {
            Log.e(Communicator.class.getName(), e.getLocalizedMessage());
        }
        String chunk = data.toString();
        ByteBuffer byteBuffer = ByteBuffer.wrap(chunk.getBytes(StandardCharsets.UTF_8));

        // The data channel comes from the remote side through onDataChannel, so nothing is sent
        // until it has arrived.
        if(peerSessions.get(0).dataChannel != null) {
            peerSessions.get(0).dataChannel.send(new DataChannel.Buffer(byteBuffer, false));
        }
    }

    public void setConfig(ConnectionConfig config) {
        this.config = config;
    }

    private void startConnection(){
        // Asks to receive audio; these constraints are reused for every createAnswer call.
        mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Left empty, so peer connections are created without any ICE servers.
        iceServers = new LinkedList<>();

        // Store current volume to reset on close
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null){
            // Saves the voice-call volume before any call audio starts; releaseResources puts it
            // back.
            previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        // Add a local audio track
        mediaStream = peerConnectionFactory.createLocalMediaStream("TalleTia");
        MediaConstraints audioOptions = new MediaConstraints();
        AudioSource audioSource = peerConnectionFactory.createAudioSource(audioOptions);
        mediaStream.addTrack(peerConnectionFactory.createAudioTrack("LiveToursa0", audioSource));
        // The local track is attached to every peer connection but disabled, so no captured audio
        // is sent.
        mediaStream.audioTracks.get(0).setEnabled(false);

        // Sends the first init immediately; the timer then first fires after 3000 ms and every
        // 2000 ms after that until it is cancelled.
        reconnectRunnable.run();

        lastConnectTime = System.currentTimeMillis();
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new ReconnectTask(this), 3000, 2000);
    }


    /**
     * Sends {"type":"init"} to the server; it is fired at start and again after an ICE failure.
     */
    private void sendInit(){
        try {
            JSONObject message = new JSONObject();
            message.put("type", "init");
            String messageData = message.toString();
            new SendTask(this, messageData).start();
        } catch (JSONException e) {
            Log.e(Communicator.class.getName(), e.getLocalizedMessage());
        }
    }

    // Holds a single peerSession
    final class PeerSession implements SdpObserver, PeerConnection.Observer {
        /**
         * The server address given at creation; onResponse compares its canonical host name with
         * each candidate's sender.
         */
        public InetAddress address;
        private PeerConnection peerConnection;
        private PeerConnection.IceConnectionState iceConnectionState;
        private DataChannel dataChannel;

        /**
         * peerConnection stays null until the queued task runs; if the factory returns null, no
         * stream is added.
         */
        PeerSession(InetAddress address){
            this.address = address;
            executor.execute(() -> {
                peerConnection = peerConnectionFactory.createPeerConnection(iceServers, this);
                if(peerConnection != null) {
                    peerConnection.addStream(mediaStream);
                }
            });
        }

        /**
         * Gives DataChannelObserver access to the outer instance so it can send broadcasts through
         * its context.
         */
        Communicator getCommunicator() {
            return Communicator.this;
        }

        @Override
        @SuppressLint("WrongConstant")
        public final void onAddStream(MediaStream stream) {
            // Switch to call audio mode
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null){
                // Store the previous state for resetting on exit
                previousAudioMode = audioManager.getMode();
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }

        @Override
        public final void onCreateSuccess(SessionDescription description) {
            // The answer SDP is rewritten by Utils.mungeSDPMessage using config, and the rewritten
            // version is both set locally and sent as {"type":"answer","message":...}; the signal
            // goes out without waiting for the queued set to finish.
            SessionDescription newSdp = new SessionDescription(description.type, Utils.mungeSDPMessage(description.description, config));

            try {
                executor.execute(() -> peerConnection.setLocalDescription(this, newSdp));
                JSONObject json = new JSONObject();
                json.put("type", newSdp.type.canonicalForm());
                json.put("message", newSdp.description);
                sendSignal(Communicator.this, json.toString());
            } catch (JSONException e) {
                Log.e(Communicator.class.getName(), e.getLocalizedMessage());
            }
        }

        @Override
        public final void onCreateFailure(String error) {
        }

        @Override
        public final void onSetFailure(String error) {
        }

        @Override
        public final void onSetSuccess() {

        }

        @Override
        public final void onDataChannel(DataChannel dataChannel) {
            // Kept so sendStatistics can write to it; its observer turns incoming text into local
            // broadcasts.
            this.dataChannel = dataChannel;
            this.dataChannel.registerObserver(new DataChannelObserver(this));
        }

        @Override
        public final void onIceCandidate(IceCandidate candidate) {
            // Uses the same keys that the candidate branch of onResponse reads: lineIndex, id and
            // sdp.
            try {
                JSONObject json = new JSONObject();
                json.put("type", "candidate");
                json.put("lineIndex", candidate.sdpMLineIndex);
                json.put("id", candidate.sdpMid);
                json.put("sdp", candidate.sdp);
                sendSignal(Communicator.this, json.toString());
            } catch (JSONException e) {
                Log.e(Communicator.class.getName(), e.getLocalizedMessage());
            }
        }

        @Override
        public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // Teardown needs FAILED to directly follow DISCONNECTED; for example
            // CONNECTED→DISCONNECTED→FAILED triggers it, while CHECKING→FAILED does not. The
            // session is disposed on the executor and dropped from the list, and after 3000 ms an
            // init is resent and a new retry timer is started.
            if(iceConnectionState == PeerConnection.IceConnectionState.FAILED && this.iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED){
                executor.execute(() -> {
                    if(dataChannel != null) {
                        dataChannel.unregisterObserver();
                        dataChannel.dispose();
                        dataChannel = null;
                    }
                    if(mediaStream != null) {
                        peerConnection.removeStream(mediaStream);
                    }
                    peerConnection.dispose();
                });
                peerSessions.remove(this);

                handler.postDelayed(() -> {
                    reconnectRunnable.run();
                    lastConnectTime = System.currentTimeMillis();
                    scheduleReconnect(Communicator.this);
                }, 3000);
            } else if(iceConnectionState == PeerConnection.IceConnectionState.CONNECTED){
                // RECONNECTED is broadcast only when a retry timer exists.
                if(reconnectTimer != null) {
                    reconnectTimer.cancel();
                    broadcastAction(Communicator.this, "eu.talletia.app.RECONNECTED");
                }
            }

            // Saved last so that the next call compares its state against this one.
            this.iceConnectionState = iceConnectionState;
        }

        @Override
        public final void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public final void onIceGatheringChange(PeerConnection.IceGatheringState state) {

        }

        @Override
        @SuppressLint("WrongConstant")
        public final void onRemoveStream(MediaStream stream) {
            // Restore the previous audio mode
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null){
                // Restores the mode saved in onAddStream.
                audioManager.setMode(previousAudioMode);
            }
        }

        @Override
        public final void onRenegotiationNeeded() {

        }

        @Override
        public final void onSignalingChange(PeerConnection.SignalingState state) {

        }

        @Override
        public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] streams) {

        }

        @Override
        public final void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    }

    static boolean isSessionFresh(Communicator communicator) {
        // True while less than 45 minutes (2,700,000 ms) have passed since the last init was sent.
        return (System.currentTimeMillis() - communicator.lastConnectTime) < 45 * 60000L;
    }

    static void scheduleReconnect(Communicator communicator){
        // Replaces the timer field with a fresh Timer using the same 3000 ms first delay and 2000
        // ms period as startConnection.
        communicator.reconnectTimer = new Timer();
        communicator.reconnectTimer.schedule(new ReconnectTask(communicator), 3000, 2000);
    }

    static void sendSignal(Communicator communicator, String message){
        new SendTask(communicator, message).start();
    }

    static void broadcastAction(Communicator communicator, String action){
        // Local broadcasts are delivered only inside this app's process.
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(communicator.context).sendBroadcast(intent);
    }

    static void broadcastIntent(Communicator communicator, Intent intent){
        LocalBroadcastManager.getInstance(communicator.context).sendBroadcast(intent);
    }

}
