/*
 * Exchanges gzip-compressed text with a single host and port over UDP. The constructor resolves
 * the host, opens a socket and starts a background thread that receives datagrams, decompresses
 * each one and passes it to the callback along with the sender's address and port. sendMessage
 * compresses a string and sends it to the same host and port. close sets the flag that ends the
 * receive loop and closes the socket, which makes a blocked receive throw so the loop can exit.
 */
package com.talletia.sdk.visitor.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UDPClient {
    public InetAddress IPAddress;
    public int port;

    private DatagramSocket socket;
    private boolean closed = false;

    /**
     * May be null; datagrams received while it is null are decoded and then discarded.
     */
    public UDPClientCallBack callback;

    /**
     * An unresolvable host or a socket failure is rethrown as UncheckedIOException, while a
     * non-numeric port throws NumberFormatException from parseInt.
     */
    public UDPClient(String ip, String port) {
        try {
            IPAddress = InetAddress.getByName(ip);
            this.port = Integer.parseInt(port);
            socket = new DatagramSocket();

            new Thread(){
                @Override
                public void run() {
                    while(!closed){
                        // Skips receiving while the socket is closed or unbound; once close has
                        // run, the closed flag ends the loop.
                        if(socket.isClosed() || !socket.isBound()){
                            continue;
                        }
                        ByteArrayOutputStream unzippedMessage = new ByteArrayOutputStream();
                        // One datagram is read into at most 4096 bytes; decompression reads the
                        // whole array, not just the received length.
                        byte[] packetBuffer = new byte[4096];
                        byte[] buffer = new byte[32];

                        try {
                            DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
                            // Blocks waiting for response
                            socket.receive(packet);

                            // Unpack the gzip'd data
                            ByteArrayInputStream unwrappedBuffer = new ByteArrayInputStream(packetBuffer);
                            // 32 is the decompressor's input buffer size, and decompressed output
                            // is copied out in 32-byte chunks.
                            GZIPInputStream unZippedStream = new GZIPInputStream(unwrappedBuffer, buffer.length);
                            int read;
                            while ((read = unZippedStream.read(buffer)) != -1) {
                                unzippedMessage.write(buffer, 0, read);
                            }
                            unZippedStream.close();
                            unwrappedBuffer.close();

                            String message = unzippedMessage.toString("UTF-8");
                            // Send the data to the callback
                            if(callback != null){
                                // Runs on this receive thread, so the callback must not block for
                                // long or later datagrams wait behind it.
                                callback.onResponse(message, packet.getAddress(), packet.getPort());
                            }
                        } catch (IOException e) {}
                    }
                }
            }.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close(){
        closed = true;
        if(socket != null){
            socket.close();
        }
    }

    /**
     * Compresses the whole message into a single datagram; compression or send errors, including
     * sends after close, are silently ignored.
     */
    public void sendMessage(String message) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(message.length());
        try {
            OutputStream zippedStream = new GZIPOutputStream(output);
            zippedStream.write(message.getBytes());
            zippedStream.close();
            byte[] sendData = output.toByteArray();
            output.close();

            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, IPAddress, port);
            socket.send(packet);
        } catch (IOException e) {
        }
    }

    /**
     * Implemented by Communicator; invoked from the receive thread with the decoded text and the
     * sender's address.
     */
    public interface UDPClientCallBack {
        void onResponse(String message, InetAddress IPAddress, int port);
    }
}
