/*
 * Singleton game screen with chat that switches between two child layouts. One is the board grid
 * with the message list and mainMenu keys. The other is a footer row with a list sharing the
 * message list's lines, plus cancelBar or actionMenu keys. setPendingState only records the wanted
 * layout and bottom bar, and onOpen applies them when the form is shown. rebuild sizes the grid to
 * PageManager's board, fillGrid stacks piece images into its cells, and addMessage and onResize
 * lay out chat text. onEvent routes grid and soft-key actions to PageManager and Client.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Display;
import unnamed.Form;
import unnamed.Client;
import unnamed.Message;
import unnamed.MenuItem;
import unnamed.PageManager;
import unnamed.UiComponent;
import unnamed.UiItem;

final public class ContactListScreen extends Form {
  /**
   * Also set by the constructor, so a directly constructed screen becomes the shared instance.
   */
  private static ContactListScreen instance=null;
  /**
   * Layout waiting to be applied by onOpen, with its bottom bar in pendingModel.
   */
  private static Vector pendingList=null; // aktualna postac paska dolnego
  private static UiItem pendingModel=null;
  private ContactsScreen contactsScreen;
  private  Client session;

  public static ContactListScreen getInstance(){
    if (instance==null)
      instance=new ContactListScreen();
    return instance;
  }

  /**
   * Raw chat text kept so onResize can lay every line out again at the new width.
   */
  private Vector messages =new Vector(10);
  private static Vector mainList=new Vector(1);
  private static UiItem gridPanel;
  private static UiItem messageList;
  private static UiItem footerPrimary;
  private static UiItem mainMenu;
  private static UiItem footerSecondary;
  private static UiItem actionMenu;
  private static Vector footerItems=new Vector(1);


  private static UiItem progressItem;
  private static UiItem cancelBar;

  public ContactListScreen() {
    instance=this;
    contactsScreen=ContactsScreen.getInstance();
    session = Client.getInstance();

    // Message list tall enough for two lines of font 0.
    messageList=UiItem.createList(Display.getFontHeight(0)<<1,537395200L);
    messageList.setBackground(StartupThread.listBackground);
    // The grid takes what remains of the form after the message list and the bar image images[27].
    int height=this.height-messageList.getHeight()-Display.images[27].getHeight();
    gridPanel=UiItem.createGrid(width,height,100663296L);
    gridPanel.setBackground(StartupThread.listBackground);

    progressItem=UiItem.createProgressBar(-1,0L,0);
    (footerPrimary=UiItem.createRow(ContactsScreen.itemHeight,536870912L)).setBackground(Display.images[27]);
    (footerSecondary=UiItem.createList(this.height-Display.images[27].getHeight()-footerPrimary.getHeight(),4865392640L)).setBackground(StartupThread.listBackground);
    // Both lists share one children vector, so lines laid out into messageList also show in the
    // footer layout, and clearing one clears both.
    footerSecondary.children=messageList.children;
    mainList.addElement(gridPanel);mainList.addElement(messageList);

    mainMenu =UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuWrite,-1,524288L,1),null, UiItem.createLabel(StartupThread.menuClose,-1,524288L,1));

    footerItems.addElement(footerPrimary);footerItems.addElement(footerSecondary);

    actionMenu=UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuWrite,-1,524288L,1),UiItem.createSpacer(1,1,524288L),UiItem.createLabel(StartupThread.menuBack,-1,524288L,1));
    cancelBar=UiItem.createSoftKeys(null,null, UiItem.createLabel(StartupThread.menuCancel,-1, 524288L,1));
    // A new screen begins in the waiting layout, whose only soft key is Cancel.
    setPendingState(footerItems,cancelBar);
  }

  public final void reset(){

    // Clears all chat text and returns to the waiting layout before showing the screen.
    messages.removeAllElements();
    messageList.children.removeAllElements();
    setPendingState(footerItems,cancelBar);
    Display.show(getInstance());
  }
  private static void setPendingState(Vector list,UiItem value){
    pendingList=list;
    pendingModel=value;
  }


  public final void showProgress( int percent){
    // The progress bar takes slot 0 of the current child list; rebuild puts footerPrimary back
    // there.
    children.setElementAt(progressItem,0);
    progressItem.setProgress(StartupThread.downloading,percent);
  }
  public final void rebuild(){
    // Usunie liste i wprowadzi wszystko od nowa ...
    children.setElementAt(footerPrimary,0);
    int itemHeight =PageManager.getImageHeight();
    // Existing rows and cells are reused and missing ones created, each cell a square of the image
    // height. setSize then drops rows or cells beyond the board size.
    for (int i=0;i<PageManager.getHeight();i++){
     UiItem row;
     if (i>=gridPanel.children.size()){   // brak
      row=UiItem.createRow(itemHeight,0L);
      gridPanel.children.addElement(row);
     }
     else
      ( row=(UiItem)gridPanel.children.elementAt(i)).setHeight(itemHeight);
     for (int j=0;j<PageManager.getWidth();j++){
      UiItem item;
      if (j>=row.children.size()) { // jest za malo pozycji w wierszu
       item=UiItem.createImageItem(null,itemHeight,itemHeight,8590589953L);
       row.children.addElement(item);
      }
      else {
       item=(UiItem)row.children.elementAt(j);
       // Images are nulled rather than removed, so the vector keeps its length and fillGrid can
       // overwrite slots in place.
       for (int childIndex=0;childIndex< item.children.size();childIndex++)
         item.children.setElementAt(null,childIndex);
       item.setWidth(itemHeight);
       item.setHeight(itemHeight);
      }
      // The tag counts how many images fillGrid has put in the cell.
      item.setTag(0);
     }
     row.children.setSize(PageManager.getWidth());
    }
    gridPanel.children.setSize(PageManager.getHeight());  // kontener dla wierszy/kolumn
    gridPanel.resetFocus(this,0,0);
    messages.removeAllElements();
    messageList.children.removeAllElements();
    // The board layout is recorded here but appears only at the next onOpen.
    setPendingState(mainList,mainMenu);
    drawForm(null);
    invalidate();
  }

  /**
   * For each piece, getCell(j, board) yields cell numbers until -1. Each positive number is turned
   * into a row and column, and the piece image is written to that cell's next slot, whose index is
   * the tag. E.g. two pieces on one cell fill slots 0 and 1 and leave the tag at 2.
   */
  protected static void fillGrid(){
    Vector v = PageManager.getPieces();

    int index=PageManager.getCurrentBoard();
    int columns=PageManager.getWidth();
    for (int i=0;i<v.size();i++){
      MenuItem source;
      if ((source =(MenuItem)v.elementAt(i))==null)  continue;
      if (source.getCell( 0, index)>=0) {
         int itemIndex;
         for (int j=0;(itemIndex=source.getCell(j,index))!=-1;j++) {
            if (source.getImage()!=null && itemIndex>0){
              UiItem cell;
              int cellIndex= MenuItem.cellIndexInRow(itemIndex,columns);
              int rowIndex = MenuItem.rowIndexOf(itemIndex,columns);
              UiComponent scrollNode=(UiItem)gridPanel.children.elementAt(rowIndex);
              if (scrollNode!=null){
                cell=(UiItem)scrollNode.children.elementAt(cellIndex);
                if (cell!=null){
                  Image image=source.getImage();
                  Vector frames=cell.children;
                  int slotIndex=cell.getTag();   // aktualny indeks (na koncu)
                  if (slotIndex>=frames.size())
                   frames.addElement(image);
                   else frames.setElementAt(image,slotIndex);
                  cell.setTag(++slotIndex);
                }
              }
            }
         }
      }
    }
    // Slots from the tag onward are nulled, so images from an earlier fill vanish without
    // shrinking the vectors. Tags then go back to 0 for the next fill.
    for (int i=0;i<PageManager.getHeight();i++){
      UiComponent scrollNode= (UiItem)gridPanel.children.elementAt(i);
      for (int j=0;j<PageManager.getWidth();j++) {
        UiItem item=(UiItem)scrollNode.children.elementAt(j);
        if (item!=null){
         for (int childIndex=item.getTag();childIndex< item.children.size();childIndex++)
           item.children.setElementAt(null,childIndex);
         item.setTag(0);
        }
       }
    }
    gridPanel.invalidate();
  }

  public final void addMessage(String text){
    if (text==null) return;
    messages.addElement(text);
    // Focus moves to the last child of both lists, so the newest line is selected in whichever
    // layout is shown.
    messageList.layoutText(text,this.width,0L, 0 , null, false);
    messageList.setFocusIndex(this,messageList.children.size()-1);
    footerSecondary.setFocusIndex(this,footerSecondary.children.size()-1);
    footerSecondary.invalidate();
    messageList.invalidate();
  }

  public final void onOpen(){
    // A pending layout is applied only if it differs from the current one, and in the board layout
    // the grid gets focus.
    if (pendingList!=null && children!= pendingList){
      children= pendingList;
      setBottomBar(pendingModel);
      drawForm(null);
      invalidate();
      if (children== mainList)
        selectChild(this,gridPanel);
    }
    gridPanel.setWidth(this.width);
    gridPanel.setBackground(StartupThread.listBackground);
    footerSecondary.setBackground(StartupThread.listBackground);
    // Heights are recomputed from the screen height each time the form opens.
    gridPanel.setHeight(Display.getScreenHeight()-messageList.getHeight()-Display.images[27].getHeight());
    footerSecondary.setHeight(Display.getScreenHeight()-Display.images[27].getHeight()-footerPrimary.getHeight());
  }

  protected final void onResize(int width, int height){
    gridPanel.setHeight(Display.getScreenHeight()-messageList.getHeight()-Display.images[27].getHeight());
    footerSecondary.setHeight(Display.getScreenHeight()-Display.images[27].getHeight()-footerPrimary.getHeight());
    gridPanel.setWidth(width);
    gridPanel.setBackground(StartupThread.listBackground);
    footerSecondary.setBackground(StartupThread.listBackground);
    // Lines are laid out again from the stored text, because their wrapping depends on the width.
    messageList.children.removeAllElements();
    for (int i=0;i<messages.size();i++)
     messageList.layoutText((String)messages.elementAt(i),width,0L, 0 , null, false);
  }

  protected final void onEvent(UiComponent eventSource, int action){
    if (eventSource==gridPanel){
      // Action 1 on the grid prompts for up to 1000 characters and sends a non-empty text to the
      // opponent.
      if (action==1){
        Message msg;
        String navText;
        if ((navText=Display.promptText(StartupThread.message,null,1000,0))!=null && navText.length()>0){
          msg=new Message(navText,PageManager.getOpponent(),false);
          session.sendMessageTo(msg);          
        }
      }
      else if (action==3){
        // Action 3 works only on the player's turn, and the value from getFocusedCell is not used.
        if (PageManager.isMyTurn()) {
          PageManager.getFocusedCell();
          PageManager.advance();
        }
      }
      else if (action==21 && PageManager.getActiveGame()!=null){
          // Both indices are made 1-based: the selected row and the selected cell within it. The
          // column goes first to placeItem, then the board is refilled.
          int displayIndex =gridPanel.getSelectedIndex();
          displayIndex++;
          int source =gridPanel.getSelectedChild().getSelectedIndex();
          source++;
          PageManager.placeItem(
          source ,  // indeks na +1
          displayIndex);
         fillGrid();
      }
    }
    else if (eventSource== mainMenu){
      // After the confirm dialog, play stops only if it returns 2; either way the contacts screen
      // is shown.
      if (action==2){
       ContactsScreen.confirmDialog.showDialog(null,StartupThread.gameKeep);
       if (Display.showForm(ContactsScreen.confirmDialog)==2)
        session.stopPlaying();
       Display.show(contactsScreen);
      }
    }
    // Action 3 in the message list switches the pending layout to the footer with actionMenu.
    if (eventSource==messageList){
      if( action==3){
        setPendingState(footerItems,actionMenu);
      }
    }
    if (eventSource== actionMenu){
     if (action==1 || action==3){
       String navText;
       Message msg;
       if ((navText=Display.promptText(StartupThread.message,null,1000,0))!=null && navText.length()>0){
         msg=new Message(navText,PageManager.getOpponent(),false);
         session.sendMessageTo(msg);
       }
     }
     else if (action==2){
       // Back restores the board layout at the next onOpen.
       setPendingState(mainList,mainMenu);
     }
    }
    if (eventSource== cancelBar){
     if (action==2){
      // Cancel ends the game and returns to the contacts screen.
      PageManager.endGame();
      Display.show(contactsScreen);
     }
    }
  }
}
