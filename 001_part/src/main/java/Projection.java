/**
 * Simple fixed-point perspective: the visible area narrows from screenRect toward focusRect as
 * depth goes up, and the 1280-wide world range is spread over that area.
 */
public abstract class Projection {
  private static Rect screenRect; // (left,top,right,bottom)

  private static Rect focusRect;

  /**
   * recede = z + 256, so z = -256 sits on the screen edges and z = 1536 reaches focusRect. For
   * example, z = 640 gives recede 896, which is halfway in.
   */
  public static final int perspectiveX(final int x, final int y, final int z) {
    final int recede = z + 256;
    final int screenLeft = screenRect.left + recede
      * (focusRect.left - screenRect.left) / 1792;
    final int screenRight = screenRect.right + recede
      * (focusRect.right - screenRect.right) / 1792;
    // Because of integer division, x runs from 0 to 1280 across the area at that depth.
    return screenLeft + x * (screenRight - screenLeft) / 1280;
  }

  public static final int perspectiveY(final int x, final int y, final int z) {
    final int recede = z + 256;
    final int screenTop = screenRect.top + recede
      * (focusRect.top - screenRect.top) / 1792;
    final int screenBottom = screenRect.bottom + recede
      * (focusRect.bottom - screenRect.bottom) / 1792;
    return screenTop + y * (screenBottom - screenTop) / 1280;
  }

  public static final Rect getScreenRect() {
    return screenRect;
  }

  public static final Rect getFocusRect() {
    return focusRect;
  }

  /**
   * When r is 1 or 2 these give the new x, y and z of a standard rotation; sin and cos come scaled
   * by 256, so >> 8 takes the scale back out.
   */
  public static final int rotatedX(final int x, final int y, final int z,
    final int r, final int ang) {
    switch (r) {
    case (1): // Rotate about Y
      return (x * Game.cosValue(ang) + z * Game.sinValue(ang)) >> 8;
    case (2): // Rotate about Z axis
      return (x * Game.cosValue(ang) - y * Game.sinValue(ang)) >> 8;
    }
    return x; // Rotate about X axis
  }

  public static final int rotatedY(final int x, final int y, final int z,
    final int r, final int ang) {
    switch (r) {
    case (1): // Rotate about Y
      return y;
    case (2): // Rotate about Z axis
      return (y * Game.cosValue(ang) + x * Game.sinValue(ang)) >> 8;
    }
    return (y * Game.cosValue(ang) - z * Game.sinValue(ang)) >> 8; // Rotate about X axis
  }

  public static final int rotatedZ(final int x, final int y, final int z,
    final int r, final int ang) {
    switch (r) {
    case (1): // Rotate about Y axis
      return (z * Game.cosValue(ang) - x * Game.sinValue(ang)) >> 8;
    case (2): // Rotate about Z axis
      return z;
    }
    return (z * Game.cosValue(ang) + y * Game.sinValue(ang)) >> 8; // Rotate about X axis
  }

  // static:
  // -> Initialised in the order in which they are given and becomes fixed
  static {
    screenRect = new Rect(0, 3, 175, 178);

    // A 64 by 64 square around the middle of the screen; for example, half the width is 87, so it
    // spans 55 to 119.
    focusRect = new Rect(screenRect.left + (screenRect.width() >> 1) - 32, screenRect.top
      + (screenRect.height() >> 1) - 32, screenRect.left
      + (screenRect.width() >> 1) + 32, screenRect.top
      + (screenRect.height() >> 1) + 32);
  }
}
