/*
 * Draws one contact as a list row. A status icon sits on the left, with an optional overlay icon
 * on top of it. An extra icon and the avatar are packed from the right edge. The nickname is
 * clipped to the width left between them, followed by a parenthesized description that scrolls
 * sideways when it does not fit. Padding, ellipsis width and line height are static, so every
 * bubble shares them. setModel resets the scroll state through frameIndex and flag 4194304, which
 * paintExtra then reads and updates on each paint.
 */
package renralia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Contact;
import unnamed.Display;
import unnamed.Client;
import unnamed.UiItem;

final public class ChatBubble extends UiItem {
  Contact model=null;

  /**
   * Static and reassigned from ContactsScreen.padding on every construction, so all bubbles use
   * the value read by the latest one.
   */
  private static int gap=0; // padding
  /**
   * Measured only once, on the first construction: zero means not yet measured. It is the width of
   * three 'X' characters in font 0.
   */
  private static int ellipsisWidth=0;
  private static int lineHeight=0;

  private ChatBubble(int type,int width,int flags){
    super(-1,width,flags);
    gap=ContactsScreen.padding;
    if (ellipsisWidth==0)
     ellipsisWidth=Display.charWidth('X',0)*3;
    if (lineHeight==0)
      lineHeight=Display.getFontHeight(0);
    setAnimation(Display.textAnimation);
  }
  public static final ChatBubble create(Contact model){
    ChatBubble result;
    (result=new ChatBubble(-1,ContactsScreen.itemHeight,1076363392)).setModel(model);
    return result;
  }

  public final void setModel(Contact model){
   // Only a different model restarts the description scroll: frameIndex goes back to 0 and flag
   // 4194304 is set for the short-overflow branch of paintExtra.
   if (model!=this.model) {
     addFlags(4194304L);
     frameIndex=0;
    }
    this.model=model;
  }
  protected final boolean paintExtra(Graphics g,int x,int y){
    if (model==null || g==null) return true;
    // While messages are unread, font flips between 0 and 1 each time blinkThrottle is ready, and
    // font 1 swaps the status icon for iconImages[8]. This makes the row blink. With no unread
    // messages, font stays 0.
    if (model.messages !=null &&model.messages.unread){
      addFlags(1048576L);
      if (ContactsScreen.blinkThrottle.isReady())
       font=(byte)((font+1)&0x01);
    }
    else{
     removeFlags(1048576L);
     font=0;
    }
    // The blink state above is updated on every paint, but the row itself is drawn only when flag
    // 16777216 is set.
    if (!hasFlag(16777216L)) return true;
    int textX=x+gap;  // startowa pozycja x-owa tekstu
    int halfHeight = height>>1;  // polowa wysokosci
    // Right-hand limit for text. It starts at the right edge minus the padding and moves left by
    // the width of each icon drawn on the right.
    int avatarX=baseWidth-gap;
    int centerPointY =y+halfHeight;
    // Top of a text line centred vertically, e.g. y 100, height 40, lineHeight 16 gives centre 120
    // and text top 112.
    int floorHeight=centerPointY - (lineHeight>>1);
    Image icon;
    // A uin below -1 picks one of two fixed icons by flag 4; any other uin uses the icon for its
    // status.
    if (model.uin<-1){
      if (model.hasFlag(4))
        icon=StartupThread.iconImages[9];
      else
        icon=StartupThread.iconImages[12];
    }
    else icon=StartupThread.getStatusIcon(model.status);
    if (font==1)
      icon=StartupThread.iconImages[8];
    int centerX=0;
    int additionalH=0;
    if (icon!=null){
      centerX=icon.getWidth();
      // Anchor 20 is TOP|LEFT, so the icon's top is raised by half its height to centre it on the
      // row.
      g.drawImage(icon,textX,centerPointY-(icon.getHeight()>>1),20);
    }
    // Drawn over the status icon, shifted left by an eighth of its width and up to a third of its
    // height above centre.
    if (model.hasFlag(32) && model.uin>0 && (icon=StartupThread.iconImages[11])!=null)
      g.drawImage(icon,textX-(icon.getWidth()>>3),centerPointY - icon.getHeight()/3,20);
    // centerX holds the status icon width, or 0 without one, so the text starts after the icon
    // plus one more padding.
    textX+=centerX+gap;                      // przesuniecie na poczatek tekstu
    if (model.hasFlag(2) && model.uin>0) {
      icon=StartupThread.iconImages[10];
      avatarX-=icon.getWidth();
      g.drawImage(icon,avatarX,centerPointY-(icon.getHeight()>>1),20);
    }
    if (Client.avatarsEnabled && model.avatar!=null){
      avatarX-=model.avatar.getWidth();
      g.drawImage(model.avatar,avatarX,centerPointY-(model.avatar.getHeight()>>1),20);
    }
    // textX advances by the value drawClippedString returns plus padding, and the nickname is
    // limited to the space left before avatarX.
    textX+=Display.drawClippedString(g,model.nickname,0,textX, floorHeight,avatarX-textX)+gap;
    // opis w nawiasach, przewijany gdy sie nie miesci
    if (Client.getStateValue()!=0 && Client.showDescriptions && model.description!=null && model.description.length()>0){
      // Width of the two parentheses. textWidth includes it, so the comparisons below count the
      // brackets as part of the description.
      int maxWidth=Display.stringWidth("()",0);
      int availableWidth=avatarX-textX;
      int textWidth=Display.stringWidth(model.description,0)+maxWidth;
      // The description is skipped when at most three 'X' widths are free and the text with
      // brackets is at least that wide.
      if (availableWidth> ellipsisWidth || textWidth<ellipsisWidth) {
          int aliasX=textX+Display.drawString(g,"(",0,textX,floorHeight);
          int closeX;
          // When the text overflows, ')' sits at the end of the free space. Otherwise it sits
          // right after the text, e.g. 100 free, 8 for brackets and text 150 put ')' at aliasX+92.
          if (textWidth > availableWidth)
            closeX=aliasX+(availableWidth-maxWidth);
          else
            closeX=aliasX+(textWidth-maxWidth);
          Display.drawString(g,")",0,closeX,floorHeight);
          // The clip limits the description to the space between the brackets; it is not restored
          // afterwards.
          g.setClip(aliasX,y,availableWidth-maxWidth,baseHeight);
          // jak przekraczamy dozwolona dlugosc tekstu
          if (textWidth>availableWidth){
            int offset;
            // An overflow of more than half the free width scrolls 4 pixels per frame. Once the
            // offset passes textWidth, frameIndex becomes -(availableWidth/4), so the next pass
            // restarts from the right edge, e.g. 80 free gives frameIndex -20 and offset -80.
            if (textWidth-availableWidth>(availableWidth>>1)){
              if ((offset=frameIndex<<2)>textWidth) frameIndex=(byte)-(availableWidth>>2);       // przesuniecie tekstu
              aliasX-=offset;
            }
            else{
              // A smaller overflow scrolls 2 pixels per frame. Flag 4194304 is cleared once the
              // text end is in view and set again when the offset turns negative.
              offset=frameIndex<<1;       // przesuniecie tekstu
              boolean selected=hasFlag(4194304L);
              if (selected && textWidth-offset<availableWidth)
                removeFlags(4194304L);
              else if (!selected && (-offset>0) )
                flags|=0x400000L;
              aliasX-=offset;
            }
          }
          Display.drawString(g,model.description,0, aliasX, floorHeight);
      }
    }
    return true;
  }
}
