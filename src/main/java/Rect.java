/*
 * Mutable integer rectangle whose right and bottom are exclusive edges, so clipTo passes right -
 * left and bottom - top as the clip size.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public final void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Shrinks this rectangle to its overlap with the given edges: 0,0,100,100 against 50,20,200,80
	 * becomes 50,20,100,80. Inputs that do not overlap leave right below left.
	 */
	public final void intersect(int left, int top, int right, int bottom) {
		if (left > this.left)
			this.left = left;
		if (top > this.top)
			this.top = top;
		if (right < this.right)
			this.right = right;
		if (bottom < this.bottom)
			this.bottom = bottom;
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
