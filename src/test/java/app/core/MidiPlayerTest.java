package app.core;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class MidiPlayerTest {

    /** Sets up MicroEmulator's device so that MIDP Images can be made outside the emulator. */
    public static void initDevice() {
        // DeviceFactory keeps one device for the whole JVM, and other test classes call this too,
        // so a device that is already set is kept.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        J2SEDevice device = new J2SEDevice();
        // The Images here need only the device display and a font manager; the other parts of the
        // context are left null or false.
        device.init(new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return new J2SEFontManager(); }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        });
        DeviceFactory.setDevice(device);
    }

    @BeforeClass
    public static void setUp() {
        initDevice();
    }

    /**
     * Two tiles (3x2 and 1x1), two variants of a 2-colour palette, 4-bit runs: byte 0x31 is a run
     * of 4 in colour 1, 0x10 a run of 2 in colour 0, 0x01 a run of 1 in colour 1. The colours are
     * opaque: MicroEmulator's drawRGB ignores alpha.
     */
    private static final byte[] TILES = {
        0, 0, 2, 3, 2, 1, 1,                 // skipped byte, 2 tiles, sizes 3x2 and 1x1
        2, 2, 4,                             // 2 variants, 2 colours, 4-bit runs
        (byte) 0xFF, 0, (byte) 0xFF, 0,      // variant 0: red, red (ARGB 4444)
        (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, 0x0F, // variant 1: green, blue
        0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 2,  // 3 run bytes; tile 0 at 0, tile 1 at 2
        0x31, 0x10, 0x01,
        0, 0, 0, 0                           // no segments, no extras
    };

    @Test
    public void decodesRunsOfTheSelectedVariantAndDrawsThem() {
        // Variant 1 is selected, so colour 0 is green and colour 1 is blue, not red.
        MidiPlayer tiles = new MidiPlayer(TILES, new int[] {1}, false, 100);
        Image image = Image.createImage(5, 2);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 5, 2);
        tiles.drawTile(g, 0, 0, 0, (byte) 0);
        // Tile 1 is drawn at x 4, so column 3 stays white and shows that nothing spilled over.
        tiles.drawTile(g, 1, 4, 0, (byte) 0);
        int[] px = new int[10];
        image.getRGB(px, 0, 5, 0, 0, 5, 2);
        // ARGB 4444 0xF00F widens each nibble by 17, so 15 gives 0xFF and the result is opaque
        // blue.
        int b = 0xFF0000FF;
        int gr = 0xFF00FF00;
        int w = 0xFFFFFFFF;
        int[] expected = {b, b, b, w, b,
                          b, gr, gr, w, w};
        for (int i = 0; i < 10; i++) {
            // Comparing hex strings makes a failure show both colours readably.
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(px[i]));
        }
    }
}
