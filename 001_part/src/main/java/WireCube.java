/*
 * Holds a wire-frame cube as eight integer corners in 3D and draws its twelve edges through
 * Projection. setVertices must run first to place the corners and set a shift. rotateCube then
 * turns the corners in place about the origin of their own coordinates, and each call starts from
 * the corners the last one left. drawCube adds the shift to each corner only when projecting, so
 * the shift moves the drawn cube without changing the centre of rotation.
 */
import javax.microedition.lcdui.Graphics;

public final class WireCube {
  /**
   * Corners 1 to 4 lie in one face and 5 to 8 repeat them 256 further along z in the same order,
   * which drawCube relies on to join corner n to corner n+4. Until setVertices runs, every corner
   * is zero.
   */
  private int x1;

  private int y1;

  private int z1;

  private int x2;

  private int y2;

  private int z2;

  private int x3;

  private int y3;

  private int z3;

  private int x4;

  private int y4;

  private int z4;

  private int x5;

  private int y5;

  private int z5;

  private int x6;

  private int y6;

  private int z6;

  private int x7;

  private int y7;

  private int z7;

  private int x8;

  private int y8;

  private int z8;

  /**
   * Offset added to every corner in drawCube but ignored by rotateCube.
   */
  private int shiftX;

  private int shiftY;

  private int shiftZ;

  private int x;

  private int y;

  private int z;

  public WireCube() {
  }

  /**
   * Rebuilds all corners from scratch, so it also undoes every earlier rotateCube. With X, Y, Z
   * all 0, corner 7 lands at 256, 256, 256.
   */
  public void setVertices(final int x, final int y, final int z, final int X,
    final int Y, final int Z) {
    shiftX = x;
    shiftY = y;
    shiftZ = z;
    this.x = X;
    this.y = Y;
    this.z = Z;

    // Corners of a cube with edge 256 starting at (X, Y, Z)
    x1 = X;
    y1 = Y;
    z1 = Z;

    x2 = 256 + X;
    y2 = Y;
    z2 = Z;

    x3 = X + 256;
    y3 = Y + 256;
    z3 = Z;

    x4 = X;
    y4 = Y + 256;
    z4 = Z;

    x5 = X;
    y5 = Y;
    z5 = Z + 256;

    x6 = X + 256;
    y6 = Y;
    z6 = Z + 256;

    x7 = X + 256;
    y7 = Y + 256;
    z7 = Z + 256;

    x8 = X;
    y8 = Y + 256;
    z8 = Z + 256;
  }

  /**
   * Projection puts a point at z of -256 on the screen rect and one at 1536 on the small focus
   * rect, with x and y from 0 to 1280 spanning the rect. For example, a corner at 0, 0, -256 with
   * zero shift gives recede 0, so sx is the screen left of 0 and sy is the screen top of 3.
   */
  public void drawCube(final Graphics g, final int color) {
    g.setColor(color);

    // Project every corner onto the screen
    final int sx1 = Projection.perspectiveX(x1 + shiftX, y1 + shiftY,
      z1 + shiftZ);
    final int sy1 = Projection.perspectiveY(x1 + shiftX, y1 + shiftY,
      z1 + shiftZ);
    final int sx2 = Projection.perspectiveX(x2 + shiftX, y2 + shiftY,
      z2 + shiftZ);
    final int sy2 = Projection.perspectiveY(x2 + shiftX, y2 + shiftY,
      z2 + shiftZ);
    final int sx3 = Projection.perspectiveX(x3 + shiftX, y3 + shiftY,
      z3 + shiftZ);
    final int sy3 = Projection.perspectiveY(x3 + shiftX, y3 + shiftY,
      z3 + shiftZ);
    final int sx4 = Projection.perspectiveX(x4 + shiftX, y4 + shiftY,
      z4 + shiftZ);
    final int sy4 = Projection.perspectiveY(x4 + shiftX, y4 + shiftY,
      z4 + shiftZ);
    final int sx5 = Projection.perspectiveX(x5 + shiftX, y5 + shiftY,
      z5 + shiftZ);
    final int sy5 = Projection.perspectiveY(x5 + shiftX, y5 + shiftY,
      z5 + shiftZ);
    final int sx6 = Projection.perspectiveX(x6 + shiftX, y6 + shiftY,
      z6 + shiftZ);
    final int sy6 = Projection.perspectiveY(x6 + shiftX, y6 + shiftY,
      z6 + shiftZ);
    final int sx7 = Projection.perspectiveX(x7 + shiftX, y7 + shiftY,
      z7 + shiftZ);
    final int sy7 = Projection.perspectiveY(x7 + shiftX, y7 + shiftY,
      z7 + shiftZ);
    final int sx8 = Projection.perspectiveX(x8 + shiftX, y8 + shiftY,
      z8 + shiftZ);
    final int sy8 = Projection.perspectiveY(x8 + shiftX, y8 + shiftY,
      z8 + shiftZ);

    // Front face
    g.drawLine(sx1, sy1, sx2, sy2);
    g.drawLine(sx2, sy2, sx3, sy3);
    g.drawLine(sx3, sy3, sx4, sy4);
    g.drawLine(sx4, sy4, sx1, sy1);

    // Back face
    g.drawLine(sx5, sy5, sx6, sy6);
    g.drawLine(sx6, sy6, sx7, sy7);
    g.drawLine(sx7, sy7, sx8, sy8);
    g.drawLine(sx8, sy8, sx5, sy5);

    // Edges joining both faces
    g.drawLine(sx1, sy1, sx5, sy5);
    g.drawLine(sx2, sy2, sx6, sy6);
    g.drawLine(sx3, sy3, sx7, sy7);
    g.drawLine(sx4, sy4, sx8, sy8);
  }

