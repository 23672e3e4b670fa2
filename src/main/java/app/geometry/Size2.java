/*
 * Holds a fixed pair of int width and height values; toString gives text such as "w:3, h:4".
 */
package app.geometry;

/**
 * 크기(가로, 세로)
 */
public class Size2 {
	private int width;
	private int height;

	public Size2(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public final int getHeight() {
		return height;
	}
	public final int getWidth() {
		return width;
	}
	
	@Override
	public String toString() {
		return "w:" + width + ", h:" + height;
	}

}
