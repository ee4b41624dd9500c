package renralia;

import javax.microedition.midlet.MIDlet;

import unnamed.Display;
import unnamed.Client;

public class MainMidlet extends MIDlet {
  Display  ui;
  ContactsScreen theme;
  Client theSession = null;
  private boolean started = false;

  public void startApp() {
    ui= new Display(this);
    if (!started){                  
      theSession = new Client();
      theSession.attachStores();
      StartupThread startup;
      (startup=new StartupThread(this)).start();
      started = true;
    }
    else{
      Display.resume();
      Display.setSuspended(false);
      Display.setPaused(false);            
    }
  }

  public void pauseApp(){
    Display.setPaused(true);   
  }
  
  protected void destroyApp(boolean unconditional){
    theSession.shutdown(false);
    System.gc();
    super.notifyDestroyed();
  }

}
