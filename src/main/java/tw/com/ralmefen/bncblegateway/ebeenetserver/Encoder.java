package tw.com.ralmefen.bncblegateway.ebeenetserver;

/**
 * Encodes 16-bit PCM samples into out from outOffset and returns the number of bytes written.
 */
public interface Encoder {
    int encode(short[] pcm, int samples, byte[] out, int outOffset);
}
