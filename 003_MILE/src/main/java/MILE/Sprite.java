/*
 * Pairs an image with its width and height in pixels.
 */
package MILE;

import javax.microedition.lcdui.Image;

public final class Sprite {
    Image image;
    int width;
    int height;
}