  /***************************************************************************
   * Rotation: 1 = about Y: 2 = about Z: else about X
   **************************************************************************/
  public void rotateCube(final int r, final int ang) {
    // All 24 new values are computed before any field changes, because each rotated coordinate
    // reads the old x, y and z of its corner. Writing x1 first would feed the new x into the y1
    // and z1 results. Each result is shifted right by 8.
    final int nx1 = Projection.rotatedX(x1, y1, z1, r, ang);
    final int ny1 = Projection.rotatedY(x1, y1, z1, r, ang);
    final int nz1 = Projection.rotatedZ(x1, y1, z1, r, ang);

    final int nx2 = Projection.rotatedX(x2, y2, z2, r, ang);
    final int ny2 = Projection.rotatedY(x2, y2, z2, r, ang);
    final int nz2 = Projection.rotatedZ(x2, y2, z2, r, ang);

    final int nx3 = Projection.rotatedX(x3, y3, z3, r, ang);
    final int ny3 = Projection.rotatedY(x3, y3, z3, r, ang);
    final int nz3 = Projection.rotatedZ(x3, y3, z3, r, ang);

    final int nx4 = Projection.rotatedX(x4, y4, z4, r, ang);
    final int ny4 = Projection.rotatedY(x4, y4, z4, r, ang);
    final int nz4 = Projection.rotatedZ(x4, y4, z4, r, ang);

    final int nx5 = Projection.rotatedX(x5, y5, z5, r, ang);
    final int ny5 = Projection.rotatedY(x5, y5, z5, r, ang);
    final int nz5 = Projection.rotatedZ(x5, y5, z5, r, ang);

    final int nx6 = Projection.rotatedX(x6, y6, z6, r, ang);
    final int ny6 = Projection.rotatedY(x6, y6, z6, r, ang);
    final int nz6 = Projection.rotatedZ(x6, y6, z6, r, ang);

    final int nx7 = Projection.rotatedX(x7, y7, z7, r, ang);
    final int ny7 = Projection.rotatedY(x7, y7, z7, r, ang);
    final int nz7 = Projection.rotatedZ(x7, y7, z7, r, ang);

    final int nx8 = Projection.rotatedX(x8, y8, z8, r, ang);
    final int ny8 = Projection.rotatedY(x8, y8, z8, r, ang);
    final int nz8 = Projection.rotatedZ(x8, y8, z8, r, ang);

    x1 = nx1;
    y1 = ny1;
    z1 = nz1;

    x2 = nx2;
    y2 = ny2;
    z2 = nz2;

    x3 = nx3;
    y3 = ny3;
    z3 = nz3;

    x4 = nx4;
    y4 = ny4;
    z4 = nz4;

    x5 = nx5;
    y5 = ny5;
    z5 = nz5;

    x6 = nx6;
    y6 = ny6;
    z6 = nz6;

    x7 = nx7;
    y7 = ny7;
    z7 = nz7;

    x8 = nx8;
    y8 = ny8;
    z8 = nz8;
  }
}
