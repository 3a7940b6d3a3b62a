// Stand-in for a presenter device (another device, running the presenter app). It reads a tour from a folder:
// tour.json as Tour.parse reads it, its "slides" array, and ID.jpg as the image of the tour or slide with that
// id (each optional). It registers its NSD service on its address, answers each "init" on UDP port 3000 of
// that address with an offer and a TCP host candidate for its data port, serves the data channel there (one
// message a line: the tour packages in chunks, last chunk first), prints what the visitor sends back, and
// sends the next slide, drops the link or sends "stop" when told. Each printed line is also kept in printed.
package com.talletia.presenter;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presenter {
  static final String OFFER = "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n"
      + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 9 0 8\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=setup:actpass\r\n"
      + "a=mid:0\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
      + "a=rtpmap:103 ISAC/16000\r\na=rtpmap:9 G722/8000\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=maxptime:60\r\n"
      + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=setup:actpass\r\na=mid:1\r\na=sctp-port:5000\r\n";

  public final List<String> printed = new CopyOnWriteArrayList<>();
  public final NsdManager.RegistrationListener registration = new NsdManager.RegistrationListener() {
    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
      print("registered " + serviceInfo.getServiceName());
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }
  };
  // Sends the candidate's lineIndex as a string, as some presenters do, instead of a number
  public boolean lineIndexAsString;

  private final File folder;
  private final JSONObject tour;
  private final InetAddress address;
  private final DatagramSocket signalling;
  private final ServerSocket data;
  private volatile Socket link;
  private SocketAddress visitor;
  private int nextSlide;
  private volatile long awayUntil;
  private NsdManager nsd;

  public Presenter(File folder, String address) throws IOException, JSONException {
    this.folder = folder;
    this.tour = new JSONObject(new String(Files.readAllBytes(new File(folder, "tour.json").toPath()), StandardCharsets.UTF_8));
    this.address = InetAddress.getByName(address);
    signalling = new DatagramSocket(3000, this.address);
    data = new ServerSocket(0, 1, this.address);
    new Thread(this::signal).start();
    new Thread(this::serve).start();
  }

  public String packages() {
    return image(tour.optString("id")).exists() ? "tourData,tourImage" : "tourData";
  }

  public void register(Context context) {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName("TalleTiaService " + address.getHostAddress());
    info.setServiceType("_live_tours_service._tcp.");
    info.setHost(address);
    info.setPort(3000);
    info.setAttribute("g", tour.optString("guideName"));
    info.setAttribute("t", tour.optString("name"));
    info.setAttribute("p", packages());
    nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
  }

  // The presenter leaves the network: its service is unregistered and its sockets close
  public void leave() {
    if (signalling.isClosed()) return;
    if (nsd != null) nsd.unregisterService(registration);
    signalling.close();
    close(data);
    close(link);
    print("left");
  }

  public void slide() throws IOException, JSONException {
    JSONArray slides = tour.optJSONArray("slides");
    if (slides == null || nextSlide >= slides.length()) {
      print("no more slides");
      return;
    }
    JSONObject slide = slides.getJSONObject(nextSlide++);
    sendPackage("tourSlide", slide.toString());
    sendImage("tourSlideImage", slide.optString("id"));
  }

  // Closes the data-channel link; the presenter ignores "init" for the given time, as if out of reach
  public void drop(long awayMillis) {
    awayUntil = System.currentTimeMillis() + awayMillis;
    close(link);
    print("dropped the link");
  }

  public void stop() throws IOException, JSONException {
    send(new JSONObject().put("type", "stop"));
    print("sent stop");
  }

  private File image(String id) {
    return new File(folder, id + ".jpg");
  }

  // Sends the image of the tour or slide with that id, base64, when there is one
  private void sendImage(String name, String id) throws IOException, JSONException {
    File image = image(id);
    if (image.exists()) sendPackage(name, Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())));
  }

  private void signal() {
    byte[] buffer = new byte[65536];
    while (!signalling.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        signalling.receive(packet);
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
        JSONObject message = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        String type = message.getString("type");
        if (!type.equals("init")) {
          print("got " + type + ": " + message.optString("message", message.optString("sdp")));
        } else if (System.currentTimeMillis() < awayUntil) {
          print("out of reach, init ignored");
        } else {
          print("got init");
          visitor = packet.getSocketAddress();
          send(new JSONObject().put("type", "offer").put("message", OFFER));
          String candidate = "candidate:1 1 tcp 1518280447 " + address.getHostAddress() + " " + data.getLocalPort() + " typ host tcptype passive";
          send(new JSONObject().put("type", "candidate").put("id", "0").put("lineIndex", lineIndexAsString ? "0" : 0).put("sdp", candidate));
        }
      } catch (IOException | JSONException ignored) {
      }
    }
  }

  private void send(JSONObject message) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (OutputStream out = new GZIPOutputStream(bytes)) {
      out.write(message.toString().getBytes(StandardCharsets.UTF_8));
    }
    signalling.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), visitor));
  }

  private void serve() {
    while (!data.isClosed()) {
      try (Socket socket = data.accept()) {
        link = socket;
        print("link up");
        sendPackage("tourData", tour.toString());
        sendImage("tourImage", tour.optString("id"));
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
          JSONObject message = new JSONObject(line);
          print("got " + message.optString("name") + ": " + message.optString("chunk"));
        }
      } catch (IOException | JSONException ignored) {
      }
      if (!data.isClosed()) print("link down");
    }
  }

  // Sends a package split into chunks {"name","total","index","chunk"}, last chunk first
  private void sendPackage(String name, String content) throws IOException, JSONException {
    int total = content.length() / 4096 + 2;
    int size = (content.length() + total - 1) / total;
    for (int index = total - 1; index >= 0; index--) {
      String chunk = content.substring(Math.min(index * size, content.length()), Math.min((index + 1) * size, content.length()));
      JSONObject message = new JSONObject().put("name", name).put("total", total).put("index", index).put("chunk", chunk);
      synchronized (this) {
        OutputStream out = link.getOutputStream();
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      }
    }
    print("sent " + name + " in " + total + " chunks");
  }

  private static void close(java.io.Closeable closeable) {
    try {
      if (closeable != null) closeable.close();
    } catch (IOException ignored) {
    }
  }

  private void print(String line) {
    printed.add(line);
    System.out.println("presenter " + address.getHostAddress() + ": " + line);
  }
}
