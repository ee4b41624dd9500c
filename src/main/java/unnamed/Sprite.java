/*
 * Groups an image with width, range, offset and index tables and a height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class Sprite
{
    Image image;
    byte[] widths;
    int[] ranges;
    int[] offsets;
    short[] indices;	
    int height;
}
