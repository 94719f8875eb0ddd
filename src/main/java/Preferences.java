import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image region of a bank's atlas; a bank itself is a Preferences whose image is the atlas
 * (Scene.imageBanks) and whose regions share that image once Scene.loadSprites has run.
 */
public final class Preferences {
	/** The atlas this region is cut from; null until the bank is loaded. */
	public Image image;
	/** Top-left corner of the region in the atlas. */
	private int x;
	private int y;
	public int width;
	public int height;

	/** A bank: its atlas and size come from Scene.loadSprites. */
	public Preferences() {
	}

	/** A region of the given bank's atlas. */
	public Preferences(int x, int y, int width, int height, Preferences bank) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.image = bank.image;
	}

	/** Draws the region with its top-left corner at (dx, dy); flag 1 mirrors it. */
	public final void draw(Graphics g, int dx, int dy, int flag) {
		if (image == null) {
			return;
		}
		g.drawRegion(image, x, y, width, height,
				flag == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
