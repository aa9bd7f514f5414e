/*
 * Builds small WAV files in memory and opens them with WavReader.openStream. A 16-bit stereo file
 * with an extra chunk before the data must yield its frames in order and then 0. Unsupported or
 * truncated input must return null and leave a message in the error entry.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** WAV data as WavWriter's readers get it: chunks walked to the samples, other formats refused. */
public class WavReaderTest {

    /**
     * Writes the low bytes of v in little-endian order, as the RIFF format stores its numbers.
     */
    private static void le(ByteArrayOutputStream o, long v, int bytes) {
        for (int i = 0; i < bytes; i++)
            o.write((int) (v >> (8 * i)) & 0xff);
    }

    private static byte[] wav(int format, int channels, int bits, short... samples) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes());
        // The RIFF size is left at 0, and the reading test still expects the file to open.
        le(o, 0, 4);
        o.writeBytes("WAVEfmt ".getBytes());
        le(o, 16, 4);
        le(o, format, 2);
        le(o, channels, 2);
        le(o, 48000, 4);
        // Byte rate = sample rate × channels × bytes per sample, which is 192000 for 16-bit
        // stereo.
        le(o, 48000L * channels * bits / 8, 4);
        le(o, channels * bits / 8, 2);
        le(o, bits, 2);
        o.writeBytes("LIST".getBytes()); // a chunk to skip, odd size plus pad byte
        le(o, 3, 4);
        o.writeBytes(new byte[] {1, 2, 3, 0});
        o.writeBytes("data".getBytes());
        // The data size assumes 2 bytes per sample, whatever the bits argument says.
        le(o, samples.length * 2L, 4);
        for (short s : samples)
            le(o, s, 2);
        return o.toByteArray();
    }

    @Test
    public void readsStereoFramesAfterOtherChunks() throws Exception {
        XmlEntry err = new XmlEntry(null, null);
        WavReader r = WavReader.openStream(new ByteArrayInputStream(wav(1, 2, 16, (short) 1, (short) -2, (short) 32767, (short) -32768, (short) 5, (short) 6)), err);
        assertEquals("", err.error);
        assertEquals(2, r.getChannels());
        int[] buf = new int[4];
        // The count is in frames: 2 stereo frames fill all 4 ints.
        assertEquals(2, r.readSamples(buf, 2));
        assertArrayEquals(new int[] {1, -2, 32767, -32768}, buf);
        // Six samples make 3 frames, so after two have been read only one is left.
        assertEquals(1, r.readSamples(buf, 2));
        assertEquals(5, buf[0]);
        assertEquals(0, r.readSamples(buf, 2));
    }

    @Test
    public void refusesOtherFormatsAndBrokenFiles() {
        XmlEntry err = new XmlEntry(null, null);
        // An 8-bit file is valid WAV but is still refused.
        assertNull(WavReader.openStream(new ByteArrayInputStream(wav(1, 1, 8, (short) 0)), err));
        assertTrue(err.error.length() > 0);
        err.error = "";
        // A stream that ends right after "RIFF" must fail with a message rather than throw.
        assertNull(WavReader.openStream(new ByteArrayInputStream("RIFF".getBytes()), err));
        assertTrue(err.error.length() > 0);
    }
}
