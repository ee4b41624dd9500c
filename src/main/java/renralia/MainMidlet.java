/*
 * Application entry point. The first startApp creates the client, attaches its stores and starts
 * StartupThread. Later calls, after a pause, resume the display instead. A new Display is built on
 * every startApp.
 */
package renralia;

import javax.microedition.midlet.MIDlet;

import unnamed.Display;
import unnamed.Client;

public class MainMidlet extends MIDlet {
  Display  display;
  ContactsScreen contactsScreen;
  Client session = null;
  private boolean started = false;

  public void startApp() {
    display= new Display(this);
    // startApp runs again after pauseApp, so the started flag keeps client creation and the
    // startup thread to the first call.
    if (!started){                  
      session = new Client();
      session.attachStores();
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
    // The client is shut down before the platform is told the MIDlet is done.
    session.shutdown(false);
    System.gc();
    super.notifyDestroyed();
  }

}
