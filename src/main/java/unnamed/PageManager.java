package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import renralia.StartupThread;
import javax.microedition.lcdui.Image;

public final class PageManager
{
  private static Vector ids = new Vector(5);
  private static Vector labels = new Vector(5);
  private static Vector entries = new Vector();
  private static Hashtable images = new Hashtable(5);
  private static String nextPage = null;
  private static String selectedSection = null;
  private static String currentPage = null;
  private static int[] usedIds = null;
  private static int attributeCount = 0;
  private static int currentIndex = 0;
  private static int width = 0;
  private static int height = 0;
  private static String pageName;
  private static String title;
  private static String url;
  private static String[] sectionNames;
  private static boolean playerTurn = false;
  private static Client createdCanvas;
  private static int pageKind = -1;
  public static int partCount = 1;
  private static String pendingData = null;

  public final static Image getImage(String paramString)
  {
    return (Image)images.get(paramString);
  }
  
  public final static void init(Client paramObject)
  {
    if (createdCanvas == null)
    {
      createdCanvas = paramObject;
      playerTurn = false;
    }
    if (sectionNames == null) sectionNames = new String[0];
    if (usedIds == null) usedIds = new int[0];
  }
  
  public final static void showText(String paramString)
  {
    if (paramString != null) createdCanvas.notifyUi(7, paramString);
  }
  
  private static void addUsedId(int paramInt)
  {
    int[] attends = usedIds;
    usedIds = new int[usedIds.length + 1];
    int j = 0;
    for (j = 0; j < attends.length; j++) 
      usedIds[j] = attends[j];
    usedIds[j] = paramInt;
  }
  
  private static void addCursor()
  {
    addEntry("kursor", title + "_" + "kursor", true);
    int i;
    for (i = 1; (findNameForIndex(i) == null); i++);    
    setCell("kursor", i);
  }
  
  private static void addSectionName(String paramString)
  {
    String[] s = sectionNames;
    sectionNames = new String[sectionNames.length+1];
    int i = 0;
    for (i = 0; i < s.length; i++) 
      sectionNames[i] = s[i];
    sectionNames[i] = paramString;
  }
  
  private static String findNameForIndex(int i)
  {
    MenuItem view = findActiveEntry(i);
    if (view == null) return null;
    for (i = 0; i < sectionNames.length; i++)
      if (sectionNames[i].compareTo(view.getTitle()) == 0) 
        return sectionNames[i];
    return null;
  }
  
  private static String resolveFocus()
  {
    if (selectedSection != null) return selectedSection;
    if (sectionNames == null) return null;
    if (sectionNames.length  > 1) return "kursor";
    if (sectionNames.length > 0) return sectionNames[0];
    return null;
  }
  
  public final static int getValue()
  {
    String s = PageManager.resolveFocus();
    MenuItem view = findEntry(s);
    if (view == null || s == null) return 0;
    return view.lookupEntry(0, currentIndex);
  }
  
  public final static void advance()
  {
    String focus = PageManager.resolveFocus();
    MenuItem view = findEntry(focus);
    if (view == null || focus == null) return;
    int cell = view.lookupEntry(0, currentIndex);
    if (focus.compareTo("kursor") == 0)
    {
      if (cell < 1) return;
      String newFocus = PageManager.findNameForIndex(cell);
      if (newFocus != null) selectedSection = newFocus; 
    }
    else if (cell > 0)
    {
      createdCanvas.sendMove(focus, MenuItem.cellIndexInRow(cell, width) + 1,
          MenuItem.rowIndexOf(cell, width) + 1);
    }
  }
  
  public final static boolean placeItem(int paramInt1, int paramInt2)
  {
    String s = PageManager.resolveFocus();
    MenuItem view = findEntry(s);
    if (view == null || s == null) return false;
    
    int i = view.lookupEntry(0, currentIndex) - 1;
    if (i < 0) return false;
    int j = MenuItem.linearIndex(paramInt1, paramInt2, width);
    boolean bool = true;
    for (int k = 0; k < usedIds.length; k++) {
      if (usedIds[k] == j) { 
        bool = false;
        break;
      }
    }
    if (!bool) return false;
    view.setFirstEntry(j, currentIndex);
    if (selectedSection != null) {
      view = findEntry("kursor");
      if (view == null) return false;
      i = view.lookupEntry(0, currentIndex);
      i = MenuItem.linearIndex(MenuItem.cellIndexInRow(i, width) + 1, 
          MenuItem.rowIndexOf(i, width) + 1, width);
      view.setFirstEntry(i, currentIndex);
    }
    return true;
  }
  
