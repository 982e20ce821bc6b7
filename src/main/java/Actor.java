/*
 * Keeps a sprite position in fixed point with 10 fractional bits, and draws the current frame so
 * that this position marks the bottom centre of the sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {

  public int posX;
  public int posY;
  public int velocityX;
  public int velocity;
  public int frame;
  public int state;
  public SpriteImage frames[];
  public int halfWidth;
  public int height;

  public Actor(SpriteImage frameSet[]) {
    this.frames = frameSet;
    this.reset();
  }

  public final void reset() {
    // Skipped while frames is null, as for a Hero before begin supplies its frames.
    if (this.frames != null) {
      this.halfWidth = frames[0].width >> 1;
      this.height = frames[0].height;
    }
    this.velocity = 0;
    this.velocityX = 0;

  }

  public final void draw(Graphics g) {
    this.frames[this.frame].drawClipped(g, (this.posX >> 10) - this.halfWidth,
                                        (this.posY >> 10) -
                                        this.height);
  }

  public final int getLeft() {
    return (this.posX >> 10) - this.halfWidth;
  }

  public final int getCenterX() {
    // Left edge plus half the first frame's width. For example, posX 51200 with halfWidth 8 and
    // width 16 gives 50 - 8 + 8 = 50.
    return (this.posX >> 10) - this.halfWidth + (this.frames[0].width >> 1);
  }

  public final int getRight() {
    return (this.posX >> 10) - this.halfWidth + this.frames[0].width;
  }

}
