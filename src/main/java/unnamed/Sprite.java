package unnamed;

import javax.microedition.lcdui.Image;

final class Sprite
{
    Image image;
    byte[] rawData;
    int[] offsetsA;
    int[] offsetsB;
    short[] indices;	
    int count;
}
