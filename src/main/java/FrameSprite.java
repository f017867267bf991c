import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into frames of one size, left to right and then top to bottom.
 */
public class FrameSprite {

	int frameWidth;
	int frameHeight;
	private Image image;

	public FrameSprite(String path, int frameWidth, int frameHeight) throws IOException {
		image = Image.createImage(path);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	/**
	 * Draws frame b of row a (both from 1) with its top-left at x, y.
	 */
	public void drawFrame(Graphics g, int x, int y, int a, int b) {
		int cols = image.getWidth() / frameWidth;
		int index = (a - 1) * cols + (b - 1);
		int sx = index % cols * frameWidth;
		int sy = index / cols * frameHeight;
		g.drawRegion(image, sx, sy, frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
