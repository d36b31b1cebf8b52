import javax.microedition.lcdui.Graphics;

/**
 * Edges are held in screen coordinates, with y growing downward.
 */
public final class Rect {

  // Screen coordinates
  // ( - , | )
  // +------------------------>
  // |
  // |
  // | <------------------->
  // | ( - , - ) ( | , - )
  // | A
  // | |
  // | v
  // | <------------------->
  // | ( - , | ) ( | , | )
  // v
  public int top;

  public int bottom;

  public int left;

  public int right;

  public Rect(final int l, final int t, final int r, final int b) {
    left = l;
    right = r;
    top = t;
    bottom = b;
  }

  public void draw(final Graphics g, final int color) {
    g.setColor(color);
    g.drawRect(left, top, width(), height());
  }

  /**
   * Width and height come from Game.absDiff between the opposite edges, not from a signed
   * difference.
   */
  public int width() {
    return Game.absDiff(right, left);
  }

  public int height() {
    return Game.absDiff(bottom, top);
  }

  /**
   * Moves all four edges by the same amount, so the width and height do not change.
   */
  public void move(final int dx, final int dy) {
    left += dx;
    top += dy;
    right += dx;
    bottom += dy;

  }
}
