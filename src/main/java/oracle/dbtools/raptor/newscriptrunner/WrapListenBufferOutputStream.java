/*
 * Forwards each single-byte write, array write and flush to the wrapped stream unchanged. Close is
 * not overridden, so it is OutputStream's close, which does nothing and leaves the wrapped stream
 * open.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes to another one.
 */
public class WrapListenBufferOutputStream extends OutputStream {
    private final OutputStream out;

    public WrapListenBufferOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Overridden so that array writes reach the wrapped stream in one call, not byte by byte
        // through OutputStream's default.
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
