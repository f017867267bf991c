import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animations cut from one image. The .dat file holds a byte animation count, then for each
 * animation a byte frame count and for each frame six shorts: the region x, y, width and height in
 * the image, and the offset of its top-left corner from the anchor point it is drawn at.
 */
public class SpriteSheet {

	private Image image;
	private short[][][] frames;
	private int animation;
	private int frame;

	public SpriteSheet(String dat, String png) throws IOException {
		image = Image.createImage(png);
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dat));
		frames = new short[in.readByte()][][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new short[in.readByte()][6];
			for (int j = 0; j < frames[i].length; j++) {
				for (int k = 0; k < 6; k++) {
					frames[i][j][k] = in.readShort();
				}
			}
		}
		in.close();
	}

	/**
	 * Selects an animation; the one already running goes on where it is.
	 */
	public void setAnimation(int index) {
		if (index != animation) {
			animation = index;
			frame = 0;
		}
	}

	/**
	 * Draws the current frame at the anchor point and moves on to the next, looping.
	 */
	public void draw(Graphics g, int x, int y) {
		if (frame >= frames[animation].length) {
			frame = 0;
		}
		drawIndexed(g, x, y, frame);
		frame++;
	}

	/**
	 * Draws one frame of the current animation at the anchor point.
	 */
	public void drawIndexed(Graphics g, int x, int y, int index) {
		short[] f = frames[animation][index];
		g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}
}
