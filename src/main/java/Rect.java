import javax.microedition.lcdui.Graphics;

/**
 * Stored as edges, not size: right and bottom are exclusive, so the width is right - left.
 */
public final class Rect {

	public Rect() {
	}

	public Rect(int i, int j, int k, int l) {
		set(i, j, k, l);
	}

	public final void set(int i, int j, int k, int l) {
		left = i;
		top = j;
		right = k;
		bottom = l;
	}

	/**
	 * Shrinks this rectangle to the overlap; with no overlap left exceeds right, and clipTo then
	 * passes a negative size.
	 */
	public final void intersect(int i, int j, int k, int l) {
		if (i > left)
			left = i;
		if (j > top)
			top = j;
		if (k < right)
			right = k;
		if (l < bottom)
			bottom = l;
	}

	public final void intersectWith(Rect rect) {
		intersect(rect.left, rect.top, rect.right, rect.bottom);
	}

	public final void clipTo(Graphics g) {
		g.setClip(left, top, right - left, bottom - top);
	}

	public int left;
	public int top;
	public int right;
	public int bottom;
}
