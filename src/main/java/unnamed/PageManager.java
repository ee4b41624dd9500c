/*
 * Keeps one board game's state in static fields, driven by server text. receiveChunk gathers a
 * page, whole or over partCount chunks, for parsePage, which reads the board header and blocked
 * cells, builds pieces with cached images, then passes trailing "!" commands to parseCommand.
 * Commands move, add or remove positions, name the local player's pieces, switch boards and turns,
 * or end the game; plain-text invitation replies update status text. Pieces are MenuItem objects
 * found by name, and a "-N" name suffix targets board N. init must set the client before anything
 * reports to it, and width must be known before x,y commands become cells.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import renralia.StartupThread;
import javax.microedition.lcdui.Image;

public final class PageManager
{
  /**
   * Parallel to gameNames: the id at index i belongs to the name at index i. Both are refilled
   * together by "!list", and getGameId and getGameNameById rely on the indexes staying aligned.
   */
  private static Vector gameIds = new Vector(5);
  private static Vector gameNames = new Vector(5);
  /**
   * Every MenuItem piece of the current game, searched linearly by name or cell. Emptied by reset,
   * so a new game starts with no pieces.
   */
  private static Vector pieces = new Vector();
  /**
   * Piece images keyed by image name. parsePage downloads only names missing here; startGame
   * clears it when the game changes.
   */
  private static Hashtable images = new Hashtable(5);
  private static String activeGame = null;
  /**
   * While non-null this piece has focus instead of the cursor; set by advance, cleared by
   * "!repeat" and "!change".
   */
  private static String selectedPiece = null;
  private static String lastGame = null;
  /**
   * Cells where placeItem refuses to put a piece, appended from a page's d attribute and emptied
   * only by reset.
   */
  private static int[] blockedCells = null;
  /**
   * With no "-N" suffix, addPosition and removePosition apply to boards 0 through boardCount - 1.
   */
  private static int boardCount = 0;
  /**
   * Board used when positions are read or set without a suffix. Element parsing and "!player"
   * change it temporarily; "!changeboard" sets it for good.
   */
  private static int currentBoard = 0;
  private static int width = 0;
  private static int height = 0;
  private static String gameName;
  private static String gameId;
  private static String imageUrl;
  /**
   * Names of the pieces the local player controls; more than one means the "kursor" piece takes
   * focus.
   */
  private static String[] playerPieces;
  private static boolean myTurn = false;
  private static Client client;
  private static int opponent = -1;
  /**
   * Chunks still expected for the page held in pendingData, read from the c attribute.
   */
  public static int partCount = 1;
  private static String pendingData = null;

  /**
   * Returns null for a name not yet downloaded, which is how parsePage decides to fetch it.
   */
  public final static Image getImage(String name)
  {
    return (Image)images.get(name);
  }
  
  /**
   * Only the first non-null owner is kept; later calls leave client alone but still make sure both
   * arrays exist, so loops over them never see null.
   */
  public final static void init(Client owner)
  {
    if (client == null)
    {
      client = owner;
      myTurn = false;
    }
    if (playerPieces == null) playerPieces = new String[0];
    if (blockedCells == null) blockedCells = new int[0];
  }
  
  public final static void showText(String text)
  {
    // Null is skipped so commands without a text token do not report anything.
    if (text != null) client.notifyUi(7, text);
  }
  
  /**
   * Grows the array by one copy per call; for example [3, 5] plus 9 becomes [3, 5, 9].
   */
  private static void addBlockedCell(int cell)
  {
    int[] old = blockedCells;
    blockedCells = new int[blockedCells.length + 1];
    int j = 0;
    for (j = 0; j < old.length; j++) 
      blockedCells[j] = old[j];
    blockedCells[j] = cell;
  }
  
  /**
   * Creates the single-position "kursor" piece, whose image name is gameId + "_kursor", and puts
   * it on a player's piece.
   */
  private static void addCursor()
  {
    addPiece("kursor", gameId + "_" + "kursor", true);
    int i;
    // Steps through cells 1, 2, 3 and so on until one holds a player's piece; with player pieces
    // on cells 4 and 7 the cursor goes to 4.
    for (i = 1; (findPlayerPieceAt(i) == null); i++);    
    setPosition("kursor", i);
  }
  
  private static void addPlayerPiece(String name)
  {
    String[] old = playerPieces;
    playerPieces = new String[playerPieces.length+1];
    int i = 0;
    for (i = 0; i < old.length; i++) 
      playerPieces[i] = old[i];
    playerPieces[i] = name;
  }
  
  /**
   * Returns the name only if the single-position piece on this cell of the current board is listed
   * in playerPieces; an opponent's piece or an empty cell gives null.
   */
  private static String findPlayerPieceAt(int i)
  {
    MenuItem piece = findPieceAt(i);
    if (piece == null) return null;
    for (i = 0; i < playerPieces.length; i++)
      if (playerPieces[i].compareTo(piece.getName()) == 0) 
        return playerPieces[i];
    return null;
  }
  
  /**
   * Focus order: a selected piece first, then "kursor" when the player has two or more pieces,
   * then the only piece, else null.
   */
  private static String getFocusedPiece()
  {
    if (selectedPiece != null) return selectedPiece;
    if (playerPieces == null) return null;
    if (playerPieces.length  > 1) return "kursor";
    if (playerPieces.length > 0) return playerPieces[0];
    return null;
  }
  
  /**
   * 0 means nothing has focus or the focused piece is missing; otherwise the piece's first cell on
   * the current board.
   */
  public final static int getFocusedCell()
  {
    String name = PageManager.getFocusedPiece();
    MenuItem piece = findPiece(name);
    if (piece == null || name == null) return 0;
    return piece.getCell(0, currentBoard);
  }
  
  public final static void advance()
  {
    String focus = PageManager.getFocusedPiece();
    MenuItem piece = findPiece(focus);
    if (piece == null || focus == null) return;
    int cell = piece.getCell(0, currentBoard);
    // On the cursor this only selects the player's piece beneath it and sends nothing; the next
    // call then sends that piece.
    if (focus.compareTo("kursor") == 0)
    {
      if (cell < 1) return;
      String newFocus = PageManager.findPlayerPieceAt(cell);
      if (newFocus != null) selectedPiece = newFocus; 
    }
    else if (cell > 0)
    {
      // Cell is turned back into 1-based column and row before sending.
      client.sendMove(focus, MenuItem.cellIndexInRow(cell, width) + 1,
          MenuItem.rowIndexOf(cell, width) + 1);
    }
  }
  
  /**
   * Moves the focused piece to column x, row y on the current board; false if nothing has focus,
   * the piece has no cell yet, or the target is blocked.
   */
  public final static boolean placeItem(int x, int y)
  {
    String name = PageManager.getFocusedPiece();
    MenuItem piece = findPiece(name);
    if (piece == null || name == null) return false;
    
    int i = piece.getCell(0, currentBoard) - 1;
    // Cells below 1 mean the piece has no position on this board, so nothing is placed.
    if (i < 0) return false;
    int j = MenuItem.linearIndex(x, y, width);
    boolean free = true;
    for (int k = 0; k < blockedCells.length; k++) {
      if (blockedCells[k] == j) { 
        free = false;
        break;
      }
    }
    if (!free) return false;
    piece.setPosition(j, currentBoard);
    // With a piece selected, the cursor's own cell is also set again, passed through column and
    // row and back to a cell.
    if (selectedPiece != null) {
      piece = findPiece("kursor");
      if (piece == null) return false;
      i = piece.getCell(0, currentBoard);
      i = MenuItem.linearIndex(MenuItem.cellIndexInRow(i, width) + 1, 
          MenuItem.rowIndexOf(i, width) + 1, width);
      piece.setPosition(i, currentBoard);
    }
    return true;
  }
  
  public final static boolean isMyTurn()
  {
    return myTurn;
  }
  

  public final static int getWidth()
  {
    return width;
  }

  public final static int getHeight()
  {
    return height;
  }
  

  /**
   * Uses whichever cached image the enumeration gives first, so the result is the height of just
   * one image.
   */
  public final static int getImageHeight()
  {
    Image image = (Image)images.elements().nextElement();
    if (image != null) return image.getHeight();
    return 0;
  }
  
  /**
   * onePosition pieces are the only ones findPieceAt matches. With duplicate names, findPiece
   * returns the one added first.
   */
  private static void addPiece(String name, String imageName, boolean onePosition)
  {
    MenuItem piece = new MenuItem(onePosition);
    piece.setName(name);
    piece.setImageName(imageName);
    pieces.addElement(piece);
  }
  
  /**
   * A "-N" suffix adds the cell on board N only; without it, on every board. For example "pawn-2"
   * adds to board 2, "pawn" with boardCount 3 adds to boards 0, 1 and 2. Unknown names are
   * ignored, and a non-numeric suffix throws.
   */
  private static void addPosition(String name, int cell)
  {
    int board = 0;
    int oneBoard = 0;
    if (name.indexOf("-") != -1)
    {
      board = Integer.valueOf(name.substring(name.indexOf("-") + 1, name.length())).intValue();
      name = name.substring(0, name.indexOf("-"));
      oneBoard = 1;
    }
    
    MenuItem piece = findPiece(name);
    if (piece != null)
    {
      if (oneBoard == 0)
      {
        for (int b = 0; b < boardCount; b++)
        {
          piece.addPosition(cell, b);
        }
        
      }
      else
      {
        piece.addPosition(cell, board);
      }
    }
  }
  
  public final static int getOpponent()
  {
    return opponent;
  }
  
  public final static void startGame(String game, int player)
  {
    opponent = player;
    activeGame = game;
    // Compared by reference; when not the same object as lastGame, pieces, player pieces, blocked
    // cells and cached images are dropped so the new game reloads them.
    if (lastGame != activeGame)
    {
      reset();
      images.clear();
      System.gc();
    }
    // The turn stays off until a "!player" command grants it.
    myTurn = false;
  }
  
  public final static void endGame()
  {
    if (activeGame != null) {
      // Remembering the game lets a restart of the same game keep its pieces and images.
      lastGame = activeGame;
    }
    
    activeGame = null;
    myTurn = false;
  }
  
  public final static String getActiveGame()
  {
    return activeGame;
  }
  
  public final static String getLastGame()
  {
    return lastGame;
  }
  
  /**
   * First exact name match wins; any exception during the scan, such as a piece without a name,
   * yields null.
   */
  private static MenuItem findPiece(String name)
  {
    if (name == null) return null;
    
    try
    {
      MenuItem piece;
      for (int i = 0; i < pieces.size(); i++)
      {
        piece = (MenuItem)pieces.elementAt(i);
        if (piece.getName().compareTo(name) == 0) return piece;
      }
      
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Only single-position pieces are matched, by their first cell on the current board.
   */
  private static MenuItem findPieceAt(int cell)
  {
    try
    {
      MenuItem piece;
      for (int i = 0; i < pieces.size(); i++)
      {
        piece = (MenuItem)pieces.elementAt(i);
        if (piece.isSingle())
          if (piece.getCell(0, currentBoard) == cell) return piece;
      }
      
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Unlike addPosition, a name without a suffix affects only currentBoard.
   */
  private static void setPosition(String name, int cell)
  {
    int boardIndex = currentBoard;
    int k = 0;
    if (name.indexOf("-") != -1)
    {
      boardIndex = Integer.valueOf(name.substring(name.indexOf("-") + 1, name.length())).intValue();
      name = name.substring(0, name.indexOf("-"));
      k = 1;
    }
    
    MenuItem piece = findPiece(name);
    if (piece == null) { return;
    }
    piece.setPosition(cell, boardIndex);
  }
  

  /**
   * Walks each board's positions by index until getCell returns -1, removing every entry equal to
   * the cell; the suffix rules match addPosition.
   */
  private static void removePosition(String name, int cell)
  {
    int board = 0;
    int oneBoard = 0;
    if (name.indexOf("-") != -1)
    {
      board = Integer.valueOf(name.substring(name.indexOf("-") + 1, name.length())).intValue();
      name = name.substring(0, name.indexOf("-"));
      oneBoard = 1;
    }
    
    MenuItem piece = findPiece(name);
    if (piece == null) { return;
    }
    int found = 0;
    int index = 0;
    if (oneBoard == 0)
    {
      for (int b = 0; b < boardCount; b++)
      {
        index = 0;
        while (( found = piece.getCell(index++, b)) != -1)
          if (found == cell) piece.removePosition(cell, b); 
      }
    } else
      while ((found = piece.getCell(index++, board)) != -1)
        if (found == cell) piece.removePosition(cell, board); 
  }
    
  /**
   * Leaves images, width, height and boardCount untouched.
   */
  public final static void reset()
  {
    pieces.removeAllElements();
    playerPieces = new String[0];
    blockedCells = new int[0];
  }
  
  public final static Vector getPieces()
  {
    return pieces;
  }
  
  /**
   * An unknown name makes indexOf return -1, so elementAt throws and null is returned.
   */
  public final static String getGameId(String name)
  {
    if (name == null) return null;
    try
    {
      return (String)gameIds.elementAt(gameNames.indexOf(name));
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public final static String getGameNameById(String id)
  {
    try
    {
      return (String)gameNames.elementAt(gameIds.indexOf(id));
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public final static Vector getGameNames()
  {
    return gameNames;
  }
  
  public final static String getGameName(int index)
  {
    try
    {
      return (String)gameNames.elementAt(index);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns 1 only for null; parsePage's result is not passed on. A chunk with "<p=" starts a
   * page, a chunk starting with "!" is parsed at once, and any other is a continuation. With
   * c="3": the first chunk is stored, the second lowers partCount to 2, the third to 1 and the
   * joined text is parsed.
   */
  public final static int receiveChunk(String chunk)
  {
    if (chunk == null) return 1;
    String count;
    
    if (chunk.indexOf("<p=") != -1) {
      showText(StartupThread.gameLoading);
      gameName = TextUtil.extractAttribute(chunk, "p");
      
      try {
        count = TextUtil.extractAttribute(chunk, "c");
        partCount = Integer.parseInt(count);
      } catch(Exception e) {
        // A missing or non-numeric c counts as a single chunk, so the page is parsed at once.
        partCount = 1;
      }
      if (partCount == 1) {
        parsePage(chunk);
      } else {
        pendingData = chunk;
      }
    } else if (!chunk.startsWith("!")){
      pendingData += chunk;
      partCount--;
      if (partCount <= 1)
        parsePage(pendingData);
    } else {
      parsePage(chunk);
    }
    return 0;
  }

  /**
   * Returns the last command's result, or 1 when no "!" commands follow the page.
   */
  private final static int parsePage(String page)
  {
    if (page == null) return 1;
    if (page.indexOf("<p=") != -1)
    {
      showText(StartupThread.gameLoading);
      gameName = TextUtil.extractAttribute(page, "p");
      
      String v = TextUtil.extractAttribute(page, "d");
      if ((v != null) && (v.length() >= 1))
      {
        // A trailing comma lets nextUntil return the last entry too; "4,9" blocks cells 4 and 9,
        // and non-numeric entries are skipped.
        v += ",";
        Tokenizer t = new Tokenizer(v);
        String s = null;
        while ((s = t.nextUntil(",")) != null)
        {
          try { 
            addBlockedCell(Integer.valueOf(s).intValue());
          } catch (Exception e) {}
        }
      }
      gameId = TextUtil.extractAttribute(page, "n");
      
      imageUrl = TextUtil.extractAttribute(page, "r");
      int i;
      if ((i = imageUrl.indexOf('.')) != -1)
        imageUrl = "http://" + StartupThread.hostPrefix + imageUrl.substring(i + 1, imageUrl.length());
      int k = 0;
      
      v = TextUtil.extractAttribute(page, "m");
      if (v != null) boardCount = Integer.valueOf(v).intValue();
      
      // Attribute s is "width,height", for example "8,6" gives width 8 and height 6.
      v = TextUtil.extractAttribute(page, "s");
      int n;
      if (v != null)
      {
        int j = 0;
        k = 0;
        String widthText = v.substring(0, v.indexOf(","));
        String heightText = v.substring(v.indexOf(",") + 1, v.length());
        j = Integer.valueOf(widthText).intValue();
        k = Integer.valueOf(heightText).intValue();
        n = j;
        i = k;
        width = n;
        height = i;
      }
      if ((i = page.indexOf("<e>")) != -1)
      {
        // v becomes the text between the first "\">" after "d=" and "</e>"; element is its first
        // tag without the leading character.
        v = page.substring(page.indexOf("d="), page.length());
        v = v.substring(v.indexOf("\">") + 2, v.indexOf("</e>"));
        String pieceName = null;
        String token = null;
        String positions = null;
        int boardAttribute = 0;
        Tokenizer tokenizer = null;
        
        int indicator = 1;
        int indicatorWidth = 10;
        String element = v.substring(1, v.indexOf("\">") + 2);
        // however the element list ends, the board index goes back to the first board below
        elements:
        while ((element != null) && (element.length() > 0))
        {
          // The shown percentage creeps toward 100 without reaching it: 20, 30 up to 80, then
          // 9*100/11 = 81, 10*100/12 = 83.
          indicator++;
          if (indicator >= indicatorWidth - 1) indicatorWidth++;
          client.notifyUi(14, new Integer(indicator * 100 / indicatorWidth));
          boolean onePosition = false;
          String board = null;
        
          if (element != null)
          {
            // A tag reads name="image", optionally followed by m="board", and ends in "\">" or
            // "\"/>"; the "\"/>" form marks a single-position piece.
            i = element.indexOf("=");
            pieceName = element.substring(0, i);
            n = element.indexOf("\">");
            if (n == -1)
            {
              n = element.indexOf("\"/>");
              onePosition = true;
            }
            
            if ((boardAttribute = element.indexOf(" m=")) != -1)
            {
              board = element.substring(boardAttribute + 4, element.length());
              board = board.substring(0, board.indexOf("\""));
              // The element's board also becomes a "-board" suffix on pieceName, so its positions
              // go to that board only.
              currentBoard = Integer.valueOf(board).intValue();
              n = boardAttribute - 1;
            } else {
              currentBoard = 0;
            }
            
            String imageName = element.substring(i + 2, n);
            
            //Teraz szukam tego obrazka
            Image image = getImage(imageName);
            String imagePath;
            int screenWidth = Display.getScreenWidth();
            int screenHeight = Display.getScreenHeight();
            // Size 100, 160 or 240 follows the screen width (below 160, 160 to 239, 240 and
            // above); an unrotated landscape screen drops one step, so 320x240 asks for the 160
            // file.
            k=100;
            
            if (image == null) 
            {
               if(screenWidth < 160) k=100;
                else if(screenWidth >= 160 && screenWidth < 240) k=160;
                else if(screenWidth >= 240) k=240;
                if(screenWidth > screenHeight && Display.rotated == false)
                {
                   if(k == 240) k=160;
                   else if(k==160) k=100;
                }
                imagePath = imageUrl + imageName + "-" + k + ".png";

                image = client.getImage(imagePath);
                if (image != null) 
                  images.put(imageName, image);
                else {
                  // Parsing goes on after a failed download, and the piece is still added.
                  client.stopPlaying();
                  client.showMessage(StartupThread.gameError);
                }
            }
            if ((pieceName != null) && (imageName != null))
            {
              addPiece(pieceName, imageName, onePosition);
            }
            
            if (board != null)
              pieceName = pieceName + "-" + board;
          }
          try
          {
            // v now starts at the end of the tag, just before the piece's cell list.
            if ((k = v.indexOf("\">")) == -1)
              v = v.substring(v.indexOf("\"/>") + 2, v.length()); else
              v = v.substring(k + 1, v.length());
          } catch (Exception e) {}
          if (pieceName != null)
          {
            // Stops once no tag follows and fewer than two characters remain.
            if (((k = v.indexOf("<")) == -1) && (v.length() < 2)) break elements;
            n = k == -1 ? v.length() : k;
            // Cells run up to the next "<"; an empty list yields just "," and is skipped. A token
            // that is not a number is recorded as cell 0.
            positions = v.substring(1, n) + ",";
            if (!positions.equals(","))
            {
              tokenizer = new Tokenizer(positions);
              k = 0;
              while ((token = tokenizer.nextUntil(",")) != null)
              {
                try
                {
                  k = Integer.valueOf(token).intValue();
                }
                catch (Exception e) {}
                // A single-position piece keeps only the last cell listed; other pieces gain every
                // cell.
                if (onePosition) {
                  setPosition(pieceName, k);
                } else {
                  addPosition(pieceName, k);
                }
                k = 0;
              }
            }
          }
          if ((k = v.indexOf("<")) == -1) break elements;
          v = v.substring(k, v.length());
          if ((k = v.indexOf("\">")) == -1) {
            // The leading "<" is skipped so the next element starts at the piece name.
            element = v.substring(1, v.indexOf("\"/>") + 3);
          } else
            element = v.substring(1, k + 2);
        }
        currentBoard = 0;
      }
      client.notifyUi(3, null);
    
      // Text after "</p>" may hold commands; without "</p>" nothing is left to run.
      if ((i = page.indexOf("</p>")) == -1) page = null; else
        page = page.substring(page.indexOf("</p>") + "</p>".length(), page.length());
      Client.clearStatusText();
    }
    if (page != null && page.startsWith("!"))
    {
      String v = page;
      int t = 0;
      // Commands are split at ";!", and each call gets the whole rest of the string; parseCommand
      // reads only as far as it needs.
      while (v != null)
      {
        t = parseCommand(v);
        
        if (v.indexOf(";!") != -1)
        {
          
          v = v.substring(v.indexOf(";!") + 1, v.length());
        } else {
          v = null;
        }
      }
      return t;
    }
    return 1;
  }
  
  /**
   * The word before the first ";" picks the command. Most commands skip two tokens, then read
   * name, x, y and text. A string with no ";" is instead matched against the plain-text replies
   * below. Returns 1 when nothing matches.
   */
  private final static int parseCommand(String command)
  {
    String piece = null;
    int i = 0;
    if (command.indexOf(";") != -1)
    {
      String word = command.substring(0, command.indexOf(";"));
      if (word.compareTo("!list") == 0)
      {
        try { command = command.substring("!list".length(), command.length()); } catch (Exception ex)
        {
        }
        try { gameIds.removeAllElements(); gameNames.removeAllElements(); } catch (Exception ex) {}
        Tokenizer v = new Tokenizer(command.substring(command.indexOf(";") + 1, command.length()));
        String k = new String();
        String l = new String();
        // Tokens alternate id, name; an id with no name after it is dropped.
        while ((k = v.nextToken()) != null) {
          if ((l = v.nextToken()) != null) {
            gameIds.addElement(k);
            gameNames.addElement(l);
          }
        }
        return 0;
      }if (word.compareTo("!player") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        
        word = tokens.nextToken();



        // A "-N" suffix on the name switches boards only for this command; the old board is
        // restored below.
        int j = currentBoard;
        if (word.indexOf("-") != -1)
        {
          currentBoard = Integer.valueOf(word.substring(word.indexOf("-") + 1, word.length())).intValue();
          word = word.substring(0, word.indexOf("-"));
        }
        String x = tokens.nextToken();
        String y = tokens.nextToken();
        String text = tokens.nextToken();
        // A comma list appends each name to playerPieces and then adds the cursor; a single name
        // replaces the list and moves that piece to x, y.
        if (word.indexOf(",") != -1)
        {
          piece = word;
          piece += ",";
          Tokenizer pieceTokens=new Tokenizer(piece);

          while ((piece = pieceTokens.nextUntil(",")) != null)
          {
            addPlayerPiece(piece);
          }
          addCursor();
        } else {
          playerPieces = new String[1];
          playerPieces[0] = word;
          setPosition(word, MenuItem.linearIndex(Integer.valueOf(x).intValue(), Integer.valueOf(y).intValue(), width));
        }
        
        showText(text);
        currentBoard = j;
        myTurn = true;
        
        client.notifyUi(4, null);
        return 0;
      }
      if (word.compareTo("!move") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        setPosition(tokens.nextToken(), MenuItem.linearIndex(Integer.valueOf(tokens.nextToken()).intValue(), Integer.valueOf(tokens.nextToken()).intValue(), width));
        
        showText(tokens.nextToken());
        client.notifyUi(4, null);
        return 0;
      }
      if (word.compareTo("!delete") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        removePosition(tokens.nextToken(), MenuItem.linearIndex(Integer.valueOf(tokens.nextToken()).intValue(), Integer.valueOf(tokens.nextToken()).intValue(), width));
        
        showText(tokens.nextToken());
        client.notifyUi(4, null);
        return 0;
      }
      if (word.compareTo("!repeat") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        setPosition(tokens.nextToken(), MenuItem.linearIndex(Integer.valueOf(tokens.nextToken()).intValue(), Integer.valueOf(tokens.nextToken()).intValue(), width));
        
        showText(tokens.nextToken());
        selectedPiece = null;
        client.notifyUi(4, null);
        return 0;
      }
      if (word.compareTo("!change") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        String name = tokens.nextToken();
        if ((name != null) && (name.length() > 1))
        {
          setPosition(name, MenuItem.linearIndex(Integer.valueOf(tokens.nextToken()).intValue(), Integer.valueOf(tokens.nextToken()).intValue(), width));
          
          showText(tokens.nextToken());
        }
        // A name of one character or none just flips the turn without moving anything.
        myTurn = (!myTurn);
        selectedPiece = null;
        client.notifyUi(4, null);
        return 0;
      }
      if (word.compareTo("!add") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        addPosition(tokens.nextToken(), MenuItem.linearIndex(Integer.valueOf(tokens.nextToken()).intValue(), Integer.valueOf(tokens.nextToken()).intValue(), width));
        
        showText(tokens.nextToken());
        client.notifyUi(4, null);
        return 0;
      }
      if ((word.compareTo("!stop") == 0) || (word.compareTo("!end") == 0)) {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        // The sixth token is the text shown and passed to the client when the game ends.
        tokens.nextToken();
        tokens.nextToken();
        tokens.nextToken();
        String name = tokens.nextToken();
        endGame();
        showText(name);
        client.stopPlaying();
        client.notifyUi(15, name);
        return 0;
      }
      if (word.compareTo("!message") == 0) {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        tokens.nextToken();
        tokens.nextToken();
        tokens.nextToken();
        tokens.nextToken();
        String message = tokens.nextToken();
        // The sixth token is shown prefixed with "<".
        String t = "<" + message;
        showText(t);
        client.notifyUi(4, null);
        return 0;
      }
      if (word.compareTo("!changeboard") == 0)
      {
        Tokenizer tokens;
        (tokens = new Tokenizer(command)).nextToken();
        // "!changeboard;1;2" selects board 1, then blocks this thread for 2 seconds with refresh
        // locked. A missing or non-numeric second number means no wait.
        int j = Integer.valueOf(tokens.nextToken()).intValue();
        currentBoard = j;
        try {
          j = Integer.valueOf(tokens.nextToken()).intValue();
        }
        catch (NumberFormatException ex) {
          j = 0;
        }
        
        client.notifyUi(4, null);
        
        Display.lockRefresh(true);
        if (j > 0)
        {
          Object lock = new Object();
          try
          {
            synchronized (lock)
            {
              lock.wait(j * 1000);
            }
          } catch(Exception e) { }
        }
        
        client.notifyUi(4, null);
        Display.lockRefresh(false);
        
        return 0;
      }
      return 1;
    }
    if (command.indexOf("przyj\u0105\u0142") != -1) {
      // Reads the number from index 2 up to just before the marker, the game name between "gry "
      // and the first ".", and a pair "[i/k]". When i equals k an invitation is sent; otherwise
      // "[2/3]" shows 1 player still awaited.
      String v = command.substring(2, command.indexOf("przyj\u0105\u0142") - 1);
      String value = null;
      int j = 0;
      if (v != null) j = Integer.valueOf(v).intValue();
      value = command.substring(command.indexOf("gry ") + new String("gry ").length(), command.indexOf("."));
      i = Integer.valueOf(command.substring(command.indexOf("[") + 1, command.indexOf("/"))).intValue();
      int k = Integer.valueOf(command.substring(command.indexOf("/") + 1, command.indexOf("]"))).intValue();
      if (i == k)
      {
        Client.clearStatusText();
        
        client.sendInvitation(j, value, true);
      } else {
        Client.setStatusText(StartupThread.waitingFor + " " + (k - i) + " " + StartupThread.players);
      }
      return 0;
    }
    if (command.indexOf("odrzuci\u0142") != -1) {
      Client.clearStatusText();
      
      client.stopPlaying();
      String id;
      // The game name between "do gry " and the first "." must be known to getGameId; otherwise
      // the method returns after stopping play.
      if ((id = getGameId(gameName = command.substring(command.indexOf("do gry ") + new String("do gry ").length(), command.indexOf(".")))) == null) {
        return 0;
      }
      gameId = id;
      client.setPlaying(777, gameId);
      client.notifyUi(1, null);
      return 0;
    }
    if ((command.indexOf("Wys\u0142a\u0142em") != -1) && (command.indexOf("zaproszenie do gry.") != -1)) {
      // The word right after the marker is shown with the gameWaiting text.
      String v = command.substring(command.indexOf("Wys\u0142a\u0142em") + new String("Wys\u0142a\u0142em").length() + 1, command.length());
      String k = v.substring(0, v.indexOf(" "));
      Client.setStatusText(k + " " + StartupThread.gameWaiting);
      return 0;
    }
    return 1;
  }
  
  /**
   * Ignores messages without the gameInvitesYou text or without "?"; the game name starts where
   * that text's length ends and runs to "?". An unknown game is ignored too. Otherwise play is set
   * for this uin and the client is told under code 2 with the contact's nickname, or the uin when
   * no contact matches.
   */
  public static void handleInvitation(int uin, String message)
  {
    String text = null;
    Contact contact;
    if(message.indexOf(StartupThread.gameInvitesYou) != -1) {
      String name;
      if(message.indexOf("?") == -1) return;
      gameName = message.substring(StartupThread.gameInvitesYou.length(), message.indexOf("?"));
      if((contact = client.getContactById(uin)) != null) 
        name = contact.nickname;
      else name = String.valueOf(uin);
      String id;
      if ((id = getGameId(gameName)) == null) {
        return;
      }
      gameId = id;
      client.setPlaying(uin, id); 
      text = StartupThread.gameInvitation + gameName;
      text += ". "; text += StartupThread.gameDoYouWantPlay;
      client.notifyUi(2, name+text);
      
    }
  }
  
  public static int getCurrentBoard()
  {
    return currentBoard;
  }
}
