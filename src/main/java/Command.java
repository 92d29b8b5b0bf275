/*
 * Reads a named resource from the classpath one byte at a time into a byte array, and turns any
 * IOException into a RuntimeException that carries the name.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files that Resources reads from the program's JAR.
 */
final class Command {
    byte[] read(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, which ends the copy.
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }
}
