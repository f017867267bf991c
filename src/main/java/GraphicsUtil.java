import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Alpha polygons and mirrored or rotated images on plain MIDP 2.0 Graphics.
 */
public class GraphicsUtil {

	// Filled polygons by shape and colour: windows and marks are drawn on every frame.
	private static Hashtable polygons = new Hashtable();

	/**
	 * Fills the polygon with the ARGB colour, blended over what is drawn.
	 */
	public static void fillAlphaPolygon(Graphics g, int[] xs, int[] ys, int argb) {
		int minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
		for (int i = 1; i < xs.length; i++) {
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		int w = maxX - minX;
		int h = maxY - minY;
		if (w <= 0 || h <= 0) {
			return;
		}
		StringBuffer key = new StringBuffer().append(argb);
		for (int i = 0; i < xs.length; i++) {
			key.append(',').append(xs[i] - minX).append(',').append(ys[i] - minY);
		}
		Image image = (Image)polygons.get(key.toString());
		if (image == null) {
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (inside(xs, ys, minX + x, minY + y)) {
						pixels[y * w + x] = argb;
					}
				}
			}
			image = Image.createRGBImage(pixels, w, h, true);
			polygons.put(key.toString(), image);
		}
		g.drawImage(image, minX, minY, Graphics.TOP | Graphics.LEFT);
	}

	// Even-odd test at the pixel's centre.
	private static boolean inside(int[] xs, int[] ys, int px, int py) {
		boolean in = false;
		int n = xs.length;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			if ((ys[i] * 2 > py * 2 + 1) != (ys[j] * 2 > py * 2 + 1)) {
				int cross = xs[j] * 2 + (xs[i] - xs[j]) * (py * 2 + 1 - ys[j] * 2) / (ys[i] - ys[j]);
				if (px * 2 + 1 < cross) {
					in = !in;
				}
			}
		}
		return in;
	}

	/**
	 * Draws the image with its top-left at x, y, turned by a manipulation code: 8192 flips it
	 * horizontally, 16384 vertically and 180 rotates it by half a turn.
	 */
	public static void drawTransformed(Graphics g, Image image, int x, int y, int manipulation) {
		int transform;
		switch (manipulation) {
			case 8192:
				transform = Sprite.TRANS_MIRROR;
				break;
			case 16384:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 180:
				transform = Sprite.TRANS_ROT180;
				break;
			default:
				transform = Sprite.TRANS_NONE;
				break;
		}
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