  public final static boolean isPaused()
  {
    return playerTurn;
  }
  

  public final static int getWidth()
  {
    return width;
  }

  public final static int getHeight()
  {
    return height;
  }
  

  public final static int getImageHeight()
  {
    Image localImage = (Image)images.elements().nextElement();
    if (localImage != null) return localImage.getHeight();
    return 0;
  }
  
  private static void addEntry(String paramString1, String paramString2, boolean paramBoolean)
  {
    MenuItem view = new MenuItem(paramBoolean);
    view.setTitle(paramString1);
    view.setIconPath(paramString2);
    entries.addElement(view);
  }
  
  private static void addItem(String paramString, int paramInt)
  {
    int k = 0;
    int m = 0;
    if (paramString.indexOf("-") != -1)
    {
      k = Integer.valueOf(paramString.substring(paramString.indexOf("-") + 1, paramString.length())).intValue();
      paramString = paramString.substring(0, paramString.indexOf("-"));
      m = 1;
    }
    
    MenuItem pageComponent = findEntry(paramString);
    if (pageComponent != null)
    {
      if (m == 0)
      {
        for (int n = 0; n < attributeCount; n++)
        {
          pageComponent.addEntry(paramInt, n);
        }
        
      }
      else
      {
        pageComponent.addEntry(paramInt, k);
      }
    }
  }
  
  public final static int getPageKind()
  {
    return pageKind;
  }
  
  public final static void openPage(String paramString, int paramInt)
  {
    pageKind = paramInt;
    nextPage = paramString;
    if (currentPage != nextPage)
    {
      reset();
      images.clear();
      System.gc();
    }
    playerTurn = false;
  }
  
  public final static void finishPage()
  {
    if (nextPage != null) {
      currentPage = nextPage;
    }
    
    nextPage = null;
    playerTurn = false;
  }
  
  public final static String getNextPage()
  {
    return nextPage;
  }
  
  public final static String getPage()
  {
    return currentPage;
  }
  
  private static MenuItem findEntry(String labelName)
  {
    if (labelName == null) return null;
    
    try
    {
      MenuItem pageComponent;
      for (int i = 0; i < entries.size(); i++)
      {
        pageComponent = (MenuItem)entries.elementAt(i);
        if (pageComponent.getTitle().compareTo(labelName) == 0) return pageComponent;
      }
      
      return null;
    }
    catch (Exception localException)
    {
      return null;
    }
  }
  
  private static MenuItem findActiveEntry(int index)
  {
    try
    {
      MenuItem pageComponent;
      for (int i = 0; i < entries.size(); i++)
      {
        pageComponent = (MenuItem)entries.elementAt(i);
        if (pageComponent.isEnabled())
          if (pageComponent.lookupEntry(0, currentIndex) == index) return pageComponent;
      }
      
      return null;
    }
    catch (Exception localException)
    {
      return null;
    }
  }
  
  private static void setCell(String paramString, int paramInt)
  {
    int boardIndex = currentIndex;
    int k = 0;
    if (paramString.indexOf("-") != -1)
    {
      boardIndex = Integer.valueOf(paramString.substring(paramString.indexOf("-") + 1, paramString.length())).intValue();
      paramString = paramString.substring(0, paramString.indexOf("-"));
      k = 1;
    }
    
    MenuItem pageComponent = findEntry(paramString);
    if (pageComponent == null) { return;
    }
    pageComponent.setFirstEntry(paramInt, boardIndex);
  }
  

