/*
 * Connects the visitor SDK to a presenter that serves the sample folder from the loopback address
 * 127.0.0.11. The tests then check what the SDK reports through its static listeners and what the
 * presenter prints back. Each test starts with a fresh Presenter and freshly set listeners, and
 * the After step disconnects the SDK before the presenter leaves. Lan.await plays the network and
 * idles the main looper until a condition holds, which is how listener results and presenter
 * output become visible. The cases cover audio mode, stored images, statistics, slides, stop,
 * reconnect, chunk leftovers across connections and the UDP signalling client.
 */
package com.talletia.sdk.visitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talletia.presenter.Presenter;
import com.talletia.sdk.visitor.models.AvailableTour;
import com.talletia.sdk.visitor.models.Tour;
import com.talletia.sdk.visitor.models.TourSlide;
import com.talletia.sdk.visitor.network.Communicator;
import com.talletia.sdk.visitor.network.UDPClient;
import com.talverix.example.Lan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Folder of the sample tour: the presenter serves from it, and the tests compare stored images
     * with its jpg files byte for byte.
     */
    private static final File SAMPLE = new File("src/test/resources/sample");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Lan lan = new Lan(app);
    /**
     * Records stop and reconnect events in arrival order, so a test can compare the exact
     * sequence; the copy-on-write list lets the listener lambdas add to it while await reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Presenter presenter;
    private Tour connected;
    private TourSlide slide;

    @Before
    public void presenterAndListeners() throws Exception {
        presenter = new Presenter(SAMPLE, "127.0.0.11");
        // The listeners are set through static methods, so each test replaces the listeners left
        // by the test before it.
        TalleTiaVisitor.initialize(app);
        TalleTiaVisitor.setOnTourConnectedListener(tour -> connected = tour);
        TalleTiaVisitor.setOnTourSlideReceivedListener(tourSlide -> slide = tourSlide);
        TalleTiaVisitor.setOnTourStoppedListener(() -> heard.add("stopped"));
        TalleTiaVisitor.setOnTourReconnectingListener(() -> heard.add("reconnecting"));
        TalleTiaVisitor.setOnTourReconnectedListener(() -> heard.add("reconnected"));
    }

    @After
    public void disconnect() {
        TalleTiaVisitor.disconnect();
        presenter.leave();
    }

    private void connect() throws Exception {
        // The tour is built as discovery would list it, with the packages the presenter offers and
        // its address. Await then waits until the connected listener has stored the tour.
        TalleTiaVisitor.connect(new AvailableTour("Mira Jansen", "Old Harbour Walk", presenter.packages(), "127.0.0.11"));
        lan.await(() -> connected != null);
    }

    private static byte[] stored(String asset) throws Exception {
        return Files.readAllBytes(new File(Uri.parse(asset).getPath()).toPath());
    }

    @Test
    public void theTourArrivesWithItsStoredImageAndStatisticsGoBack() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The mode is captured before connecting, so the end of the test can check that disconnect
        // restores it after the call switched audio to in-call mode.
        int modeBefore = audio.getMode();
        connect();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals("harbour-walk", connected.getId());
        assertEquals("Old Harbour Walk", connected.getMetadata().getTitle());
        assertTrue(connected.getMetadata().getAsset().startsWith("file://"));
        // The tour's image must be the presenter's sample file copied to local storage, identical
        // byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "harbour-walk.jpg").toPath()), stored(connected.getMetadata().getAsset()));
        assertEquals(connected, TalleTiaVisitor.getActiveTour());
        // Statistics go back to the presenter as a tourStatistics message carrying the tour id,
        // device type and app version.
        lan.await(() -> presenter.printed.stream().anyMatch(line -> line.startsWith("got tourStatistics: ")
                && line.contains("\"tourId\":\"harbour-walk\"") && line.contains("\"deviceType\":\"A\"")
                && line.contains("\"appVersion\":\"v.8.0.188-prod.0\"")));
        // The SDP answer must be reduced to the single opus payload 101 with the default 8000
        // playback rate, the same rewrite that UtilsTest checks for mungeSDPMessage.
        assertTrue(presenter.printed.stream().anyMatch(line -> line.startsWith("got answer: ")
                && line.contains("m=audio 9 UDP/TLS/RTP/SAVPF 101") && line.contains("a=fmtp:101 maxplaybackrate=8000")));
        // Each candidate line sent back is matched, and at least one must be an active TCP host
        // candidate.
        lan.await(() -> presenter.printed.stream().anyMatch(line -> line.startsWith("got candidate: candidate:")
                && line.contains(" tcp ") && line.endsWith(" typ host tcptype active")));
        TalleTiaVisitor.disconnect();
        assertEquals(modeBefore, audio.getMode());
    }

    @Test
    public void slidesReachTheSlideListenerWithTheirStoredImages() throws Exception {
        connect();
        presenter.slide();
        lan.await(() -> slide != null && slide.getAsset().startsWith("file://"));
        assertEquals("The Crane", slide.getTitle());
        assertEquals("Built in 1650", slide.getDescription());
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "crane.jpg").toPath()), stored(slide.getAsset()));
    }

    @Test
    public void stopReachesTheStoppedListenerAndDisconnects() throws Exception {
        connect();
        presenter.stop();
        // A stop from the presenter reaches the stopped listener and clears the active tour. The
        // SDK then closes its link, which the presenter prints as link down.
        lan.await(() -> heard.contains("stopped"));
        assertNull(TalleTiaVisitor.getActiveTour());
        lan.await(() -> presenter.printed.contains("link down"));
    }

    @Test
    public void aDroppedLinkReconnects() throws Exception {
        connect();
        // Even the first connection reports reconnected, so the test waits for that event and
        // clears the list before dropping the link.
        lan.await(() -> heard.contains("reconnected"));
        heard.clear();
        // The presenter is cut off for 4000 ms. The SDK must report reconnecting and then
        // reconnected, once each, and the presenter must log an init it ignored while out of
        // reach.
        presenter.drop(4000);
        lan.await(() -> heard.contains("reconnected"));
        assertEquals(List.of("reconnecting", "reconnected"), heard);
        assertTrue(presenter.printed.contains("out of reach, init ignored"));
    }

    @Test
    public void aPackageCutShortByDisconnectingIsNotMixedIntoTheNextConnection() throws Exception {
        connect();
        // Injects chunk index 3 of 4 of a tourData package as a received-data broadcast, delivered
        // synchronously, which leaves the package incomplete. The second connection must still
        // yield the tour, so the leftover chunk must not join the new package.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(Communicator.BROADCAST_RECEIVED_DATA)
                .putExtra("DataJSONChunk", "{\"name\":\"tourData\",\"total\":4,\"index\":3,\"chunk\":\"}\"}"));
        TalleTiaVisitor.disconnect();
        // Reset so that the second connect waits for a newly delivered tour and not the one from
        // the first connection.
        connected = null;
        connect();
        assertEquals("harbour-walk", connected.getId());
    }

    @Test
    public void signalsSplitInsideACharacterArriveWholeAndAnUnusableAddressIsReported() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        try (DatagramSocket presenterEnd = new DatagramSocket(0, InetAddress.getByName("127.0.0.11"))) {
            UDPClient client = new UDPClient("127.0.0.11", String.valueOf(presenterEnd.getLocalPort()));
            client.callback = (message, address, port) -> got.add(message);
            // The client's first datagram supplies the reply address, and the gzip-compressed
            // offer is sent back to that address.
            client.sendMessage("init");
            DatagramPacket init = new DatagramPacket(new byte[4096], 4096);
            presenterEnd.receive(init);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                // The ü takes two bytes in UTF-8, and the callback must still receive the whole
                // message as one intact string.
                out.write("{\"type\":\"offer\",\"s\":\"Harbour Brücke\"}".getBytes(StandardCharsets.UTF_8));
            }
            presenterEnd.send(new DatagramPacket(zipped.toByteArray(), zipped.size(), init.getSocketAddress()));
            lan.await(() -> !got.isEmpty());
            client.close();
        }
        assertEquals(List.of("{\"type\":\"offer\",\"s\":\"Harbour Brücke\"}"), got);
        // An address with an unmatched bracket cannot be used, and the constructor reports it by
        // throwing UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> new UDPClient("[127.0.0.11", "3000"));
    }

    @Test
    public void aCandidateWithItsLineIndexAsAStringIsApplied() throws Exception {
        // The presenter sends its candidates with the line index as a JSON string, and the
        // connection must still complete.
        presenter.lineIndexAsString = true;
        connect();
        assertEquals("harbour-walk", connected.getId());
    }
}
