import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image strip of equal frames side by side. Draws frame "frame", or while that is -1 the frame of
 * the moment.
 */
public class ImageStrip
{
	private String name;
	private Image image;
	private int frames;
	public int frame = -1;

	public ImageStrip(String name, int frames)
	{
		this.name = name;
		this.frames = frames;
		image = Util.image(name);
	}

	public final int width()
	{
		return image == null ? 0 : image.getWidth() / frames;
	}

	public final int height()
	{
		return image == null ? 0 : image.getHeight();
	}

	public final void draw(Graphics g, int x, int y, int anchor)
	{
		if (image == null) return;
		int k = frame >= 0 ? frame : (MainCanvas.time / 300) % frames;
		g.drawRegion(image, k * width(), 0, width(), height(), Sprite.TRANS_NONE, x, y, anchor);
	}

	/**
	 * The markup that names this frame.
	 */
	public final String toString()
	{
		return "`i" + name + "." + frames + "/" + frame + "`";
	}
}
