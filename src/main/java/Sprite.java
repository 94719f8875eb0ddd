import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite — an animation whose frames are built from pieces taken from a
 * {@link Preferences} bank.
 *
 * <p>Each frame record is a short array of length {@code N*3} where values
 * are grouped in triples {@code [x, y, bankAndFlags]} for each piece.  A
 * length-1 frame is treated as an "alias frame": the single value is an index
 * into the frames array.
 */
public final class Sprite {

	/** Frame data: {@code frames[frame][piece*3 + component]}.
	 *  Components are {@code [x, y, bankAndFlags]}. A length-1 frame
	 *  refers to an alias frame index instead. */
	public short[][] frames;

	/** Bounding-box extents. {@code minX/minY} are the top-left offsets and
	 *  {@code width/height} are the pixel dimensions. */
	public int minX;
	public int minY;
	public int width;
	public int height;

	/** Optional origin values read from the definition header. */
	public int originX;
	public int originY;
	public int originZ;

	/** Current frame index. */
	public int frameIndex;

	/** Ordinal of the {@link Preferences} bank inside
	 *  {@link Scene#imageSets} this sprite references. */
	public int bankIndex;

	/** Advance through the frames; when false the frame resets to 0. */
	public boolean looping = true;

	/** Ticks each frame is held. */
	private int frameDelay = 1;

	/** Current frame-delay countdown. */
	public int frameCounter;

	/** When false, {@link #draw} becomes a no-op. */
	private boolean enabled = true;

	// ------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------

	public Sprite() {
		frameIndex = 0;
		bankIndex = -1;
	}

	// ------------------------------------------------------------------
	// Frame data loading
	// ------------------------------------------------------------------

	/**
	 * Read a sprite definition from the DataInputStream.
	 *
	 * <pre>
	 *   byte frameCount            // high bit: origin follows, mask 0x7F
	 *   if (frameCount & 0x80)
	 *       byte originX, originY, originZ
	 *   for (each frame)
	 *     byte pieceCount          // high bit: alias frame, rest is target
	 *     for (each piece)
	 *       short x, y, bankAndFlags
	 * </pre>
	 *
	 * @param bankIndex ordinal of the {@link Preferences} bank this sprite uses
	 * @param in input stream
	 */
	public final void readFrames(int bankIndex, DataInputStream in)
			throws IOException {
		// Masking with 0xFF reads the count as unsigned, so the high flag bit lands in bit 7
		// instead of making the value negative.
		int frameCount = in.readByte() & 0xFF;
		this.bankIndex = bankIndex;
		if ((frameCount & 0x80) != 0) {
			// Origin bytes are read signed, so each lies in -128..127.
			originX = in.readByte();
			originY = in.readByte();
			originZ = in.readByte();
			// After clearing the flag bit at most 127 frames remain; a stored byte of 0x83 means
			// an origin header plus 3 frames.
			frameCount &= 0x7F;
		}
		frames = new short[frameCount][];

		// The extents start at the opposite limits so the first piece always replaces them; if
		// frame 0 is an alias or has no pieces they stay at these limits.
		minX = minY = Integer.MAX_VALUE;
		width = height = Integer.MIN_VALUE;

		for (int f = 0; f < frameCount; f++) {
			int pieceCount = in.readByte() & 0xFF;
			if ((pieceCount & 0x80) != 0) {
				// Alias frame: one-element data pointer to a target frame.
				frames[f] = new short[1];
				// Only the low seven bits are kept, so an alias target is 0..127 and is not
				// checked against frameCount while reading.
				frames[f][0] = (short)(pieceCount & 0x7F);
			} else {
				// Each piece takes three shorts, so a count of 4 gives an array of length 12.
				frames[f] = new short[pieceCount * 3];
				for (int p = 0; p < frames[f].length; p += 3) {
					short x = frames[f][p] = in.readShort();
					short y = frames[f][p + 1] = in.readShort();
					short bank = frames[f][p + 2] = in.readShort();
					// Bit 15 is a flag, so only the low 15 bits select the image in the bank.
					Preferences img = Scene.imageSets[bankIndex][bank & 0x7FFF];
					// Extents are taken from frame 0 only.
					if (f == 0) {
						if (x < minX) minX = x;
						if (y < minY) minY = y;
						if (x + img.width > width) width = x + img.width;
						if (y + img.height > height) height = y + img.height;
					}
				}
			}
		}

		// width/height end up as the extent sizes, not right/bottom coords.
		width -= minX;
		height -= minY;
	}

	// ------------------------------------------------------------------
	// Drawing
	// ------------------------------------------------------------------

	/**
	 * Draw the current frame with its pieces offset from {@code (x, y)},
	 * recompute the extents from the drawn frame and advance
	 * {@code frameIndex}.
	 */
	public final void draw(Graphics g, int x, int y) {
		if (!enabled) {
			return;
		}

		// Working on a copy lets the frame be clamped and advanced before frameIndex is written
		// back once at the end.
		int cur = frameIndex;
		int sx = -1, sy = -1, bank = -1;

		if (enabled) {
			if (cur < 0) {
				cur = 0;
			}

			short[] data = frames[cur];
			int pieceCount = data.length;

			// Alias-frame indirection: a 1-element frame draws another frame
			// of the same sprite; the current index stays unchanged.
			if (pieceCount == 1) {
				// Only one level of indirection is followed; an alias pointing to another alias is
				// drawn as a one-element frame and reads past its end.
				data = frames[data[0]];
				pieceCount = data.length;
			}

			bank = -1;
			// The extents are rebuilt on every draw, so after a draw they describe the frame just
			// drawn rather than frame 0.
			minX = minY = Integer.MAX_VALUE;
			width = height = Integer.MIN_VALUE;

			for (int p = 0; p < pieceCount; p += 3) {
				if (p == -1) {
					continue;
				}
				sx = data[p];
				sy = data[p + 1];
				bank = data[p + 2];

				Preferences img = Scene.imageSets[bankIndex][bank & 0x7FFF];
				// The top bit of the third component is shifted down to 0 or 1 and passed as the
				// draw flag.
				img.draw(g, x + sx, y + sy, (bank & 0x8000) >> 15);

				// Accumulate extents of the drawn frame.
				if (sx < minX) minX = sx;
				if (sy < minY) minY = sy;
				if (sx + img.width > width) width = sx + img.width;
				if (sy + img.height > height) height = sy + img.height;
			}

			width -= minX;
			height -= minY;

			cur = advanceFrame(cur);
		}
		frameIndex = cur;
	}

	/** Advance after {@code frameDelay} ticks; when looping, wrap to
	 *  frame 0 at the end, otherwise reset to frame 0. */
	public final int advanceFrame(int cur) {
		// With frameDelay 1, every call steps the frame.
		if (++frameCounter >= frameDelay) {
			frameCounter = 0;
			if (looping) {
				cur++;
			}
			// When not looping the index is never incremented and is forced to 0, so the animation
			// holds frame 0.
			if (cur >= frames.length || !looping) {
				cur = 0;
			}
		}
		return cur;
	}

	/** Set animation position (frame + intra-frame counter). */
	public final void setFrame(int frame, int counter) {
		frameIndex = frame;
		frameCounter = counter;
	}

	/** Returns true if the sprite is not on frame 0. */
	public final boolean hasFrame() {
		// Only the frame index counts here; frameCounter is ignored.
		return frameIndex != 0;
	}

	/** Returns true if the animation is exactly at (frame, counter 0). */
	public final boolean isAtFrame(int frame) {
		// A counter of 0 means the frame has just been entered or has just finished its delay.
		return frameIndex == frame && frameCounter == 0;
	}
}