  private static void removeItem(String paramString, int paramInt)
  {
    int k = 0;
    int m = 0;
    if (paramString.indexOf("-") != -1)
    {
      k = Integer.valueOf(paramString.substring(paramString.indexOf("-") + 1, paramString.length())).intValue();
      paramString = paramString.substring(0, paramString.indexOf("-"));
      m = 1;
    }
    
    MenuItem pageComponent = findEntry(paramString);
    if (pageComponent == null) { return;
    }
    int n = 0;
    int i1 = 0;
    if (m == 0)
    {
      for (int i2 = 0; i2 < attributeCount; i2++)
      {
        i1 = 0;
        while (( n = pageComponent.lookupEntry(i1++, i2)) != -1)
          if (n == paramInt) pageComponent.removeEntry(paramInt, i2); 
      }
    } else
      while ((n = pageComponent.lookupEntry(i1++, k)) != -1)
        if (n == paramInt) pageComponent.removeEntry(paramInt, k); 
  }
    
  public final static void reset()
  {
    entries.removeAllElements();
    sectionNames = new String[0];
    usedIds = new int[0];
  }
  
  public final static Vector getEntries()
  {
    return entries;
  }
  
  public final static String getIdForLabel(String paramString)
  {
    if (paramString == null) return null;
    try
    {
      return (String)ids.elementAt(labels.indexOf(paramString));
    }
    catch (Exception localException)
    {
      return null;
    }
  }
  
  public final static String getLabelForId(String paramString)
  {
    try
    {
      return (String)labels.elementAt(ids.indexOf(paramString));
    }
    catch (Exception localException)
    {
      return null;
    }
  }
  
  public final static Vector getLabels()
  {
    return labels;
  }
  
  public final static String getLabelAt(int paramInt)
  {
    try
    {
      return (String)labels.elementAt(paramInt);
    }
    catch (Exception localException)
    {
      return null;
    }
  }

  public final static int receiveChunk(String paramString)
  {
    if (paramString == null) return 1;
    String str;
    
    if (paramString.indexOf("<p=") != -1) {
      showText(StartupThread.gameLoading);
      pageName = TextUtil.extractAttribute(paramString, "p");
      
      try {
        str = TextUtil.extractAttribute(paramString, "c");
        partCount = Integer.parseInt(str);
      } catch(Exception e) {
        partCount = 1;
      }
      if (partCount == 1) {
        parsePage(paramString);
      } else {
        pendingData = paramString;
      }
    } else if (!paramString.startsWith("!")){
      pendingData += paramString;
      partCount--;
      if (partCount <= 1)
        parsePage(pendingData);
    } else {
      parsePage(paramString);
    }
    return 0;
  }

