import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu's cursor over a grid of rows by cols items, or a text dialog over wrapped lines.
 * GameCanvas paints the picture menus itself; a text dialog draws its lines here.
 */
public final class Menu {
	public static GameCanvas canvas;
	public int cursor;
	public int itemCount;
	/** While set, a select key reaches canvas.onMenuSelect from here; else the canvas handles it. */
	public boolean locked = true;
	/** Lets a grid of more than one column wrap round its ends. */
	public boolean wrapAround;
	/** Lets a text dialog's lines move, by key and by update. */
	public boolean scrollable;
	private final String[] lines;
	private final int rows;
	private final int cols;
	private final int lineGap;
	private final int width;
	private int firstLine;
	private int ticks;

	public Menu(final Image[] items, final int columnGap, final int rowGap,
			final int rows, final int cols) {
		this(items, null, columnGap, rowGap, rows, cols, GameCanvas.screenWidth);
	}

	/**
	 * columnGap and rowGap are the spaces between items; in a text dialog the rowGap is added to
	 * the font height between lines, and its one column takes the whole width.
	 */
	public Menu(final Image[] items, final String[] lines, final int columnGap,
			final int rowGap, final int rows, final int cols, final int width) {
		this.lines = lines;
		this.rows = rows;
		this.cols = cols;
		this.lineGap = rowGap;
		this.width = width;
		this.itemCount = items != null ? items.length : lines.length;
	}

	public int getCursor() {
		return cursor;
	}

	public void reset() {
		cursor = 0;
	}

	public void handleKey(final int n) {
		int step = 0;
		if (n == 1 || n == Canvas.KEY_NUM2) {
			step = -cols;
		} else if (n == 6 || n == Canvas.KEY_NUM8) {
			step = cols;
		} else if ((n == 2 || n == Canvas.KEY_NUM4) && cols > 1) {
			step = -1;
		} else if ((n == 5 || n == Canvas.KEY_NUM6) && cols > 1) {
			step = 1;
		} else if (GameCanvas.isSelectKey(n) && locked) {
			canvas.onMenuSelect(this, cursor);
			return;
		}
		if (lines != null) {
			if (scrollable && step != 0) {
				firstLine = Math.max(0, Math.min(lastFirstLine(), firstLine + step));
			}
			return;
		}
		final int next = cursor + step;
		if (next >= 0 && next < itemCount) {
			cursor = next;
		} else if (cols == 1 || wrapAround) {
			cursor = (next + itemCount) % itemCount;
		}
	}

	/** Called each frame: a scrollable text moves on one line every 20 frames, then restarts. */
	public void update() {
		if (!scrollable || ++ticks < 20) {
			return;
		}
		ticks = 0;
		firstLine = firstLine < lastFirstLine() ? firstLine + 1 : 0;
	}

	public void draw(final Graphics graphics) {
		final int lineHeight = GameCanvas.font.getHeight() + lineGap;
		graphics.setColor(0xFFFFFF);
		for (int i = 0; i < rows && firstLine + i < lines.length; ++i) {
			final String line = lines[firstLine + i];
			graphics.drawString(line, (width - GameCanvas.font.stringWidth(line)) / 2,
					lineGap + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int lastFirstLine() {
		return Math.max(0, lines.length - rows);
	}
}
