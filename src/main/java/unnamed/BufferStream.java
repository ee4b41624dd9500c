/*
 * Exposes the internal array of a byte array output stream, so written bytes can be read without
 * the copy that toByteArray makes; only the first size() bytes are valid.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final class BufferStream extends ByteArrayOutputStream {
    public BufferStream(GaduConnection net, int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return this.buf;
    }
}
