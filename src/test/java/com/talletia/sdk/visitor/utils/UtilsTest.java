/*
 * Checks Utils.mungeSDPMessage, which rewrites an SDP offer, and Utils.decodeString. For audio
 * with opus, the m= line keeps only payload 101 and opus gets rtpmap and fmtp lines from the
 * ConnectionConfig or from defaults. Lines of other codecs and opus feedback lines are dropped,
 * and a=maxptime becomes 20. Each media section gets a b=AS line, 32 for audio and 0 for video.
 * Lines the method writes end in a bare newline, while lines it keeps retain their CRLF.
 */
package com.talletia.sdk.visitor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talletia.sdk.visitor.models.ConnectionConfig;

import org.junit.Test;

public class UtilsTest {
    /**
     * Offer with opus as payload 111 next to two other codecs and an opus feedback line; all
     * non-opus and feedback lines are expected to disappear.
     */
    private static final String OFFER = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=rtcp:9 IN IP4 0.0.0.0\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtcp-fb:111 transport-cc\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=maxptime:60\r\n";

    @Test
    public void opusAudioIsReducedToTheConfiguredOpusCodec() {
        // The double-brace subclass sets the config fields directly.
        ConnectionConfig config = new ConnectionConfig() {{
            mMaxPlaybackRate = 16000;
            mMaxCaptureRate = 12000;
            mMaxAverageBitrate = 24000;
            mMaxPTime = 40;
        }};
        // The b=AS:32 line comes right after the audio rtcp line. The fmtp takes all four config
        // values, yet a=maxptime is still 20 even though the config's maxptime is 40.
        assertEquals("v=0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 101\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=rtcp:9 IN IP4 0.0.0.0\r\n"
                + "b=AS:32\n"
                + "a=rtpmap:101 opus/48000/2\r\n"
                + "a=fmtp:101 maxplaybackrate=16000; sprop-maxcapturerate=12000; maxaveragebitrate=24000; maxptime=40\r\n"
                + "a=maxptime:20\n", Utils.mungeSDPMessage(OFFER, config));
    }

    @Test
    public void opusWithoutConfigGetsTheDefaultValues() {
        // With a null config every fmtp value falls back to 8000, and maxptime falls back to 20.
        assertTrue(Utils.mungeSDPMessage(OFFER, null).contains(
                "a=fmtp:101 maxplaybackrate=8000; sprop-maxcapturerate=8000; maxaveragebitrate=8000; maxptime=20\r\na=maxptime:20"));
    }

    @Test
    public void sdpWithoutOpusOnlyGetsItsBandwidthLines() {
        String pcmu = "v=0\r\nm=audio 9 RTP/AVP 0\r\nc=IN IP4 0.0.0.0\r\nb=AS:64\r\na=rtpmap:0 PCMU/8000\r\n";
        // Without opus, only bandwidth changes: an existing b=AS:64 is replaced by b=AS:32.
        assertEquals("v=0\r\nm=audio 9 RTP/AVP 0\r\nc=IN IP4 0.0.0.0\r\nb=AS:32\na=rtpmap:0 PCMU/8000\r\n",
                Utils.mungeSDPMessage(pcmu, null));
        String withoutBandwidth = "v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
        // With no b= or rtcp line present, b=AS:32 is appended at the end of the section.
        assertEquals("v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\nb=AS:32\n",
                Utils.mungeSDPMessage(withoutBandwidth, null));
        String video = "v=0\r\nm=video 9 RTP/AVP 96\r\na=rtpmap:96 VP8/90000\r\n";
        assertEquals("v=0\r\nm=video 9 RTP/AVP 96\r\na=rtpmap:96 VP8/90000\r\nb=AS:0\n", Utils.mungeSDPMessage(video, null));
        String both = "v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtcp:9 IN IP4 0.0.0.0\r\nm=video 9 RTP/AVP 96\r\na=rtcp:9 IN IP4 0.0.0.0\r\n";
        // Each m= section gets its own b=AS line after its rtcp line: 32 for the audio section and
        // 0 for the video section.
        assertEquals("v=0\r\nm=audio 9 RTP/AVP 0\r\na=rtcp:9 IN IP4 0.0.0.0\r\nb=AS:32\nm=video 9 RTP/AVP 96\r\n"
                + "a=rtcp:9 IN IP4 0.0.0.0\r\nb=AS:0\n", Utils.mungeSDPMessage(both, null));
    }

    @Test
    public void decodeStringDecodesUrlEncodingAndKeepsMalformedInput() {
        // A plus sign becomes a space and %26 becomes an ampersand. A lone % that cannot be
        // decoded leaves the whole string unchanged.
        assertEquals("The Crane & co", Utils.decodeString("The%20Crane+%26%20co"));
        assertEquals("100% sure", Utils.decodeString("100% sure"));
    }
}
