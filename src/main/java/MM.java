import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; also holds random number and Base64 helpers.
 */
public final class MM extends MIDlet {
    private GameScreen gameView;
    private static boolean firstStart = true;
    static String appVersion;

    // Shared random source
    private static final Random random = new Random();

    /**
     * MIDlet lifecycle: application start.
     */
    public final void startApp() {
        // Only the first call builds the screen; later calls take the else branch and reuse the
        // existing gameView.
        if (firstStart) {
            appVersion = getAppProperty("MIDlet-Version");
            // getAppProperty returns null when the attribute is absent, so a fixed version string
            // is used instead.
            if (appVersion == null) { appVersion = "1.0"; }

            GameCanvas.midlet = this;
            gameView = new GameScreen();

            Display.getDisplay(this).setCurrent(gameView);
            gameView.setRunning(true);
            firstStart = false;
        } else {
            gameView.setRunning(false);
        }
    }

    /**
     * MIDlet lifecycle: application pause.
     */
    public final void pauseApp() {
        GameScreen.suspendGame();
        notifyPaused();
    }

    /**
     * MIDlet lifecycle: application destroy.
     */
    public final void destroyApp(boolean unconditional) {
        gameView.stopGame();
        notifyDestroyed();
    }

    /**
     * Returns random int in [min, max] range.
     */
    public static int randomInRange(int min, int max) {
        // An empty or inverted range returns min without drawing, so (5,5) gives 5 and (7,3) gives
        // 7.
        if (min >= max) { return min; }
        int r = random.nextInt();
        // Discards between 3 and 7 further draws, the count taken from the first value.
        for (int loop = (Math.abs(r) % 5) + 3; loop > 0; --loop) {
            r = random.nextInt();
        }
        // Span is max - min + 1, so (0,99) maps |r| % 100 onto 0..99.
        return (Math.abs(r) % (max - min + 1)) + min;
    }

    /**
     * Returns true if random roll is within percentage.
     */
    public static boolean rollPercent(int percent) {
        // True for rolls 0..percent - 1, which is percent of the 100 values; 0 is never true and
        // 100 or more is always true.
        return (randomInRange(0, 99) < percent);
    }

    /**
     * Rounding helper.
     */
    public static byte roundingBit(int value, int divisor) {
        // Threshold is half the divisor, minus one for even divisors: divisor 100 gives 49, so
        // remainders 50..99 round up. Divisor 3 gives 1, so only remainder 2 does. A negative
        // value has a negative remainder and never rounds up.
        if ((value % divisor) > ((divisor >> 1) - (divisor + 1) % 2)) {
            return 1;
        }
        return 0;
    }

    /**
     * Base64 encoding helper.
     */
    public static String encodeString(String input) {
        // getBytes uses the platform default encoding.
        return new String(encodeBase64(input.getBytes()));
    }

    public static char[] encodeBase64(byte[] data) {
        int srcLen = data.length;
        // number of significant output characters; the rest is '=' padding
        int outLen = ((srcLen << 2) + 2) / 3;
        int dstLen = (srcLen + 2) / 3 * 4;
        char[] result = new char[dstLen];
        int srcPos = 0;
        int dstPos = 0;
        while (srcPos < srcLen) {
            // Masking with 255 undoes the sign extension of Java bytes.
            int b1 = data[srcPos++] & 255;
            // Bytes past the end count as zero; the characters they produce fall beyond outLen and
            // become '='.
            int b2 = srcPos < srcLen ? data[srcPos++] & 255 : 0;
            int b3 = srcPos < srcLen ? data[srcPos++] & 255 : 0;

            int i1 = b1 >>> 2;
            int i2 = ((b1 & 3) << 4) | (b2 >>> 4);
            int i3 = ((b2 & 15) << 2) | (b3 >>> 6);
            int i4 = b3 & 63;

            result[dstPos++] = base64Alphabet[i1];
            result[dstPos++] = base64Alphabet[i2];
            result[dstPos] = dstPos < outLen ? base64Alphabet[i3] : '=';
            ++dstPos;
            result[dstPos] = dstPos < outLen ? base64Alphabet[i4] : '=';
            ++dstPos;
        }
        return result;
    }

    /**
     * Filled by the static block below in standard Base64 order, before any encoding call can run.
     */
    private static char[] base64Alphabet = new char[64];
    static {
        int idx = 0;
        for (char c = 'A'; c <= 'Z'; c++) base64Alphabet[idx++] = c;
        for (char c = 'a'; c <= 'z'; c++) base64Alphabet[idx++] = c;
        for (char c = '0'; c <= '9'; c++) base64Alphabet[idx++] = c;
        base64Alphabet[idx++] = '+';
        base64Alphabet[idx] = '/';
    }
}
