package app.core;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit PCM WAV data, as WavWriter writes it, into ints (interleaved when there are several
 * channels). open() already parses the header and stands at the first sample.
 */
public class WavReader {
    private final InputStream in;
    private boolean atData;
    private int channels;
    private long bytesLeft;

    private WavReader(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    /** Returns null, with the reason in err.error, if the file can't be read as a WAV file. */
    public static WavReader open(Context context, File file, XmlEntry err) {
        try {
            return openStream(new FileInputStream(file), err);
        } catch (IOException e) {
            err.error = "" + e.getMessage();
            return null;
        }
    }

    public static WavReader openStream(InputStream in, XmlEntry err) {
        WavReader r = new WavReader(in);
        try {
            r.seekToData();
            err.error = "";
            return r;
        } catch (IOException e) {
            r.close();
            err.error = "" + e.getMessage();
            return null;
        }
    }

    public void readHeader() throws IOException {
        seekToData();
    }

    public void readFormat() throws IOException {
        seekToData();
    }

    public int getChannels() {
        return channels;
    }

    /** Walks the RIFF chunks up to the start of the "data" chunk; does nothing once there. */
    public void seekToData() throws IOException {
        if (atData)
            return;
        if (!"RIFF".equals(readId()))
            throw new IOException("no RIFF header");
        readInt();
        if (!"WAVE".equals(readId()))
            throw new IOException("no WAVE format");
        while (true) {
            String id = readId();
            long size = readInt() & 0xffffffffL;
            if (id.equals("fmt ")) {
                int format = readShort();
                channels = readShort();
                skip(10);
                int bits = readShort();
                if (format != 1 || bits != 16 || channels < 1)
                    throw new IOException("only 16-bit PCM is read, format=" + format + " bits=" + bits);
                skip(size - 16 + (size & 1));
            } else if (id.equals("data")) {
                if (channels == 0)
                    throw new IOException("data chunk before fmt chunk");
                bytesLeft = size;
                atData = true;
                return;
            } else {
                skip(size + (size & 1));
            }
        }
    }

    /** Reads up to frames frames into buf and returns how many were read, 0 at the end. */
    public int readSamples(int[] buf, int frames) throws IOException {
        seekToData();
        int n = 0;
        while (n < frames && bytesLeft >= 2L * channels) {
            for (int c = 0; c < channels; c++) {
                int lo = in.read(), hi = in.read();
                if (hi < 0)
                    return n;
                buf[n * channels + c] = (short) ((hi << 8) | lo);
            }
            bytesLeft -= 2L * channels;
            n++;
        }
        return n;
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    private String readId() throws IOException {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++)
            b[i] = (byte) readByte();
        return new String(b, "US-ASCII");
    }

    private int readShort() throws IOException {
        return readByte() | (readByte() << 8);
    }

    private int readInt() throws IOException {
        return readShort() | (readShort() << 16);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException("WAV file ends early");
        return b;
    }

    private void skip(long n) throws IOException {
        for (long i = 0; i < n; i++)
            readByte();
    }
}
