/*
 * Filters a byte stream and swaps each match of search, found left to right, for replacement.
 * read() fills a look-ahead window of up to search.length bytes. When the window equals search,
 * the window is dropped and replacement is queued in pending, which is drained before more input
 * is read. The array read is built on read().
 */
package tw.com.ralmefen.ebeenetservicelib;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

/**
 * Reads the wrapped stream byte by byte and gives replacement wherever search occurs. It looks
 * ahead search.length bytes; read() and read(byte[], int, int) are replaced.
 */
public class ReplacingInputStream extends FilterInputStream {
    private final byte[] search;
    private final byte[] replacement;
    /** Bytes read ahead from the stream, -1 once it has ended. */
    private final ArrayDeque<Integer> ahead = new ArrayDeque<>();
    /** Bytes of a replacement not handed out yet. */
    private final ArrayDeque<Integer> pending = new ArrayDeque<>();

    public ReplacingInputStream(InputStream in, byte[] search, byte[] replacement) {
        super(in);
        this.search = search;
        this.replacement = replacement;
    }

    @Override
    public int read() throws IOException {
        while (pending.isEmpty()) {
            // Stops filling once the window ends with -1, so the stream is not read past its end.
            while (ahead.size() < search.length && (ahead.isEmpty() || ahead.peekLast() != -1)) {
                ahead.addLast(in.read());
            }
            // An empty search never matches, so the bytes pass through unchanged.
            if (search.length > 0 && matches()) {
                for (int i = 0; i < search.length; i++) {
                    ahead.removeFirst();
                }
                // An empty replacement leaves pending empty, so the loop goes on and the match is
                // simply deleted.
                for (byte b : replacement) {
                    pending.addLast(b & 0xFF);
                }
            } else {
                // The window is empty only when search is empty; then bytes come straight from the
                // wrapped stream.
                int next = ahead.isEmpty() ? in.read() : ahead.removeFirst();
                if (next == -1) {
                    ahead.clear();
                }
                return next;
            }
        }
        return pending.removeFirst();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count = 0;
        while (count < len) {
            int c = read();
            if (c == -1) {
                break;
            }
            b[off + count++] = (byte) c;
        }
        // Returns -1 only when nothing was read and 0 is returned only for a zero len, as the
        // InputStream contract asks.
        return count == 0 ? -1 : count;
    }

    private boolean matches() {
        if (ahead.size() < search.length) {
            return false;
        }
        int i = 0;
        for (int b : ahead) {
            // Masking compares the search bytes as 0 to 255, the same range read() returns; a byte
            // of -1 matches 255.
            if (b != (search[i++] & 0xFF)) {
                return false;
            }
        }
        return true;
    }
}
