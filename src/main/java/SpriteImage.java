/*
 * Wraps an image, or one cell of a shared image, together with its pixel size. split cuts a sheet
 * into cells that share the same image and differ only in their offsets. drawClipped shows one
 * cell by clipping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
  private Image image;
  private int offsetX;
  private int offsetY;

  /** Dimensions in pixels. */
  public short width;
  public short height;

  public SpriteImage(String resourcePath) {
    byte src[] = GameCanvas2.readResource(resourcePath);
    try {
      this.image = Image.createImage(src, 0,
          src.length);
      this.width = (short) this.image.getWidth();
      this.height = (short) this.image.getHeight();
    }
    catch (Exception ex) {
    }
  }

  public SpriteImage(SpriteImage parent, int col, int row, int w, int h) {
    this.width = (short) w;
    this.height = (short) h;
    // A cell shares parent.image, and its offsets are col * w and row * h within that image.
    this.image = parent.image;
    this.offsetX = col * w;
    this.offsetY = row * h;
  }

  public final SpriteImage[] split(int cols) {
    return split(this.width / cols, this.height);
  }

  public final SpriteImage[] split(int cellW, int cellH) {
    // Cells are laid out row by row, and leftover pixels past the last whole cell are dropped. A
    // 100x32 sheet with 32x32 cells gives three cells at x offsets 0, 32 and 64.
    int cols = this.width / cellW;
    int rows = this.height / cellH;
    SpriteImage out[] = new SpriteImage[rows * cols];
    int idx = 0;
    for (int r = 0; r < rows; ++r) {
      for (int c = 0; c < cols; ++c) {
        out[idx++] = new SpriteImage(this, c, r, cellW, cellH);
      }
    }
    return out;
  }

  public final void drawClipped(Graphics g, int x, int y) {
    // The clip stays set after the call. The full image is drawn shifted by the cell offset, so
    // only the cell falls inside the clip.
    g.setClip(x, y, this.width, this.height);
    g.drawImage(this.image, x - this.offsetX, y - this.offsetY, Graphics.TOP | Graphics.LEFT);
  }

  public final void draw(Graphics g, int x, int y) {
    // Ignores the offsets and size, drawing the whole image at x, y.
    g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
