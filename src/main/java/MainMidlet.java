import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main midlet: lifecycle, global random helpers, Base64 utility.
 *
 */
public final class MainMidlet extends MIDlet {
    // Shared random source.
    private static final Random random;
    // Active canvas; pause and destroy forward to it.
    public GameCanvas gameScreen;
    // App version from the MIDlet-Version property.
    static String version;
    private static boolean firstStart;
    // Standard Base64 alphabet.
    private static char[] base64Chars;

    static {
        // Fills 64 entries in index order: 26 upper-case letters, 26 lower-case letters, the ten
        // digits (codes 48 to 57), then '+' at 62 and '/' at 63.
        int i;
        random = new Random();
        firstStart = true;
        base64Chars = new char[64];
        int n = 0;
        for (char c = 'A'; c <= 'Z'; ++c) {
            base64Chars[n++] = c;
        }
        for (char c = 'a'; c <= 'z'; ++c) {
            base64Chars[n++] = c;
        }
        for (i = 48; i <= 57; ++i) {
            base64Chars[n++] = (char) i;
        }
        base64Chars[n++] = '+';
        base64Chars[n] = '/';
    }

    // First start creates and shows the canvas. Later starts resume it.
    public final void startApp() {
        // Only the first call builds the canvas; later calls reuse gameScreen and pass false to
        // setRunning.
        if (MainMidlet.firstStart) {
            MainMidlet.version = super.getAppProperty("MIDlet-Version");
            if (MainMidlet.version == null) {
                MainMidlet.version = "1.0";
            }
            AppHolder.midlet = this;
            this.gameScreen = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.gameScreen);
            this.gameScreen.setRunning(true);
            MainMidlet.firstStart = false;
        } else {
            this.gameScreen.setRunning(false);
        }
    }

    // Pause the canvas before notifying the platform.
    public final void pauseApp() {
        GameCanvas.pause();
        super.notifyPaused();
    }

    // Release the canvas before notifying the platform.
    public final void destroyApp(final boolean b) {
        this.gameScreen.release();
        super.notifyDestroyed();
    }

    // Random int in [lower, upper]; skips a few values of the generator first.
    public static int randomInt(final int lower, final int upper) {
        // A reversed or empty range returns lower, so randomInt(5, 2) is 5.
        if (lower >= upper) {
            return lower;
        }
        int value = MainMidlet.random.nextInt();
        // Discards 3 to 7 further values before the one used.
        for (int i = Math.abs(value) % 5 + 3; i > 0; --i) {
            value = MainMidlet.random.nextInt();
        }
        return Math.abs(value) % (upper - lower + 1) + lower;
    }

    // Percentage roll.
    public static boolean chance(final int n) {
        // True for n + 1 of the 100 outcomes: chance(10) passes on rolls 0 to 10.
        return randomInt(0, 99) <= n;
    }

    // Small rounding rule used for integer velocity scaling.
    public static byte roundingBit(final int n, final int n2) {
        // Returns 1 when the remainder reaches half of n2, so n / n2 plus this bit rounds half up.
        // For n2 = 100 the bar is 50 - 1 = 49, and 250 gives remainder 50 and a bit of 1. Negative
        // n gives a negative remainder and a 0 bit. n2 must not be zero.
        return (byte) ((n % n2 > (n2 >> 1) - (n2 + 1) % 2) ? 1 : 0);
    }

    // Platform-encoded bytes of the string to Base64.
    public static String base64EncodeString(final String s) {
        return new String(base64Encode(s.getBytes()));
    }

    // Encode raw bytes to Base64 with '=' padding.
    public static char[] base64Encode(final byte[] array) {
        // Output is four characters per started group of three bytes, and n counts the characters
        // that carry data. For 1 byte the length is 4 and n = 2, so two '=' close it. For 2 bytes
        // n = 3 and one '=' closes it. An empty array gives an empty result.
        final char[] array2 = new char[(array.length + 2) / 3 << 2];
        final int n = ((array.length << 2) + 2) / 3;
        int n2 = 0;
        int n3 = 0;
        while (n2 < array.length) {
            final int n4 = array[n2++] & 0xFF;
            // Bytes past the end read as zero so the last group still splits into four 6-bit
            // indexes.
            final int n5 = (n2 < array.length) ? (array[n2++] & 0xFF) : 0;
            final int n6 = (n2 < array.length) ? (array[n2++] & 0xFF) : 0;
            final int n7 = n4 >>> 2;
            final int n8 = (n4 & 0x3) << 4 | n5 >>> 4;
            final int n9 = (n5 & 0xF) << 2 | n6 >>> 6;
            final int n10 = n6 & 0x3F;
            array2[n3++] = MainMidlet.base64Chars[n7];
            array2[n3++] = MainMidlet.base64Chars[n8];
            array2[n3] = ((n3 < n) ? MainMidlet.base64Chars[n9] : '=');
            ++n3;
            array2[n3] = ((n3 < n) ? MainMidlet.base64Chars[n10] : '=');
            ++n3;
        }
        return array2;
    }
}