  private final static int parsePage(String paramString)
  {
    if (paramString == null) return 1;
    if (paramString.indexOf("<p=") != -1)
    {
      showText(StartupThread.gameLoading);
      pageName = TextUtil.extractAttribute(paramString, "p");
      
      String v = TextUtil.extractAttribute(paramString, "d");
      if ((v != null) && (v.length() >= 1))
      {
        v += ",";
        Tokenizer t = new Tokenizer(v);
        String s = null;
        while ((s = t.nextUntil(",")) != null)
        {
          try { 
            addUsedId(Integer.valueOf(s).intValue());
          } catch (Exception localException2) {}
        }
      }
      title = TextUtil.extractAttribute(paramString, "n");
      
      url = TextUtil.extractAttribute(paramString, "r");
      int i;
      if ((i = url.indexOf('.')) != -1)
        url = "http://" + StartupThread.hostPrefix + url.substring(i + 1, url.length());
      int k = 0;
      
      v = TextUtil.extractAttribute(paramString, "m");
      if (v != null) attributeCount = Integer.valueOf(v).intValue();
      
      v = TextUtil.extractAttribute(paramString, "s");
      int n;
      if (v != null)
      {
        int j = 0;
        k = 0;
        String str1 = v.substring(0, v.indexOf(","));
        String str2 = v.substring(v.indexOf(",") + 1, v.length());
        j = Integer.valueOf(str1).intValue();
        k = Integer.valueOf(str2).intValue();
        n = j;
        i = k;
        width = n;
        height = i;
      }
      String str3 = paramString;
      if ((i = paramString.indexOf("<e>")) != -1)
      {
        v = str3.substring(str3.indexOf("d="), str3.length());
        v = v.substring(v.indexOf("\">") + 2, v.indexOf("</e>"));
        String menuItem = null;
        String str4 = null;
        String str6 = null;
        int i2 = 0;
        Tokenizer tokenizer = null;
        
        int indicator = 1;
        int indicatorWidth = 10;
        String itemName = v.substring(1, v.indexOf("\">") + 2);
        // however the element list ends, the board index goes back to the first board below
        elements:
        while ((itemName != null) && (itemName.length() > 0))
        {
          indicator++;
          if (indicator >= indicatorWidth - 1) indicatorWidth++;
          createdCanvas.notifyUi(14, new Integer(indicator * 100 / indicatorWidth));
          boolean bool1 = false;
          String str10 = null;
        
          if (itemName != null)
          {
            i = itemName.indexOf("=");
            menuItem = itemName.substring(0, i);
            n = itemName.indexOf("\">");
            if (n == -1)
            {
              n = itemName.indexOf("\"/>");
              bool1 = true;
            }
            
            if ((i2 = itemName.indexOf(" m=")) != -1)
            {
              str10 = itemName.substring(i2 + 4, itemName.length());
              str10 = str10.substring(0, str10.indexOf("\""));
              currentIndex = Integer.valueOf(str10).intValue();
              n = i2 - 1;
            } else {
              currentIndex = 0;
            }
            
            String menuPath = itemName.substring(i + 2, n);
            
            //Teraz szukam tego obrazka
            Image image1 = getImage(menuPath);
            String imagePath;
            int screenWidth = Display.getScreenWidth();
            int height = Display.getScreenHeight();
            k=100;
            
            if (image1 == null) 
            {
               if(screenWidth < 160) k=100;
                else if(screenWidth >= 160 && screenWidth < 240) k=160;
                else if(screenWidth >= 240) k=240;
                if(screenWidth > height && Display.rotated == false)
                {
                   if(k == 240) k=160;
                   else if(k==160) k=100;
                }
                imagePath = url + menuPath + "-" + k + ".png";

                image1 = createdCanvas.getImage(imagePath);
                if (image1 != null) 
                  images.put(menuPath, image1);
                else {
                  createdCanvas.stopPlaying();
                  createdCanvas.showMessage(StartupThread.gameError);
                }
            }
            if ((menuItem != null) && (menuPath != null))
            {
              addEntry(menuItem, menuPath, bool1);
            }
            
            if (str10 != null)
              menuItem = menuItem + "-" + str10;
          }
          try
          {
            if ((k = v.indexOf("\">")) == -1)
              v = v.substring(v.indexOf("\"/>") + 2, v.length()); else
              v = v.substring(k + 1, v.length());
          } catch (Exception localException1) {}
          if (menuItem != null)
          {
            if (((k = v.indexOf("<")) == -1) && (v.length() < 2)) break elements;
            n = k == -1 ? v.length() : k;
            str6 = v.substring(1, n) + ",";
            if (!str6.equals(","))
            {
              tokenizer = new Tokenizer(str6);
              k = 0;
              while ((str4 = tokenizer.nextUntil(",")) != null)
              {
                try
                {
                  k = Integer.valueOf(str4).intValue();
                }
                catch (Exception localException3) {}
                if (bool1) {
                  setCell(menuItem, k);
                } else {
                  addItem(menuItem, k);
                }
                k = 0;
              }
            }
          }
          if ((k = v.indexOf("<")) == -1) break elements;
          v = v.substring(k, v.length());
          if ((k = v.indexOf("\">")) == -1) {
            itemName = v.substring(1, v.indexOf("\"/>") + 3);
          } else
            itemName = v.substring(1, k + 2);
        }
        currentIndex = 0;
      }
      createdCanvas.notifyUi(3, null);
    
      if ((i = paramString.indexOf("</p>")) == -1) paramString = null; else
        paramString = paramString.substring(paramString.indexOf("</p>") + "</p>".length(), paramString.length());
      Client.clearStatusText();
    }
    if (paramString != null && paramString.startsWith("!"))
    {
      String v = paramString;
      int t = 0;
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
  
  private final static int parseCommand(String paramString)
  {
    String str1 = null;
    int i = 0;
    if (paramString.indexOf(";") != -1)
    {
      String str2 = paramString.substring(0, paramString.indexOf(";"));
      if (str2.compareTo("!list") == 0)
      {
        try { paramString = paramString.substring("!list".length(), paramString.length()); } catch (Exception localException1)
        {
        }
        try { ids.removeAllElements(); labels.removeAllElements(); } catch (Exception localException2) {}
        Tokenizer v = new Tokenizer(paramString.substring(paramString.indexOf(";") + 1, paramString.length()));
        String k = new String();
        String l = new String();
        while ((k = v.nextToken()) != null) {
          if ((l = v.nextToken()) != null) {
            String str3 = l;
            ids.addElement(k);
            labels.addElement(str3);
          }
        }
        return 0;
      }if (str2.compareTo("!player") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        
        str2 = localStringTokenizer.nextToken();



        int j = currentIndex;
        if (str2.indexOf("-") != -1)
        {
          currentIndex = Integer.valueOf(str2.substring(str2.indexOf("-") + 1, str2.length())).intValue();
          str2 = str2.substring(0, str2.indexOf("-"));
        }
        String str4 = localStringTokenizer.nextToken();
        String str5 = localStringTokenizer.nextToken();
        String str6 = localStringTokenizer.nextToken();
        if (str2.indexOf(",") != -1)
        {
          str1 = str2;
          str1 += ",";
          Tokenizer str3=new Tokenizer(str1);

          while ((str1 = str3.nextUntil(",")) != null)
          {
            addSectionName(str1);
          }
          addCursor();
        } else {
          sectionNames = new String[1];
          sectionNames[0] = str2;
          setCell(str2, MenuItem.linearIndex(Integer.valueOf(str4).intValue(), Integer.valueOf(str5).intValue(), width));
        }
        
        showText(str6);
        currentIndex = j;
        playerTurn = true;
        
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if (str2.compareTo("!move") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        setCell(localStringTokenizer.nextToken(), MenuItem.linearIndex(Integer.valueOf(localStringTokenizer.nextToken()).intValue(), Integer.valueOf(localStringTokenizer.nextToken()).intValue(), width));
        
        showText(localStringTokenizer.nextToken());
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if (str2.compareTo("!delete") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        removeItem(localStringTokenizer.nextToken(), MenuItem.linearIndex(Integer.valueOf(localStringTokenizer.nextToken()).intValue(), Integer.valueOf(localStringTokenizer.nextToken()).intValue(), width));
        
        showText(localStringTokenizer.nextToken());
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if (str2.compareTo("!repeat") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        setCell(localStringTokenizer.nextToken(), MenuItem.linearIndex(Integer.valueOf(localStringTokenizer.nextToken()).intValue(), Integer.valueOf(localStringTokenizer.nextToken()).intValue(), width));
        
        showText(localStringTokenizer.nextToken());
        selectedSection = null;
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if (str2.compareTo("!change") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        String name = localStringTokenizer.nextToken();
        if ((name != null) && (name.length() > 1))
        {
          setCell(name, MenuItem.linearIndex(Integer.valueOf(localStringTokenizer.nextToken()).intValue(), Integer.valueOf(localStringTokenizer.nextToken()).intValue(), width));
          
          showText(localStringTokenizer.nextToken());
        }
        playerTurn = (!playerTurn);
        selectedSection = null;
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if (str2.compareTo("!add") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        addItem(localStringTokenizer.nextToken(), MenuItem.linearIndex(Integer.valueOf(localStringTokenizer.nextToken()).intValue(), Integer.valueOf(localStringTokenizer.nextToken()).intValue(), width));
        
        showText(localStringTokenizer.nextToken());
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if ((str2.compareTo("!stop") == 0) || (str2.compareTo("!end") == 0)) {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        localStringTokenizer.nextToken();
        localStringTokenizer.nextToken();
        localStringTokenizer.nextToken();
        String name = localStringTokenizer.nextToken();
        finishPage();
        showText(name);
        createdCanvas.stopPlaying();
        createdCanvas.notifyUi(15, name);
        return 0;
      }
      if (str2.compareTo("!message") == 0) {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        localStringTokenizer.nextToken();
        localStringTokenizer.nextToken();
        localStringTokenizer.nextToken();
        localStringTokenizer.nextToken();
        String message = localStringTokenizer.nextToken();
        String t = "<" + message;
        showText(t);
        createdCanvas.notifyUi(4, null);
        return 0;
      }
      if (str2.compareTo("!changeboard") == 0)
      {
        Tokenizer localStringTokenizer;
        (localStringTokenizer = new Tokenizer(paramString)).nextToken();
        int j = Integer.valueOf(localStringTokenizer.nextToken()).intValue();
        currentIndex = j;
        try {
          j = Integer.valueOf(localStringTokenizer.nextToken()).intValue();
        }
        catch (NumberFormatException localNumberFormatException) {
          j = 0;
        }
        
        createdCanvas.notifyUi(4, null);
        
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
        
        createdCanvas.notifyUi(4, null);
        Display.lockRefresh(false);
        
        return 0;
      }
      return 1;
    }
    if (paramString.indexOf("przyj\u0105\u0142") != -1) {
      String v = paramString.substring(2, paramString.indexOf("przyj\u0105\u0142") - 1);
      String value = null;
      int j = 0;
      if (v != null) j = Integer.valueOf(v).intValue();
      value = paramString.substring(paramString.indexOf("gry ") + new String("gry ").length(), paramString.indexOf("."));
      i = Integer.valueOf(paramString.substring(paramString.indexOf("[") + 1, paramString.indexOf("/"))).intValue();
      int k = Integer.valueOf(paramString.substring(paramString.indexOf("/") + 1, paramString.indexOf("]"))).intValue();
      if (i == k)
      {
        Client.clearStatusText();
        
        createdCanvas.sendInvitation(j, value, true);
      } else {
        Client.setStatusText(StartupThread.waitingFor + " " + (k - i) + " " + StartupThread.players);
      }
      return 0;
    }
    if (paramString.indexOf("odrzuci\u0142") != -1) {
      Client.clearStatusText();
      
      createdCanvas.stopPlaying();
      String str7;
      if ((str7 = getIdForLabel(pageName = paramString.substring(paramString.indexOf("do gry ") + new String("do gry ").length(), paramString.indexOf(".")))) == null) {
        return 0;
      }
      title = str7;
      createdCanvas.setPlaying(777, title);
      createdCanvas.notifyUi(1, null);
      return 0;
    }
    if ((paramString.indexOf("Wys\u0142a\u0142em") != -1) && (paramString.indexOf("zaproszenie do gry.") != -1)) {
      String v = paramString.substring(paramString.indexOf("Wys\u0142a\u0142em") + new String("Wys\u0142a\u0142em").length() + 1, paramString.length());
      String k = v.substring(0, v.indexOf(" "));
      Client.setStatusText(k + " " + StartupThread.gameWaiting);
      return 0;
    }
    return 1;
  }
  
  public static void handleRequest(int p, String message)
  {
    String value = null;
    Contact kontakt;
    if(message.indexOf(StartupThread.gameInvitesYou) != -1) {
      String name;
      if(message.indexOf("?") == -1) return;
      pageName = message.substring(StartupThread.gameInvitesYou.length(), message.indexOf("?"));
      if((kontakt = createdCanvas.getContactById(p)) != null) 
        name = kontakt.nickname;
      else name = String.valueOf(p);
      String str7;
      if ((str7 = getIdForLabel(pageName)) == null) {
        return;
      }
      title = str7;
      createdCanvas.setPlaying(p, str7); 
      value = StartupThread.gameInvitation + pageName;
      value += ". "; value += StartupThread.gameDoYouWantPlay;
      createdCanvas.notifyUi(2, name+value);
      
    }
  }
  
  public static int getCurrentIndex()
  {
    return currentIndex;
  }
}
