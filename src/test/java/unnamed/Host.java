package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// A MIDP host for the tests: MicroEmulator without a window, running this MIDlet with the
// system class loader, so that the tests and the MIDlet see the same classes, and with
// the MIDlet suite's own descriptor and the JSR-75 file system (in the test home, target/test-home). The skin is a
// set of plain images and the font a strip of 6-pixel glyphs.
public class Host extends MIDlet {
    private static MIDlet midlet;
    static Display display;

    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/c").mkdirs();
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                    Host.class.getName(), "--propertiesjad", "target/mgg.jad"});
            // Waits up to 200 x 50 ms = 10 s. wait releases the Host.class lock, so startApp can
            // take it and set midlet.
            for (int i = 0; i < 200 && midlet == null; i++) {
                Host.class.wait(50);
            }
            display = new Display(midlet);
            // The skin is 40 blank 4x4 images.
            Image[] skin = new Image[40];
            for (int i = 0; i < skin.length; i++) {
                skin[i] = Image.createImage(4, 4);
            }
            Display.setSkinImages(skin);
            byte[] widths = new byte[95];
            // Characters 32 to 127 cover 95 glyphs 6 px wide, so the strip is 570 x 10.
            java.util.Arrays.fill(widths, (byte) 6);
            Display.addFont(Image.createImage(6 * 95, 10), new int[]{32, 127}, widths, 10);
            Display.init();
            display.finishLoading();
        }
        return midlet;
    }

    protected void startApp() {
        synchronized (Host.class) {
            // The MIDlet is published and waiters are woken under the same lock that start() waits
            // on.
            midlet = this;
            Host.class.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
