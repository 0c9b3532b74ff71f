package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from its own class path by their bare names ("lang.dat").
 * Resources named in preload() are kept in memory until discard() or release(); any other
 * read goes to the class path each time.
 */
public final class ResourceLoader {

    private static ResourceLoader instance;

    private final Hashtable cache = new Hashtable();

    public static synchronized ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** The bytes of the named resource, or null when there is none. */
    public byte[] readBytes(String name) {
        // A cached name returns the shared cached array itself, so callers must not modify it.
        byte[] data = (byte[]) cache.get(name);
        if (data != null) {
            return data;
        }
        // The leading slash makes the name absolute from the class path root instead of relative
        // to the app.core package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read() returns -1 at end of stream and, with a non-empty buffer, never 0.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A failed read returns null, as for a missing resource.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public Image loadImage(String name) {
        byte[] data = readBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public void preload(String[] names) {
        for (int i = 0; i < names.length; i++) {
            byte[] data = readBytes(names[i]);
            // Missing names are skipped without error.
            if (data != null) {
                cache.put(names[i], data);
            }
        }
    }

    public void discard(String name) {
        cache.remove(name);
    }

    public void release() {
        cache.clear();
    }
}
