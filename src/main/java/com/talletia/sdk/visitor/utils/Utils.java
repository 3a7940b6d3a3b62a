/*
 * Rewrites SDP session text and builds small device strings. mungeSDPMessage first adds bandwidth
 * lines through setDefaultMediaBitRates, which runs setMediaBandwidth for video and then for
 * audio. If an opus rtpmap exists, it then cuts the audio offer down to one payload type, 101,
 * with fmtp values taken from a ConnectionConfig. The other helpers URL-decode text and format the
 * display size and the app version.
 */
package com.talletia.sdk.visitor.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.sdk.visitor.models.ConnectionConfig;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Splitting with limit -1 keeps trailing empty strings, so the join restores the original
     * ending. An inserted line is joined into an existing list element with '\n', so list indexes
     * never shift.
     */
    @NonNull
    private static String setMediaBandwidth(String sdp, String mediaType, int bandwidthKbps) {
        // Sets or inserts the 'b=AS:' line of the first section of the given media type
        String[] lines = sdp.split("\n", -1);
        ArrayList<String> sdpLines = new ArrayList<>(Arrays.asList(lines));
        int mediaLocation = -1;
        for (int iter = 0; iter < sdpLines.size(); iter++) {
            if (sdpLines.get(iter).startsWith("m=" + mediaType)) {
                mediaLocation = iter;
                break;
            }
        }
        if (mediaLocation == -1) {
            return sdp;
        }
        // skip 'i' and 'c' line
        do {
            mediaLocation++;
        } while (sdpLines.get(mediaLocation).startsWith("i=") || sdpLines.get(mediaLocation).startsWith("c="));
        String newBWLine = "b=AS:" + bandwidthKbps;
        String nextLine = sdpLines.get(mediaLocation);
        if (nextLine.startsWith("b")) {
            // replace
            sdpLines.set(mediaLocation, newBWLine);
        } else {
            // insert after this line
            sdpLines.set(mediaLocation, nextLine + '\n' + newBWLine);
        }
        return String.join("\n", sdpLines);
    }

    /**
     * URLDecoder also turns '+' into a space. On any exception, such as a malformed % escape, the
     * input is returned unchanged.
     */
    @NonNull
    public static String decodeString(@NonNull String str) {
        String ret;
        try {
            ret = URLDecoder.decode(str, "utf8");
        } catch (Exception e) {
            ret = str;
        }
        return ret;
    }

    @NonNull
    public static String mungeSDPMessage(@NonNull String sdpMessage, @Nullable ConnectionConfig connectionConfig) {
        // Bandwidth lines are set before the opus check, so they are applied even when no opus
        // rtpmap is found.
        sdpMessage = setDefaultMediaBitRates(sdpMessage);

        // (?m) makes ^ and $ match at each line, so find() succeeds if any line is an opus rtpmap.
        Pattern compiledPattern = Pattern.compile("(?m)^a=rtpmap:(.*opus).*$");
        Matcher opusMatched = compiledPattern.matcher(sdpMessage);

        if (opusMatched.find()) {
            if (connectionConfig == null) {
                connectionConfig = new ConnectionConfig();
            }

            String newOpusString = "a=rtpmap:101 opus/48000/2\r\n" +
                    String.format(Locale.US, "a=fmtp:101 maxplaybackrate=%d; sprop-maxcapturerate=%d; maxaveragebitrate=%d; maxptime=%d",
                            connectionConfig.getMaxPlaybackRate(),
                            connectionConfig.getMaxCaptureRate(),
                            connectionConfig.getMaxAverageBitrate(),
                            connectionConfig.getMaxPTime());

            String[] lines = sdpMessage.split("\n");
            ArrayList<String> sdpLines = new ArrayList<>(Arrays.asList(lines));
            for (int sdpIndex = 0; sdpIndex < sdpLines.size(); sdpIndex++) {
                String sdpLine = sdpLines.get(sdpIndex);
                if (sdpLine.startsWith("m=audio")) {
                    ArrayList<String> mSdpLine = new ArrayList<>(Arrays.asList(sdpLine.split(" ")));
                    if (mSdpLine.size() > 2) {
                        // Keeps the port and protocol and replaces every listed payload type with
                        // 101. For example, "m=audio 9 UDP/TLS/RTP/SAVPF 111 103" becomes "m=audio
                        // 9 UDP/TLS/RTP/SAVPF 101". String.replace changes every identical
                        // occurrence in the message.
                        String modifiedLine = "m=audio " + mSdpLine.get(1) + " " + mSdpLine.get(2) + " 101";
                        sdpMessage = sdpMessage.replace(sdpLine, modifiedLine);
                    }
                    break;
                }
            }
            // Deletes the contents of every non-opus rtpmap line and of all maxptime, fmtp and
            // rtcp-fb lines. This leaves blank lines, which are stripped at the end.
            sdpMessage = sdpMessage.replaceAll("(?m)^a=rtpmap:(?!.*opus).*$", "").
                    replaceAll("(?m)^a=maxptime:.*$", "").
                    replaceAll("(?m)^a=fmtp:.*$", "").
                    replaceAll("(?m)^a=rtcp-fb:.*$", "");
            lines = sdpMessage.split("\n");
            sdpLines = new ArrayList<>(Arrays.asList(lines));
            for (int sdpIndex = 0; sdpIndex < sdpLines.size(); sdpIndex++) {
                String sdpLine = sdpLines.get(sdpIndex);
                // The first remaining rtpmap line is the opus one. It becomes the rtpmap plus fmtp
                // pair for payload 101.
                if (sdpLine.startsWith("a=rtpmap:")) {
                    sdpMessage = sdpMessage.replace(sdpLine, newOpusString);
                    break;
                }
            }
            lines = sdpMessage.split("\n");
            sdpLines = new ArrayList<>(Arrays.asList(lines));
            // Scans backward, so the fmtp found is the last one, which here is the one just
            // inserted; maxptime:20 follows it.
            for (int sdpIndex = sdpLines.size() - 1; sdpIndex > 0; sdpIndex--) {
                String sdpLine = sdpLines.get(sdpIndex);
                if (sdpLine.startsWith("a=fmtp:")) {
                    sdpMessage = sdpMessage.replace(sdpLine, sdpLine + "\r\na=maxptime:20");
                    break;
                }
            }

            //  remove empty lines
            sdpMessage = sdpMessage.replaceAll("(?m)^[ \t]*\r?\n", "");
        }
        return sdpMessage;
    }

    @NonNull
    public static String setDefaultMediaBitRates(@NonNull String sdpMessage) {
        // Video gets b=AS:0 and audio gets b=AS:32.
        return setMediaBitRates(sdpMessage, 0, 32);
    }

    @NonNull
    public static String setMediaBitRates(@NonNull String sdpMessage, int videoBitrateKbps, int audioBitrateKbps) {
        // Video is processed first, and its output is the input for the audio pass.
        return setMediaBandwidth(setMediaBandwidth(sdpMessage, "video", videoBitrateKbps),
                "audio", audioBitrateKbps);
    }

    @NonNull
    public static String getDisplaySizeString(@NonNull Context context) {
        // Returns "" when the window service or default display is unavailable; otherwise returns
        // text such as "1080x1920".
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return "";
        Display display = wm.getDefaultDisplay();
        if (display == null)
            return "";
        Point ptSize = new Point();
        display.getSize(ptSize);
        return "" + ptSize.x + "x" + ptSize.y;
    }

    @NonNull
    public static String getVersionString(@NonNull Context context) {
        String ret = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "1.2" with versionCode 7 gives "v.1.2.7". The result stays
            // "" when the package is not found.
            ret = String.format(Locale.getDefault(), "v.%1$s.%2$d", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Utils", "Could not find app info in package");
        }
        return ret;
    }
}
