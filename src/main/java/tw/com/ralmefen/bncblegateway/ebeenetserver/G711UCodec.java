package tw.com.ralmefen.bncblegateway.ebeenetserver;

/**
 * ITU-T G.711 mu-law: one byte for each 16-bit linear PCM sample.
 */
public class G711UCodec implements Encoder {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * samples may be an AudioRecord error code or 0; nothing is written then.
     */
    @Override
    public int encode(short[] pcm, int samples, byte[] out, int outOffset) {
        if (samples <= 0) {
            return 0;
        }
        int count = Math.min(samples, Math.min(pcm.length, out.length - outOffset));
        for (int i = 0; i < count; i++) {
            out[outOffset + i] = linearToULaw(pcm[i]);
        }
        return Math.max(count, 0);
    }

    static byte linearToULaw(short pcm) {
        int sample = pcm;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
