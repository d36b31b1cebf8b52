/*
 * Pairs an MMAPI player with its resource path so it can be reloaded.
 */
package MILE;

import javax.microedition.media.Player;

public final class SoundClip {
    Player player;
    String resourcePath;
}
