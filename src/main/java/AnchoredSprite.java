/*
 * Draws an image at an anchor point and remembers the screen rectangle it covered. The width and
 * height are read once from the image in the constructor. draw stores the position and anchor,
 * draws, and then computes left, top, right and bottom for nine combinations: top, bottom or
 * vcenter with left, hcenter or right. Any other anchor still draws but leaves the bounds from the
 * previous call unchanged.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnchoredSprite {
	
	
	Image image=null;
	/**
	 * These four fields hold the bounds of the most recent draw. right and bottom are one past the
	 * image edge (for example x + width).
	 */
	int left;
	int right;
	int top;
	int bottom;
	int	x;
	int	y;
	int	width;
	int height;
	int anchor;
	
	
/**
 * The image must be non-null, because its size is read here and cached for every later bounds
 * calculation.
 */
public AnchoredSprite(Image image) {
	this.image=image;		
	this.width = image.getWidth();
	this.height = image.getHeight(); 
}

int getWidth(){return this.width;}; 
int getHeight(){return this.height;}; 



	public void draw(Graphics g,int x,int y,int anchor){
		this.x=x;
		this.y=y;
		this.anchor=anchor;
		g.drawImage(image,x,y,anchor);
		switch (anchor) {

		case Graphics.TOP | Graphics.LEFT:
			left = x;
			top = y;
			right = x + width;
			bottom = y + height;
			return;

		case Graphics.TOP | Graphics.HCENTER:
			// Half the width is rounded down, and right is computed from left so that right - left
			// always equals width. For width 31 and x 100, left is 85 and right is 116, so the odd
			// pixel falls to the right of center.
			left = x - (width >> 1);
			top = y;
			right = left + width;
			bottom = y + height;
			return;

		case Graphics.TOP | Graphics.RIGHT:
			left = x - width;
			top = y;
			right = x;
			bottom = y + height;
			return;

		case Graphics.BOTTOM | Graphics.HCENTER:
			left = x - (width >> 1);
			top = y - height;
			right = left + width;
			bottom = y;
			return;

		case Graphics.BOTTOM | Graphics.LEFT:
			left = x;
			top = y - height;
			right = x + width;
			bottom = y;
			return;

		case Graphics.BOTTOM | Graphics.RIGHT:
			left = x - width;
			top = y - height;
			right = x;
			bottom = y;
			return;

		case Graphics.VCENTER | Graphics.LEFT:
			left = x;
			top = y - (height >> 1);
			right = x + width;
			bottom = top + height;
			return;

		case Graphics.VCENTER | Graphics.RIGHT:
			left = x - width;
			top = y - (height >> 1);
			right = x;
			bottom = top + height;
			return;

		case Graphics.VCENTER | Graphics.HCENTER:
			left = x - (width >> 1);
			top = y - (height >> 1);
			right = left + width;
			bottom = top + height;
			return;
		}
	}
}
