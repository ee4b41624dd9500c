/*
 * Runs the main screen that shows either the contact list or one open chat, plus the status bar
 * and a row of chat tabs. Its children vector is itemList, which has five slots: header/banner,
 * top bar (either the status bar or the progress header), chat tabs, a list slot holding
 * contactsView or chatView, and a slot for the message input field while a chat is open.
 * handleCommand applies numbered commands under the display lock, onEvent turns key and soft-key
 * input into chat, status and group actions, and onTick drives the clock, the advert countdown and
 * the idle detail popup. Rebuilds flow from rebuildContacts to rebuildChats to appendMessages,
 * reusing existing items by position. Static dialogs such as menuDialog exist only after the
 * constructor has run, so showMessage must not be called before that.
 */
package renralia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Cell;
import unnamed.Contact;
import unnamed.Display;
import unnamed.Entry;
import unnamed.Form;
import unnamed.Client;
import unnamed.Message;
import unnamed.Record;
import unnamed.Registry;
import unnamed.TextUtil;
import unnamed.Throttle;
import unnamed.UiComponent;
import unnamed.UiItem;

public final class ContactsScreen extends Form {
   /**
    * Created by the constructor; command 39 shows it with a text and blocks input, and command 38
    * hides it again.
    */
   static Form progressDialog;

   /**
    * Position within the letters of the last pressed keypad digit; reset to 0 when a different
    * digit is pressed.
    */
   private int keyCycle = 0;

   /**
    * Key code of the last keypad digit used for type-ahead, compared with the next one to decide
    * whether to keep cycling.
    */
   private int lastKey = 0;

   /**
    * Replaced in the constructor by Display.getPadding(); callers use it doubled or quadrupled as
    * margins.
    */
   static int padding = 1;

   /**
    * Secondary screen for accounts, profiles and contact details; created at the end of the
    * constructor after all static items exist.
    */
   private MainScreen detailScreen;

   /**
    * Set by the constructor, so getInstance returns null until a ContactsScreen has been built.
    */
   private static ContactsScreen instance;

   /**
    * uin of the conversation shown in the list slot, or -1 while the contact list is shown;
    * selectChat is the only place that changes it.
    */
   private int openChat = -1;

   /**
    * List of message rows for the open chat; its tag counts how many messages of the current
    * conversation have already been appended, so appendMessages continues from there.
    */
   public UiItem chatView = null;

   /**
    * One shared label placed in every incoming message header row; appendMessages sets its text to
    * the contact's nickname or uin.
    */
   private UiItem descLabel = null;

   /**
    * Row height copied from StartupThread.lineHeight in the constructor; used for list rows, menu
    * entries and the detail dialog.
    */
   static int itemHeight = 0;

   /**
    * Screen width minus two paddings, the width of one image and the width of "00:00:00" in font
    * 1; the result caps descLabel.
    */
   private int labelWidth;

   /**
    * Height left for the list slot after the four bars; onOpen also subtracts the input field
    * height while a chat is open.
    */
   private int listHeight = 0;

   /**
    * Number of tabs counted as newly unread; when it drops back to 0 the leading status icon stops
    * animating.
    */
   private int unreadCount = 0;

   /**
    * True while slot 1 of itemList holds onlineHeader instead of topMenuBar; keeps
    * showOnlineHeader from redoing the swap.
    */
   private boolean headerShown = false;

   private Client session;

   private static UiItem menuRoot;

   private static Form menuDialog;

   private static UiItem confirmRoot;

   static Form confirmDialog;

   /**
    * Set by command 16 and consumed by the next onOpen, which then loads the banner and the
    * one-time advert.
    */
   private boolean refreshPending = false;

   private static Form alertForm;

   private static UiItem alertRoot;

   private static UiItem alertItem;

   /**
    * Display.currentTime when the advert dialog was shown; onTick measures the five-second
    * countdown from it.
    */
   private static long alertStartTime;

   private static UiItem countdownLabel;

   private static UiItem countdownGauge;

   private static UiItem accountLabel;

   /**
    * Banner item decoded in onOpen and placed alone in headerBar; selecting it opens the banner
    * link in onEvent.
    */
   static UiItem pendingItem;

   public Image defaultAvatar = null;

   public Image customAvatar = null;

   static UiItem headerBar;

   private static UiItem topMenuBar;

   private static UiItem chatTabs;

   private static UiItem contactsView;

   private UiItem descriptionField;

   private static UiItem toolbar;

   private static UiItem statusMenu;

   private static UiItem selectedInfo;

   private static UiItem infoMenu;

   /**
    * Backing vector for this form's children, filled in the constructor with five slots; slots 1,
    * 3 and 4 are swapped in place to change what the screen shows.
    */
   private static Vector itemList = new Vector(5);

   private static UiItem onlineHeader;

   private static UiItem titleItem;

   private static UiItem titleLabel;

   private static UiItem subtitleLabel;

   private static UiItem progressBar;

   private static UiItem leadingIcon;

   private static UiItem numberLabel;

   private static UiItem openParen;

   private static UiItem closeParen;

   private static UiItem statusText;

   private static UiItem statusGroup;

   /**
    * The four throttles are registered with Display in the constructor and passed to items through
    * setAnimation; longThrottle.isReady also gates the clock refresh in onTick.
    */
   static Throttle blinkThrottle = new Throttle(1000);

   static Throttle shortThrottle = new Throttle(200);

   static Throttle longThrottle = new Throttle(60000);

   private static Throttle emoticonThrottle = new Throttle(600);

   private static Form detailDialog;

   private static UiItem detailTitle;

   private static UiItem detailBadge;

   private static UiItem detailBody;

   /**
    * Accumulates tick time while a contact is selected in the list; past 2000 the detail popup
    * opens and the count restarts from 0.
    */
   private static long idleTime = 0L;

   private static UiItem actionList;

   private static UiItem cancelCommand;

   private static UiItem availableItem;

   private static UiItem busyItem;

   private static UiItem invisibleItem;

   private static UiItem offlineItem;

   private static Form actionForm;

   private static Form contactForm;

   /**
    * Counts ticks so that session.processQueues runs only on every fifth onTick call.
    */
   private int tickCounter = 0;

   /**
    * Every command runs while holding Display's lock, so several cases block inside
    * Display.showForm while keeping it. For the yes/no confirmDialog the code takes result 1 as
    * acceptance and, where it checks, 2 as refusal; any other result does nothing.
    */
   public final void handleCommand(int command, Object arg) {
      synchronized (Display.getLock()) {
         switch (command) {
            case 1:
               // Command 1: on acceptance of the refusal text, a new invitation is sent with -1
               // and no text.
               confirmDialog.showDialog(null, StartupThread.gameRefused);
               if (Display.showForm(confirmDialog) == 1) {
                  session.sendInvitation(-1, null, true);
               }
               break;
            case 2: {
               // Command 2: arg is the question; acceptance resets the game screen and resumes
               // play, refusal sends the not-playing answer.
               confirmDialog.showDialog(null, (String)arg);
               int result;
               if ((result = Display.showForm(confirmDialog)) == 1) {
                  ContactListScreen.getInstance().reset();
                  session.resumePlaying();
                  break;
               }

               if (result == 2) {
                  session.sendNoPlaying();
               }
               break;
            }
            case 3:
               ContactListScreen.getInstance().rebuild();
               break;
            case 4:
               ContactListScreen.getInstance();
               ContactListScreen.fillGrid();
               break;
            case 7:
               if (arg != null) {
                  ContactListScreen.getInstance().addMessage((String)arg);
               }
               break;
            case 8:
               if (arg != null) {
                  ((Integer)arg).intValue();
               }
               break;
            case 9:
               // Command 9 clears the header progress, optionally sets its text from arg, then
               // puts the header in slot 1.
               onlineHeader.setProgress(null, 0);
               if (arg != null) {
                  onlineHeader.setText((String)arg);
               }

               this.showOnlineHeader();
               break;
            case 10:
               this.showTopMenuBar();
               break;
            case 11:
               if (arg != null) {
                  this.showOnlineHeader();
                  onlineHeader.setTag(((Integer)arg).intValue());
                  onlineHeader.invalidate();
               }
               break;
            case 12:
               if (arg != null) {
                  this.showOnlineHeader();
                  // Command 12 carries an int array, of which only element 0 is used as the
                  // progress tag.
                  int progress = ((int[])arg)[0];
                  onlineHeader.setTag(progress);
                  onlineHeader.invalidate();
               }
               break;
            case 13:
               if (arg != null) {
                  this.showOnlineHeader();
                  onlineHeader.setText((String)arg);
               }
               break;
            case 14:
               if (arg != null) {
                  ContactListScreen.getInstance().showProgress(((Integer)arg).intValue());
               }
               break;
            case 15: {
               // Command 15: an optional reason from arg gets a newline before the play-again
               // question, e.g. "Lost" becomes "Lost\n" plus the question. This screen comes back
               // only if the game screen is current and, on acceptance, playNext returned false.
               String msg = "";
               if (arg != null) {
                  msg = (String)arg + "\n";
               }

               String finalMsg = msg + StartupThread.gameDoYouWantPlayAgain;
               confirmDialog.showDialog(null, finalMsg);
               if (Display.showForm(confirmDialog) == 1) {
                  ContactListScreen.getInstance().reset();
                  if (!session.playNext() && Display.getCurrent() == ContactListScreen.getInstance()) {
                     Display.show(this);
                  }
                  break;
               }

               if (Display.getCurrent() == ContactListScreen.getInstance()) {
                  Display.show(this);
               }
               break;
            }
            case 16:
               // Command 16 only defers the work: the banner and advert are loaded by the next
               // onOpen.
               this.refreshPending = true;
               break;
            case 17:
               Display.show(this);
               break;
            case 18:
               detailScreen.setPage(MainScreen.accountListPage, MainScreen.accountListSoftKeys);
               Display.show(detailScreen);
               break;
            case 19:
               this.updateHeader();
               this.rebuildContacts();
               break;
            case 20: {
               // Command 20 shows arg, then asks for a password of up to 16 characters; cancelling
               // stores an empty string as the account password.
               Entry entry = session.getCurrentAccount();
               String message = (String)arg;
               showMessage(message);
               String title;
               if ((title = Display.promptText(StartupThread.password, null, 16, 65536)) == null) {
                  title = "";
               }

               entry.setPassword(title);
               break;
            }
            case 21:
               confirmDialog.showDialog(null, (String)arg);
               if (Display.showForm(confirmDialog) == 1) {
                  session.importContacts();
               }
               break;
            case 22: {
               // The account list page is set first so that any result other than 1 or 2 still
               // leaves detailScreen on a sensible page; 2 switches to registration, 1 opens a new
               // Entry built from the account list.
               detailScreen.setPage(MainScreen.accountListPage, MainScreen.accountListSoftKeys);
               confirmDialog.showDialog(null, StartupThread.newUserQuestion2);
               int result;
               if ((result = Display.showForm(confirmDialog)) == 2) {
                  detailScreen.setPage(MainScreen.registerPage, MainScreen.registerSoftKeys);
               } else if (result == 1) {
                  Entry entry = new Entry(session.getAccountList());
                  detailScreen.showAccount(entry);
               }

               Display.show(detailScreen);
               break;
            }
            case 23: {
               // Command 23 puts the image in slot 0 of tokenImage's children, replacing any
               // earlier one, shows it and hides the hint; a null image changes nothing.
               Image tipImage = (Image)arg;
               if (tipImage != null) {
                  if (MainScreen.tokenImage.children.size() == 0) {
                     MainScreen.tokenImage.children.addElement(tipImage);
                  } else {
                     MainScreen.tokenImage.children.setElementAt(tipImage, 0);
                  }

                  MainScreen.tokenImage.setHidden(false);
                  MainScreen.tokenImage.measure();
                  MainScreen.tokenImage.invalidate();
                  MainScreen.tokenHint.setHidden(true);
                  detailScreen.invalidate();
               }
               break;
            }
            case 44:
               // Command 44 starts the progress icon only while keys are locked (onTick stops it
               // again once unlocked) and then falls through to the chat-tab rebuild with message
               // refresh.
               if (Display.isKeyLocked()) {
                  progressBar.startAnimation();
               }
               // falls through
            case 24:
               this.rebuildChats(true);
               break;
            case 25:
               this.rebuildContacts();
               break;
            case 26: {
               // Command 26 shows search results by reusing existing rows by position: with 3 rows
               // and 5 matches, rows 0 to 2 get new text and 2 rows are appended; with 2 matches,
               // rows 0 and 1 are updated and setSize(2) drops the rest. No match also shows the
               // no-results message.
               Vector children = MainScreen.searchResults.children;
               Vector matches = (Vector)arg;
               if (matches.size() == 0) {
                  showMessage(StartupThread.noResults);
               }

               for (int i = 0; i < matches.size(); i++) {
                  Record match = (Record)matches.elementAt(i);
                  UiItem statusIcon = null;
                  // The info line is the id followed by the non-null fields in the order nickname,
                  // first name, birth year, city; id 123 with only a city "Oslo" gives "123,
                  // Oslo".
                  String infoLine = Integer.toString(match.id);
                  if (match.nickname != null) {
                     infoLine = infoLine + ", " + match.nickname;
                  }

                  if (match.firstName != null) {
                     infoLine = infoLine + ", " + match.firstName;
                  }

                  if (match.birthYear != null) {
                     infoLine = infoLine + ", " + match.birthYear;
                  }

                  if (match.city != null) {
                     infoLine = infoLine + ", " + match.city;
                  }

                  UiItem row;
                  if (i >= children.size()) {
                     // A new row holds the status icon at child 0 and the info label at child 1;
                     // the reuse branch below depends on that order.
                     row = UiItem.createRow(itemHeight, 537395200L);
                     statusIcon = UiItem.createImageItem(StartupThread.iconImages[6], -1, -1, 0L);
                     row.children.addElement(statusIcon);
                     row.children.addElement(UiItem.createLabel(infoLine, -1, 2097152L, 0));
                     children.addElement(row);
                     row.setAnimation(shortThrottle);
                  } else if ((row = (UiItem)children.elementAt(i)) != null) {
                     statusIcon = (UiItem)row.children.elementAt(0);
                     UiItem infoText = (UiItem)row.children.elementAt(1);
                     infoText.setCaption(infoLine, -1);
                  }

                  row.setTag(match.id);
                  row.setHidden(false);
                  // setStatusIcon ignores a null icon, which is the case when a reused slot was
                  // null.
                  setStatusIcon(statusIcon, match.status);
                  row.setTag(match.id);
               }

               children.setSize(matches.size());
               MainScreen.searchResults.setFocusIndex(detailScreen, 0);
               MainScreen.searchResults.invalidate();
               break;
            }
            case 27:
               this.showOnlineHeader();
               // Command 27 shows the progress header and locks the UI; 28 and 29 bring back the
               // status bar, refresh it and unlock, with 28 also rebuilding the contact list.
               Display.setUiLocked(true);
               break;
            case 28:
               this.showTopMenuBar();
               this.updateHeader();
               this.rebuildContacts();
               Display.setUiLocked(false);
               break;
            case 29:
               this.showTopMenuBar();
               this.updateHeader();
               Display.setUiLocked(false);
               break;
            case 30:
               this.updateHeader();
               break;
            case 31:
               showMessage(StartupThread.wrongPassword);
               break;
            case 32: {
               String newMode = (String)arg;
               // Command 32: arg is the new group name written into the label at child 0 of the
               // group menu tab; focus goes back to the first contact.
               UiItem labelItem = (UiItem)statusMenu.children.elementAt(0);
               labelItem.setCaption(newMode, -1);
               statusMenu.invalidate();
               contactsView.setFocusIndex(this, 0);
               break;
            }
            case 33:
               if (arg != null) {
                  showMessage((String)arg);
               }
               break;
            case 34:
               if (arg != null) {
                  // Command 34: element 0 is the question and element 1 the URL opened on
                  // acceptance.
                  String[] urlData = (String[])arg;
                  confirmDialog.showDialog(null, urlData[0]);
                  if (Display.showForm(confirmDialog) == 1) {
                     Display.openUrl(urlData[1]);
                  }
               }
               break;
            case 35:
               if (arg != null) {
                  confirmDialog.showDialog(null, (String)arg);
                  // Command 35 builds a payment menu from fields of StartupThread.paymentUrl:
                  // "text" is the header, then pairs "num1"/"desc1", "num2"/"desc2" and so on
                  // while the string still contains "numN". With num1 and num2 present the menu
                  // gets two entries and stops when "num3" is not found.
                  if (Display.showForm(confirmDialog) == 1 && StartupThread.paymentUrl != null) {
                     UiItem menu = UiItem.createList(0, 0L);
                     UiItem header = UiItem.createText(Display.getField(StartupThread.paymentUrl, "text"), -1, itemHeight, 536870912L, 1);
                     menu.children.addElement(header);
                     int index = 1;

                     for (int startIdx = StartupThread.paymentUrl.indexOf("num" + 1);
                        startIdx != -1;
                        startIdx = StartupThread.paymentUrl.indexOf("num" + index)
                     ) {
                        // An entry whose number does not parse is skipped by the catch, and index
                        // still advances so the loop moves on to the next pair.
                        try {
                           String numberStr = Display.getField(StartupThread.paymentUrl, "num" + index);
                           String descStr = Display.getField(StartupThread.paymentUrl, "desc" + index);
                           UiItem numberItem = UiItem.createText(descStr, -1, itemHeight, 539492353L, 0);
                           numberItem.setTag(Integer.parseInt(numberStr));
                           menu.children.addElement(numberItem);
                        } catch (Exception ignored) {
                        }

                        ++index;
                     }

                     Form smsForm = Form.createPopup(0, 0, -1, -1, menu, null);
                     // Minus binds tighter than the shift, so this is (width - popupWidth) / 2; a
                     // 240-wide screen and 180-wide popup give x = 30.
                     smsForm.setPosition(width - smsForm.getWidth() >> 1, height - smsForm.getHeight() >> 1);
                     UiItem smsMenu;
                     Record account;
                     // The SMS body is the "sms" field followed by the current account id, sent to
                     // the number kept in the chosen entry's tag; a failed send shows the text and
                     // number in an error message.
                     if ((smsMenu = Display.waitForSelection(smsForm)) != null && (account = session.getCurrentAccount()) != null) {
                        String text = Display.getField(StartupThread.paymentUrl, "sms") + Integer.toString(account.id);
                        String number = String.valueOf(smsMenu.getTag());
                        if (!Display.sendSms(number, text)) {
                           showMessage(StartupThread.smsError + text + StartupThread.smsError2 + number);
                        }
                     }
                  }
               }
               break;
            case 37:
               Display.show(this);
               break;
            case 38:
               Display.hideForm(progressDialog);
               break;
            case 39:
               if (arg != null) {
                  progressDialog.showDialog(null, (String)arg);
                  Display.setCurrentForm(progressDialog);
                  Display.setInputBlocked(true);
               }
               break;
            case 40:
               if (arg != null) {
                  // Command 40 shows the image in a full-screen form with a single OK key; a null
                  // arg shows the bad-image message instead.
                  Image image = (Image)arg;
                  Form imageDialog;
                  if (image == null) {
                     imageDialog = null;
                  } else {
                     (imageDialog = new Form(0, 0, Display.getScreenWidth(), Display.getScreenHeight(), 4432406249472L)).setBackground(Display.images[17]);
                     UiItem imageItem = UiItem.createImageItem(image, -1, -1, 0L);
                     imageDialog.children.addElement(imageItem);
                     imageDialog.setBottomBar(UiItem.createSoftKeys(null, UiItem.createLabel(Display.okLabel, -1, 524288L, 1), null));
                  }

                  Display.showForm(imageDialog);
                  break;
               }

               showMessage(StartupThread.badImage);
               break;
            case 41: {
               // Command 41 fills the profile fields from the first record only; gender 1 checks
               // female, 2 checks male, and any other value leaves both unchecked.
               Vector accounts = (Vector)arg;
               Record account;
               if ((account = (Record)accounts.elementAt(0)) != null) {
                  MainScreen.profileBirthYearField.getInputField().setText(account.birthYear);
                  MainScreen.profileCityField.getInputField().setText(account.city);
                  MainScreen.profileFirstNameField.getInputField().setText(account.firstName);
                  MainScreen.femaleCheck.setChecked(false);
                  MainScreen.maleCheck.setChecked(false);
                  if (account.gender == 1) {
                     MainScreen.femaleCheck.setChecked(true);
                  } else if (account.gender == 2) {
                     MainScreen.maleCheck.setChecked(true);
                  }

                  MainScreen.profileLastNameField.getInputField().setText(account.lastName);
                  MainScreen.profileNickField.getInputField().setText(account.nickname);
               }
               break;
            }
            case 45:
               if (arg != null) {
                  confirmDialog.showDialog(null, StartupThread.publicCatComp);
                  if (Display.showForm(confirmDialog) == 1) {
                     // Command 45: on acceptance detailScreen is told to return to this screen,
                     // shows the account given in arg and pushes the profile page.
                     detailScreen.returnToMain = true;
                     detailScreen.showAccount((Entry)arg);
                     detailScreen.pushPage(MainScreen.profilePage, MainScreen.profileSoftKeys);
                  }
               }
               break;
            case 46:
               detailScreen.owner = null;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Static helper that blocks on the OK-only dialog; it needs menuDialog, which the constructor
    * creates.
    */
   public static void showMessage(String message) {
      menuDialog.showDialog(null, message);
      Display.showForm(menuDialog);
   }

   /**
    * The password is asked only when the account does not save it and is not the current account;
    * a cancelled prompt or a mismatch shows the wrong-password message and returns false, every
    * other path returns true.
    */
   public final boolean verifySession(Entry info) {
      synchronized (Display.getLock()) {
         if (!info.savePassword && session.getCurrentAccountId() != info.id) {
            showMessage(StartupThread.passwordPrompt);
            String rawPassword = Display.promptText(StartupThread.password, null, 16, 65536);
            if (rawPassword == null || !rawPassword.equals(info.getPassword())) {
               showMessage(StartupThread.wrongPassword);
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Puts the progress header into slot 1; the flag makes repeated calls cheap and keeps the slot
    * from being rewritten.
    */
   private void showOnlineHeader() {
      if (!this.headerShown) {
         itemList.setElementAt(onlineHeader, 1);
         this.headerShown = true;
         onlineHeader.invalidate();
      }
   }

   /**
    * Unlike showOnlineHeader this swaps back unconditionally and clears the flag so the next
    * showOnlineHeader works again.
    */
   private void showTopMenuBar() {
      itemList.setElementAt(topMenuBar, 1);
      this.headerShown = false;
      topMenuBar.invalidate();
   }

   /**
    * Maps presence codes 2, 3, 4, 5, 20, 21 and 22 to icon images and puts the result in child 0
    * of the item; any other code uses iconImages[6], the same image the offline status row uses. A
    * null item is ignored.
    */
   private static void setStatusIcon(UiItem avatarIcon, int presenceStatus) {
      if (avatarIcon == null) {
         return;
      }

      avatarIcon.children.elementAt(0);
      Image img;
      switch (presenceStatus) {
         case 2:
            img = StartupThread.iconImages[0];
            break;
         case 3:
            img = StartupThread.iconImages[2];
            break;
         case 4:
            img = StartupThread.iconImages[1];
            break;
         case 5:
            img = StartupThread.iconImages[3];
            break;
         case 20:
            img = StartupThread.iconImages[4];
            break;
         case 21:
            img = StartupThread.iconImages[7];
            break;
         case 22:
            img = StartupThread.iconImages[5];
            break;
         default:
            img = StartupThread.iconImages[6];
            break;
      }

      avatarIcon.children.setElementAt(img, 0);
      avatarIcon.invalidate();
   }

   /**
    * Lists the header plus each non-empty last description; the popup opens only when at least one
    * description exists (size above 1, the header counts). A chosen text is copied into the
    * description field and true returned; no choice or no history returns false.
    */
   private boolean showActionMenu() {
      UiItem actionMenu = UiItem.createList(-1, 0L);
      actionMenu.children.addElement(UiItem.createText(StartupThread.lastDesc, -1, itemHeight, 131072L, 1));
      Entry info = session.getCurrentAccount();

      for (int index = 0; index < info.lastDescriptions.length; index++) {
         if (info.lastDescriptions[index] != null && info.lastDescriptions[index].length() > 0) {
            actionMenu.children.addElement(UiItem.createText(info.lastDescriptions[index], -1, itemHeight, 524288L, 0));
         }
      }

      UiItem selected;
      if (actionMenu.children.size() > 1
         && (selected = Display.selectItem(Form.createPopup(0, 0, -1, -1, actionMenu, null), contactsView, 131072)) != null) {
         actionList.setText(selected.getText());
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds all shared items and dialogs once and stores them in static fields, so every later
    * call depends on this constructor having run.
    */
   public ContactsScreen() {
      progressDialog = Form.createWindow(10, 10, 200, 100);
      instance = this;
      padding = Display.getPadding();
      Display.throttles.addElement(blinkThrottle);
      Display.throttles.addElement(shortThrottle);
      Display.throttles.addElement(longThrottle);
      Display.throttles.addElement(emoticonThrottle);
      session = Client.getInstance();
      itemHeight = StartupThread.lineHeight;
      if (StartupThread.advEnabled) {
         // With adverts enabled the header bar gets the advert background's height, otherwise it
         // starts zero-high until onOpen places a banner.
         headerBar = UiItem.createRow(StartupThread.advBackground.getHeight(), 68719476736L);
         headerBar.setBackground(StartupThread.advBackground);
      } else {
         headerBar = UiItem.createRow(0, 0L);
      }

      if (StartupThread.emoticons != null) {
         Enumeration el = StartupThread.emoticons.elements();

         while (el.hasMoreElements()) {
            UiItem tag;
            if ((tag = (UiItem)el.nextElement()) != null) {
               tag.setAnimation(emoticonThrottle);
            }
         }
      }

      topMenuBar = UiItem.createRow(StartupThread.topMenuImage.getHeight(), 524288L);
      topMenuBar.setBackground(StartupThread.topMenuImage);
      numberLabel = UiItem.createLabel(null, -1, 0L, 0);
      openParen = UiItem.createLabel(" (", -1, 65536L, 0);
      closeParen = UiItem.createLabel(") ", -1, 65536L, 0);
      statusText = UiItem.createLabel(null, -1, 2162688L, 0);
      statusText.setAnimation(shortThrottle);
      statusGroup = UiItem.createBox(-1, itemHeight, 65536L);
      statusGroup.children.addElement(openParen);
      statusGroup.children.addElement(statusText);
      statusGroup.children.addElement(closeParen);
      statusGroup.setHidden(true);
      leadingIcon = UiItem.createImageItem(StartupThread.iconImages[6], -1, -1, 0L);
      // leadingIcon carries two images, the status icon at child 0 (replaced by setStatusIcon and
      // updateHeader) and iconImages[8] after it, and animates on the blink throttle.
      leadingIcon.children.addElement(StartupThread.iconImages[8]);
      leadingIcon.setAnimation(blinkThrottle);
      topMenuBar.children.addElement(leadingIcon);
      topMenuBar.children.addElement(numberLabel);
      topMenuBar.children.addElement(statusGroup);
      chatTabs = UiItem.createRow(Display.images[28].getHeight(), 134217728L);
      chatTabs.setBackground(Display.images[30]);
      // The group menu is tab 0 of chatTabs and keeps tag -1; conversation tabs follow from index
      // 1, and indexOfItem(chatTabs.children, -1) therefore finds this tab at 0.
      statusMenu = UiItem.createBox(Display.images[28].getWidth(), Display.images[28].getHeight(), 537395201L);
      statusMenu.setTag(-1);
      statusMenu.setBackground(Display.images[29]);
      UiItem statusLabel = UiItem.createLabel(StartupThread.menuList, -1, 2162688L, 0);
      statusLabel.setAnimation(shortThrottle);
      statusMenu.children.addElement(statusLabel);
      chatTabs.children.addElement(statusMenu);
      titleItem = UiItem.createLabel(Client.formatTimeShort(), -1, 0L, 0);
      UiItem numContainer = UiItem.createBox(-1, -1, 786432L);
      // leadingIcon is also added to the right soft-key box, so the same item appears both in the
      // status bar and in the toolbar.
      numContainer.children.addElement(leadingIcon);
      numContainer.children.addElement(UiItem.createLabel(StartupThread.menuStatus, -1, 524288L, 1));
      numContainer.measure();
      toolbar = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuMain, -1, 524288L, 1), titleItem, numContainer);
      // Starting list height is the form height minus the header, status bar, tabs and toolbar
      // heights; onOpen and onResize recompute it from the screen height.
      this.listHeight = height - headerBar.getHeight() - topMenuBar.getHeight() - chatTabs.getHeight() - toolbar.getHeight();
      contactsView = UiItem.createList(this.listHeight, 137472507904L);
      contactsView.setBackground(StartupThread.listBackground);
      this.descriptionField = UiItem.createTextField(null, 1300, 0, 100, 0L, 0);
      // Slot order is fixed: 0 header, 1 top bar, 2 tabs, 3 list, 4 input field (empty here);
      // later code addresses slots 1, 3 and 4 by index.
      itemList.addElement(headerBar);
      itemList.addElement(topMenuBar);
      itemList.addElement(chatTabs);
      itemList.addElement(contactsView);
      itemList.addElement(null);
      onlineHeader = UiItem.createProgressBar(-1, 0L, 0);
      int timeLabelWidth = Display.stringWidth("00:00:00", 1);
      this.labelWidth = width - (padding << 1) - Display.images[21].getWidth() - timeLabelWidth;
      this.descLabel = UiItem.createLabel(null, this.labelWidth, 65536L, 1);
      this.chatView = UiItem.createList(this.listHeight, 142304346112L);
      this.chatView.setBackground(StartupThread.listBackground);
      infoMenu = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSend, -1, 524288L, 1), titleItem, UiItem.createLabel(StartupThread.menuClose, -1, 524288L, 1));
      this.setBottomBar(toolbar);
      // The detail dialog is three quarters of the width and two rows high, centred; a 240 by 320
      // screen with rows of 20 gives 180 by 40 at (30, 140).
      int dialogWidth = width * 3 / 4;
      int dialogHeight = itemHeight << 1;
      detailDialog = Form.createWindow((width >> 1) - (dialogWidth >> 1), (height >> 1) - (dialogHeight >> 1), dialogWidth, dialogHeight);
      detailTitle = UiItem.createLabel(null, dialogWidth >> 1, 1114112L, 1);
      detailTitle.setAnimation(shortThrottle);
      detailBadge = UiItem.createLabel(null, dialogWidth >> -4, 1310720L, 1);
      detailBadge.setAnimation(shortThrottle);
      UiItem titleGroup = UiItem.createRow(Display.images[27].getHeight(), 536870912L);
      titleGroup.setBackground(Display.images[27]);
      titleGroup.children.addElement(detailTitle);
      titleGroup.children.addElement(detailBadge);
      detailDialog.children.addElement(titleGroup);
      detailBody = UiItem.createList(itemHeight, 536870912L);
      detailDialog.children.addElement(detailBody);
      availableItem = UiItem.createRow(itemHeight, 524289L);
      availableItem.children.addElement(UiItem.createImageItem(StartupThread.iconImages[0], -1, -1, 0L));
      availableItem.children.addElement(UiItem.createLabel(StartupThread.menuAvailable, -1, 0L, 0));
      busyItem = UiItem.createRow(itemHeight, 524289L);
      busyItem.children.addElement(UiItem.createImageItem(StartupThread.iconImages[2], -1, -1, 0L));
      busyItem.children.addElement(UiItem.createLabel(StartupThread.menuBusy, -1, 0L, 0));
      invisibleItem = UiItem.createRow(itemHeight, 524289L);
      invisibleItem.children.addElement(UiItem.createImageItem(StartupThread.iconImages[4], -1, -1, 0L));
      invisibleItem.children.addElement(UiItem.createLabel(StartupThread.menuInvisible, -1, 0L, 0));
      offlineItem = UiItem.createRow(itemHeight, 524289L);
      offlineItem.children.addElement(UiItem.createImageItem(StartupThread.iconImages[6], -1, -1, 0L));
      offlineItem.children.addElement(UiItem.createLabel(StartupThread.menuNotAvailable, -1, 0L, 0));
      // Popup order is the editable description, the last-descriptions entry, then the four status
      // rows; picking the last-descriptions entry makes onEvent open the history popup and then
      // reopen this one.
      actionList = UiItem.createTextField(StartupThread.defaultDescription, 70, 0, 10, 1048576L, 0);
      actionList.setAnimation(shortThrottle);
      cancelCommand = UiItem.createText(StartupThread.lastDesc, -1, itemHeight, 2752512L, 0);
      UiItem actionListBox = UiItem.createList(0, 0L);
      actionListBox.children.addElement(actionList);
      actionListBox.children.addElement(cancelCommand);
      actionListBox.children.addElement(availableItem);
      actionListBox.children.addElement(busyItem);
      actionListBox.children.addElement(invisibleItem);
      actionListBox.children.addElement(offlineItem);
      actionForm = Form.createPopup(0, 0, -1, -1, actionListBox, null);
      actionList.setWidth(actionForm.getWidth());
      contactForm = Form.createPopup(0, 100, -1, -1, UiItem.createList(0, 0L), null);
      // menuDialog has only an OK key, confirmDialog has yes on the left and no on the right, and
      // alertForm shows a label, the countdown and a close label.
      menuRoot = UiItem.createSoftKeys(null, UiItem.createLabel(Display.okLabel, -1, 524288L, 1), null);
      menuDialog = Form.createDialog(0, 0, 0, 0, 0, menuRoot);
      confirmRoot = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.yes, -1, 524288L, 1), null,
         UiItem.createLabel(StartupThread.no, -1, 524288L, 1));
      confirmDialog = Form.createDialog(0, 0, 0, 0, 0, confirmRoot);
      countdownLabel = UiItem.createLabel(null, -1, 131072L, 0);
      countdownGauge = UiItem.createLabel(StartupThread.menuClose, -1, 262144L, 0);
      alertRoot = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.authorizing, -1, 524288L, 1), countdownLabel, countdownGauge);
      alertForm = Form.createDialog(0, 0, 0, 0, 0, alertRoot);
      alertItem = null;
      // From here on the form draws itemList, so swapping its slots changes the screen directly.
      this.children = itemList;
      accountLabel = UiItem.createLabel(null, -1, 0L, 1);
      UiItem timeGroup = UiItem.createRow(Display.images[27].getHeight(), 536870912L);
      titleLabel = UiItem.createLabel(Client.formatTimeShort(), -1, 65536L, 0);
      subtitleLabel = UiItem.createLabel(Client.formatTime(), -1, 262144L, 0);
      // The progress icon starts with a null image at child 0 and iconImages[8] after it; command
      // 44 and onTick start and stop its animation.
      progressBar = UiItem.createImageItem(null, -1, -1, 65536L);
      progressBar.children.addElement(null);
      progressBar.children.addElement(StartupThread.iconImages[8]);
      progressBar.measure();
      progressBar.setAnimation(blinkThrottle);
      timeGroup.children.addElement(titleLabel);
      timeGroup.children.addElement(progressBar);
      timeGroup.children.addElement(subtitleLabel);
      timeGroup.setBackground(Display.images[27]);
      // The time bar with short time, progress icon and full time is handed to Display as its root
      // item.
      Display.setRootItem(timeGroup);
      UiItem cmdTriple = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null, UiItem.createLabel(StartupThread.menuRemove, -1, 524288L, 1));
      Display.setEditorBar(cmdTriple);
      selectChild(this, contactsView);
      this.detailScreen = new MainScreen();
      UiItem.createImageItem(StartupThread.iconImages[10], -1, -1, 262144L);
   }

   public static final ContactsScreen getInstance() {
      return instance;
   }

   /**
    * While the session state is 1 the progress header is shown with the client's status text and
    * progress. A pending refresh is handled here, then the list slot height is recomputed so it
    * fits between the bars.
    */
   protected final void onOpen() {
      if (session.state == 1) {
         this.showOnlineHeader();
         onlineHeader.setProgress(Client.getStatusText(), Client.getProgress());
      }

      if (this.refreshPending) {
         this.refreshPending = false;
         if (session.bannerImage != null && (pendingItem = UiItem.decodeImage(session.bannerImage, 524288)) != null) {
            session.bannerImage = null;
            if (session.bannerAlignment != null) {
               pendingItem.removeFlags(458752L);
               // The alignment flags are cleared, then "left" and "right" select their own flag
               // and any other value the third.
               if (session.bannerAlignment.equals("left")) {
                  pendingItem.addFlags(65536L);
               } else if (session.bannerAlignment.equals("right")) {
                  pendingItem.addFlags(262144L);
               } else {
                  pendingItem.addFlags(131072L);
               }
            }

            headerBar.children.removeAllElements();
            headerBar.children.addElement(pendingItem);
            pendingItem.startAnimation();
            int pendingHeight = pendingItem.getHeight();
            // The header bar only grows to fit the banner; a smaller banner leaves its height
            // unchanged.
            if (headerBar.getHeight() < pendingHeight) {
               headerBar.setHeight(pendingHeight);
            }

            pendingItem.invalidate();
         }

         this.invalidate();
         // Client.cancelled is set before showing, so the advert dialog appears at most once until
         // something clears it again; the image data is dropped after decoding.
         if (!Client.cancelled) {
            Client.cancelled = true;
            if (session.advertImage != null && (alertItem = UiItem.decodeImage(session.advertImage, 131072)) != null) {
               session.advertImage = null;
               alertForm.children.addElement(alertItem);
               alertItem.startAnimation();
               alertForm.setHeight(alertItem.getHeight());
               alertForm.setWidth(alertItem.getWidth());
               // Centred horizontally, and vertically within the screen height minus the toolbar.
               alertForm.setPosition((this.getWidth() >> 1) - (alertForm.getWidth() >> 1), (Display.getScreenHeight() - toolbar.getHeight() >> 1) - (alertForm.getHeight() >> 1));
               alertStartTime = Display.currentTime;
               countdownGauge.setFont(0);
               countdownGauge.removeFlags(524288L);
               countdownGauge.measureWidth();
               int result;
               // Results 1 and 3 follow the advert link; the decoded image is released afterwards
               // in any case.
               if ((result = Display.showForm(alertForm)) == 1 || result == 3) {
                  this.handleUri(session.fetchAdvertLink());
               }

               alertItem.children = null;
               alertItem = null;
            }
         }

         this.invalidate();
         alertForm.setClosable(false);
         alertStartTime = Display.currentTime;
      }

      UiItem statusItem;
      if ((statusItem = (UiItem)itemList.elementAt(3)) != null) {
         int oldHeight = statusItem.getHeight();
         // Example: a 320-high screen with no banner and 20-high status bar, tabs and toolbar
         // leaves 260; with a chat open and a 30-high input field, 230.
         this.listHeight = Display.getScreenHeight() - headerBar.getHeight() - topMenuBar.getHeight() - chatTabs.getHeight() - toolbar.getHeight();
         if (this.openChat != -1) {
            this.listHeight -= this.descriptionField.getHeight();
         }

         statusItem.setHeight(this.listHeight);
         if (oldHeight != this.listHeight) {
            this.invalidate();
         }

         if (StartupThread.listBackground != null) {
            statusItem.setBackground(StartupThread.listBackground);
         }
      }

      chatTabs.setWidth(width);
   }

   protected final void onShow() {
      // Sound is stopped while this screen is showing and started again when it is hidden.
      session.stopSound();
   }

   protected final void onHide() {
      session.startSound();
   }

   protected final void onClose() {
      Registry.clearAll();
   }

   /**
    * Recomputes the list height and tab width, drops the detail popup and refreshes the status
    * bar. An open chat is rebuilt from its first message because the tag is reset to 0 before
    * appendMessages.
    */
   protected final void onResize(int width, int height) {
      UiItem statusItem = (UiItem)itemList.elementAt(3);
      this.listHeight = Display.getScreenHeight() - headerBar.getHeight() - topMenuBar.getHeight() - chatTabs.getHeight() - toolbar.getHeight();
      statusItem.setHeight(this.listHeight);
      statusItem.setBackground(StartupThread.listBackground);
      chatTabs.setWidth(width);
      this.hideDetail();
      this.updateHeader();
      if (this.openChat != -1) {
         this.chatView.children.removeAllElements();
         this.chatView.setTag(0);
         this.chatView.resetScroll(0);
         this.appendMessages(session.openConversation(this.openChat));
      }

      // The advert form is re-centred only while it is marked closable, which is also the
      // condition onTick uses for the countdown.
      if (alertForm.getClosable()) {
         alertForm.setHeight(alertItem.getHeight());
         alertForm.setWidth(alertItem.getWidth());
         alertForm.setPosition((this.getWidth() >> 1) - (alertForm.getWidth() >> 1), (height - toolbar.getHeight() >> 1) - (alertForm.getHeight() >> 1));
      }
   }

   protected final void onWidthChange(int width) {
      // Only on devices with rotation support: the portrait background is chosen when the new
      // width equals its width, otherwise the landscape one.
      if (Display.rotationSupported) {
         if (width == StartupThread.portraitListBackground.getWidth()) {
            StartupThread.listBackground = StartupThread.portraitListBackground;
            return;
         }

         StartupThread.listBackground = StartupThread.landscapeListBackground;
      }
   }

   protected final void onTick(int elapsed) {
      // Post-increment with "> 3" lets the queues run on every fifth call: the counter reads 0, 1,
      // 2, 3, then 4 passes the test and it resets to 0.
      if (this.tickCounter++ > 3) {
         session.processQueues();
         this.tickCounter = 0;
      }

      synchronized (Display.getLock()) {
         if (alertForm.getClosable()) {
            long timeSinceShow;
            // Remaining time is 5000 minus the time since the advert was shown, shown as 1 plus
            // whole seconds: 1200 ms elapsed leaves 3800 and shows "4", 4500 elapsed shows "1".
            // Once nothing remains the label is cleared.
            if ((timeSinceShow = 5000L - (Display.currentTime - alertStartTime)) > 0L) {
               long secondsRemaining = 1L + timeSinceShow / 1000L;
               countdownLabel.setCaption(String.valueOf(secondsRemaining), -1);
            } else {
               countdownLabel.setText(null);
            }

            // After five seconds the close label's font and flags change and the soft-key bar is
            // repainted.
            if (Display.currentTime - alertStartTime > 5000L) {
               countdownGauge.setFont(1);
               countdownGauge.addFlags(524288L);
               countdownGauge.measureWidth();
               alertRoot.invalidate();
            }
         }

         // Clock labels are refreshed only when the long throttle reports ready, not on every
         // tick.
         if (longThrottle.isReady()) {
            String timeText = Client.formatTimeShort();
            titleItem.setCaption(timeText, -1);
            titleLabel.setCaption(timeText, -1);
            subtitleLabel.setCaption(Client.formatTime(), -1);
         }

         // The detail popup is considered only while the current form's selected child is the
         // contact list, the session state is not 1 and keys are not locked; otherwise idle time
         // resets.
         if (Display.getCurrent() != null
            && Display.getCurrent().getSelectedChild() == contactsView
            && session.state != 1
            && !Display.isKeyLocked()) {
            UiItem selectedItem;
            // Opens after more than 2000 of accumulated idle time on one selection, and only when
            // no detail dialog and no other popup is showing.
            if ((selectedItem = contactsView.getSelectedChild()) != null && idleTime > 2000L && !detailDialog.getClosable() && Display.getCurrentPopup() == null) {
               int index = selectedItem.getTag();
               Contact contact = session.getContactById(index);
               int dialogWidth = width * 3 / 4;
               detailDialog.setWidth(dialogWidth);
               int availableTitleWidth = detailDialog.getWidth() - (padding << 1);
               detailBadge.setHidden(false);
               // Contacts with a negative uin show no number badge.
               if (contact.uin < 0) {
                  detailBadge.setHidden(true);
               } else {
                  detailBadge.setCaption(Integer.toString(contact.uin), -1);
               }

               // Unless the badge has that flag set, its width plus four paddings is taken from
               // the title width.
               if (!detailBadge.hasFlag(2147483648L)) {
                  availableTitleWidth -= detailBadge.getWidth() + (padding << 2);
               }

               // If under 5 pixels remain, the title is limited to the nickname's width but at
               // most half the dialog minus four paddings, and the badge gets the rest of the
               // width.
               if (availableTitleWidth < 5) {
                  int nickWidth = Display.stringWidth(contact.nickname, 1);
                  int limitedWidth = Math.min(nickWidth, (detailDialog.getWidth() >> 1) - (padding << 2));
                  availableTitleWidth = limitedWidth;
                  detailBadge.setWidth(detailDialog.getWidth() - limitedWidth - (padding << 2));
               }

               detailTitle.setCaption(contact.nickname, availableTitleWidth);
               detailTitle.startAnimation();
               String bodyText = contact.description;
               int bodyHeight = 0;
               detailBody.children.removeAllElements();
               if (bodyText != null && bodyText.length() > 0) {
                  bodyHeight = detailBody.layoutText(bodyText, detailDialog.getWidth() - (padding << 1), 0L, 0, StartupThread.emoticons, true);
               }

               // For contacts with flag 32 an extra text is appended after the description, and
               // the last description line is flagged first.
               if (contact.hasFlag(32)) {
                  if (detailBody.children != null && detailBody.children.size() > 0) {
                     UiItem lastChild = (UiItem)detailBody.children.lastElement();
                     lastChild.addFlags(1073741824L);
                  }

                  bodyHeight += detailBody.layoutText(StartupThread.mvnoUser, detailDialog.getWidth() - (padding << 1), 0L, 0, null, false);
               }

               detailBody.setHeight(bodyHeight);
               // The popup is capped so title bar plus body fit the screen height; the body item
               // keeps its full laid-out height.
               if (bodyHeight > Display.getScreenHeight() - Display.images[27].getHeight()) {
                  bodyHeight = Display.getScreenHeight() - Display.images[27].getHeight();
               }

               detailDialog.setHeight(Display.images[27].getHeight() + bodyHeight);
               detailDialog.setPosition((width >> 1) - (dialogWidth >> 1), selectedItem.getTop() + selectedItem.getHeight());
               detailDialog.setClosable(true);
               Display.setCurrentForm(detailDialog);
               idleTime = 0L;
            }

            if (selectedItem != null) {
               // Idle time grows only while a contact is selected, so an empty list never opens
               // the popup.
               idleTime += elapsed;
            }
         } else {
            idleTime = 0L;
         }

         // While keys are locked the contacts are saved on every tick; otherwise the progress icon
         // stops animating.
         if (Display.isKeyLocked()) {
            session.saveContacts();
         } else {
            progressBar.stopAnimation();
         }
      }
   }

   /**
    * Linear search for the first non-null item whose tag equals listIndex; returns its position,
    * or -1 for a null vector or no match. On the chat tabs a search for -1 finds the group menu at
    * 0.
    */
   private static int indexOfItem(Vector items, int listIndex) {
      if (items == null) {
         return -1;
      }

      for (int i = 0; i < items.size(); i++) {
         UiItem item;
         if ((item = (UiItem)items.elementAt(i)) != null && item.getTag() == listIndex) {
            return i;
         }
      }

      return -1;
   }

   /**
    * With the service group shown, the bar shows the service login and status and the custom
    * avatar or iconImages[9]; otherwise the current account's id, description and status icon, or
    * an empty number when no account exists.
    */
   private void updateHeader() {
      String statusDescription = null;
      if (session.isGroupShown(StartupThread.blipLabel)) {
         numberLabel.setCaption(session.serviceLogin, -1);
         statusDescription = session.currentStatus;
         if (this.customAvatar == null) {
            leadingIcon.children.setElementAt(StartupThread.iconImages[9], 0);
         } else {
            leadingIcon.children.setElementAt(this.customAvatar, 0);
         }
      } else {
         Entry currentAccount;
         if ((currentAccount = session.getCurrentAccount()) != null) {
            numberLabel.setCaption(Integer.toString(currentAccount.id), -1);
            statusDescription = currentAccount.description;
            setStatusIcon(leadingIcon, Client.getIconState());
         } else {
            numberLabel.setText(null);
         }
      }

      if (session.getCurrentAccount() != null) {
         accountLabel.setCaption(session.getCurrentAccount().name, -1);
      }

      if (statusDescription != null && statusDescription.length() > 0) {
         statusGroup.setHidden(false);
         statusText.setCaption(statusDescription, -1);
         int textWidth = statusText.getWidth();
         // The status text is clipped to the form width left after the icon, number and both
         // parentheses.
         int availableWidth = this.getWidth() - (leadingIcon.getWidth() + numberLabel.getWidth() + openParen.getWidth() + closeParen.getWidth());
         if (textWidth > availableWidth) {
            statusText.setWidth(availableWidth);
         }
      } else {
         statusGroup.setHidden(true);
      }

      topMenuBar.invalidate();
   }

   private void rebuildContacts() {
      // An empty group filter leaves the list untouched.
      if (session.groupFilter.length() < 1) {
         return;
      }

      Vector childContainer = contactsView.children;
      Vector contacts = session.getContacts();
      int writePos = 0;
      if (contacts != null) {
         for (int index = 0; index < contacts.size(); index++) {
            Contact c;
            if ((c = (Contact)contacts.elementAt(index)) != null) {
               String filter = session.groupFilter;
               boolean filterAccept = false;
               // A contact without groups passes only under the all-groups filter; a contact with
               // groups passes if it is in the filtered group, or under all-groups when its uin is
               // positive and it is not in the blocked group.
               if (filter != null) {
                  if (c.groups == null) {
                     if (filter.equals(StartupThread.allGroup)) {
                        filterAccept = true;
                     }
                  } else if (c.groups.contains(filter) || filter.equals(StartupThread.allGroup) && c.uin > 0 && !c.groups.contains(StartupThread.blocked)) {
                     filterAccept = true;
                  }
               }

               // Contacts with flag 64 are never listed. Bubbles are reused by position and get
               // the new contact through setModel, and their tag is the uin that later lookups
               // use.
               if (filterAccept && !c.hasFlag(64)) {
                  UiItem item;
                  if (writePos >= childContainer.size()) {
                     item = ChatBubble.create(c);
                     childContainer.addElement(item);
                  } else {
                     ChatBubble existing = (ChatBubble)childContainer.elementAt(writePos);
                     item = existing;
                     existing.setModel(c);
                  }

                  item.setTag(c.uin);
                  ++writePos;
               }
            }
         }
      }

      // Bubbles beyond the accepted count are cut off and the vector's capacity shrunk to match.
      if (childContainer.size() != writePos) {
         childContainer.setSize(writePos);
         childContainer.trimToSize();
      }

      // If the selection points past the shortened list, focus goes to the first and then the last
      // remaining contact.
      if (contactsView.getSelectedIndex() >= childContainer.size() && childContainer.size() != 0) {
         contactsView.setFocusIndex(this, 0);
         contactsView.setFocusIndex(this, childContainer.size() - 1);
      }

      contactsView.invalidate();
      // Tabs are refreshed without appending messages after every contact rebuild.
      this.rebuildChats(false);
   }

   /**
    * Tab i + 1 shows conversation i, because tab 0 is the group menu; tabs are reused by position
    * and extra ones dropped by setSize. With refreshMessages true, the open chat also receives its
    * new messages.
    */
   public final void rebuildChats(boolean refreshMessages) {
      Vector items;
      if ((items = session.getConversations()) == null) {
         return;
      }

      int rebuildNeeded = 0;

      for (int i = 0; i < items.size(); i++) {
         Cell cell;
         if ((cell = (Cell)items.elementAt(i)).uin != 2000000000 && cell != null) {
            // a conversation whose contact is not on the list asks for one rebuild of the contacts, not more
            if (cell.detached) {
               // detached is cleared here, so the rebuildContacts call at the end, which calls
               // back into rebuildChats, does not start another rebuild.
               rebuildNeeded = 1;
               cell.detached = false;
            }

            Contact c = session.getContactById(cell.uin);
            UiItem contactGroup;
            UiItem avatarItem;
            if (i >= chatTabs.children.size() - 1) {
               (contactGroup = UiItem.createBox(Display.images[28].getWidth(), Display.images[28].getHeight(), 537395201L)).setBackground(Display.images[28]);
               (avatarItem = UiItem.createImageItem(StartupThread.iconImages[6], -1, -1, 65536L)).children.addElement(StartupThread.iconImages[8]);
               avatarItem.setAnimation(blinkThrottle);
               UiItem nicknameItem = UiItem.createLabel(c.nickname, contactGroup.getWidth() - avatarItem.getWidth(), 2097152L, 0);
               nicknameItem.setAnimation(shortThrottle);
               contactGroup.children.addElement(avatarItem);
               contactGroup.children.addElement(nicknameItem);
               chatTabs.children.addElement(contactGroup);
            } else {
               contactGroup = (UiItem)chatTabs.children.elementAt(i + 1);
               avatarItem = (UiItem)contactGroup.children.elementAt(0);
               UiItem nicknameItem = (UiItem)contactGroup.children.elementAt(1);
               nicknameItem.setText(c.nickname);
               contactGroup.children.elementAt(1);
               contactGroup.children.setElementAt(avatarItem, 0);
            }

            // Contacts with non-negative uin show their presence icon; others show iconImages[9]
            // with flag 4 or iconImages[10] without.
            if (c.uin >= 0) {
               setStatusIcon(avatarItem, c.status);
            } else if (c.hasFlag(4)) {
               avatarItem.children.setElementAt(StartupThread.iconImages[9], 0);
            } else {
               avatarItem.children.setElementAt(StartupThread.iconImages[10], 0);
            }

            contactGroup.setTag(cell.uin);
            if (this.openChat != c.uin) {
               // Unread tabs other than the open chat start blinking along with the status icon; a
               // cell counts towards unreadCount only once, when newlyUnread is first seen.
               if (cell.unread) {
                  if (cell.newlyUnread) {
                     ++this.unreadCount;
                     cell.newlyUnread = false;
                  }

                  avatarItem.startAnimation();
                  leadingIcon.startAnimation();
               }
            } else if (refreshMessages) {
               this.appendMessages(cell);
            }
         }
      }

      chatTabs.children.setSize(items.size() + 1);
      if (rebuildNeeded != 0) {
         this.rebuildContacts();
      }
   }

   /**
    * Appends messages from index chatView tag up to the cell's size and then stores the new size
    * in the tag, so 3 shown messages plus 1 new one appends only index 3. Each message adds a
    * header row with sender label and time, then its text laid out as further rows.
    */
   final void appendMessages(Cell cell) {
      cell.unread = false;
      UiItem messageHolder = this.chatView;
      boolean showEmoticons = true;
      Contact c;
      if ((c = session.getContactById(cell.uin)) != null && c.nickname != null) {
         // Contacts with flag 1 get their messages laid out without emoticons.
         if (c.hasFlag(1)) {
            showEmoticons = false;
         }

         this.descLabel.setText(c.nickname);
      } else {
         this.descLabel.setText(Integer.toString(cell.uin));
      }

      for (int i = messageHolder.getTag(); i < cell.messages.size(); i++) {
         Message message = (Message)cell.messages.elementAt(i);
         UiItem timeLabel = UiItem.createLabel(TextUtil.formatTime(message.time), -1, 262144L, 1);
         UiItem messageContainer = UiItem.createRow(itemHeight, 0L);
         int itemsStart = messageHolder.children.size();
         if (message.incoming) {
            messageContainer.children.addElement(this.descLabel);
         } else {
            messageContainer.children.addElement(accountLabel);
         }

         messageContainer.children.addElement(timeLabel);
         messageHolder.children.addElement(messageContainer);

         // A failing layout is swallowed so one bad message does not stop the remaining ones from
         // being appended.
         try {
            messageHolder.layoutText(message.text, Display.getScreenWidth(), 0L, 0, StartupThread.emoticons, showEmoticons);
         } catch (Exception ignored) {
         }

         UiItem lastItem;
         if ((lastItem = (UiItem)messageHolder.children.lastElement()) != null) {
            // The last row of each message is flagged and made taller by the height of images[39],
            // which separates it from the next header.
            lastItem.addFlags(1073741824L);
            lastItem.setHeight(lastItem.getHeight() + Display.images[39].getHeight());
         }

         if (!message.incoming && StartupThread.semiTransparentImage != null) {
            // Outgoing messages get the semi-transparent background on every row added for them,
            // counted from itemsStart.
            for (int j = itemsStart; j < messageHolder.children.size(); j++) {
               ((UiItem)messageHolder.children.elementAt(j)).setBackground(StartupThread.semiTransparentImage);
            }
         }
      }

      int lastInserted = messageHolder.children.size() - 1;
      // Focus goes to the newest row; if that row cannot be active it moves up one, and back to
      // the newest if no active row results.
      messageHolder.setFocusIndex(this, lastInserted);
      if (messageHolder.getSelectedChild() != null && !messageHolder.getSelectedChild().isActive()) {
         messageHolder.moveSelection(this, -1);
         if (messageHolder.getActiveChild() == null) {
            messageHolder.setFocusIndex(this, lastInserted);
         }
      }

      messageHolder.setTag(cell.messages.size());
      messageHolder.invalidate();
   }

   /**
    * Returns false without changes when the chat is already open or no tab carries that uin; -1 is
    * accepted because the group menu tab has tag -1 and means back to the contact list.
    */
   final boolean selectChat(int uin) {
      int itemIndex;
      if (this.openChat != uin && (itemIndex = indexOfItem(chatTabs.children, uin)) != -1) {
         Contact previous;
         if (this.openChat != -1 && (previous = session.getContactById(this.openChat)) != null && previous.messages != null) {
            // The previous chat's unsent input is saved as the draft of its conversation before
            // switching.
            previous.messages.draft = this.descriptionField.getText();
         }

         this.openChat = uin;
         if (uin != -1) {
            Cell cell = session.getContactById(uin).messages;
            this.descriptionField.setText(cell.draft);
            this.chatView.children.removeAllElements();
            this.chatView.setTag(0);
            this.chatView.resetScroll(0);
            this.chatView.selectIndex(this, 0);
            this.appendMessages(cell);
            // Opening a chat swaps slot 3 to the chat view and slot 4 to the input field and puts
            // the send/close bar at the bottom.
            if ((selectedInfo = this.chatView) != null) {
               this.setBottomBar(infoMenu);
               itemList.setElementAt(selectedInfo, 3);
               itemList.setElementAt(this.descriptionField, 4);
               chatTabs.setFocusIndex(this, itemIndex);
               UiItem bubble = (UiItem)chatTabs.children.elementAt(itemIndex);
               UiItem unreadIcon;
               // If the tab's icon has that flag, its blinking stops and unreadCount drops;
               // reaching 0 also stops the status icon.
               if ((unreadIcon = (UiItem)bubble.children.elementAt(0)).hasFlag(1048576L)) {
                  unreadIcon.stopAnimation();
                  --this.unreadCount;
                  if (this.unreadCount == 0) {
                     leadingIcon.stopAnimation();
                  }
               }
            }
         } else {
            this.setBottomBar(toolbar);
            itemList.setElementAt(contactsView, 3);
            itemList.setElementAt(null, 4);
            chatTabs.setFocusIndex(this, 0);
            contactsView.invalidate();
         }

         // All tabs get the normal background and only the focused one gets the selected image,
         // then focus goes to the list slot.
         for (int i = 0; i < chatTabs.children.size(); i++) {
            ((UiItem)chatTabs.children.elementAt(i)).setBackground(Display.images[28]);
         }

         chatTabs.getSelectedChild().setBackground(Display.images[29]);
         this.selectIndex(this, 3);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sends only when the session state is 2; a null field text opens a prompt for up to 1000
    * characters and an empty result sends nothing. A send result of 1 puts the text back in the
    * field, any other result clears it.
    */
   private void sendDraft(int index) {
      if (session.state == 2) {
         String messageText;
         if ((messageText = this.descriptionField.getText()) == null) {
            messageText = Display.promptText(StartupThread.menuWrite, null, 1000, 0);
         }

         if (messageText != null && messageText.length() > 0) {
            session.processQueues();
            Message draft = new Message(messageText, index, false);
            if (session.sendMessage(index, draft) == 1) {
               this.descriptionField.setText(messageText);
               return;
            }

            this.descriptionField.setText(null);
         }
      }
   }

   /**
    * An unknown uin is ignored; a blinking tab first decrements unreadCount, then the screen
    * returns to the contact list and the tabs are rebuilt.
    */
   final void closeChat(int uin) {
      if (session.getContactById(uin) == null) {
         return;
      }

      int itemIndex;
      UiItem unreadIcon;
      if ((itemIndex = indexOfItem(chatTabs.children, uin)) != -1
         && (unreadIcon = (UiItem)((UiItem)chatTabs.children.elementAt(itemIndex)).children.elementAt(0)).hasFlag(1048576L)) {
         --this.unreadCount;
         if (this.unreadCount == 0) {
            leadingIcon.stopAnimation();
         }
      }

      session.hasConversation(uin);
      this.selectChat(-1);
      this.rebuildChats(false);
   }

   final void handleUri(String uri) {
      if (uri == null) {
         return;
      }

      if (uri.startsWith("http://")) {
         Display.openUrl(uri);
         return;
      }

      if (!uri.startsWith("gg:") && !uri.startsWith("sms:")) {
         if (uri.startsWith("tel:")) {
            // 58 is ':' and everything after the first one is the number, with one trailing space
            // removed: "tel:123 " dials "123".
            String number = uri.substring(uri.indexOf(58) + 1, uri.length());
            if (number.endsWith(" ")) {
               number = number.substring(0, number.length() - 1);
            }

            Display.dial(number);
            return;
         }

         Form confirmForm = Form.createDialog(0, 0, 0, 0, 0,
            UiItem.createSoftKeys(UiItem.createLabel(Display.okLabel, -1, 524288L, 1), null, null));
         confirmForm.addFlags(1099511627776L);
         confirmForm.setHighlights(StartupThread.emoticons);
         confirmForm.showDialog(null, uri);
         confirmForm.selectIndex(confirmForm, 2);
         Display.showForm(confirmForm);
      } else {
         // 58 is ':' and 64 is '@'; without '@' the uin runs to the end and the message is empty.
         // "sms:123@hi" gives uin "123" and message "hi".
         int lt = uri.indexOf(58);
         int at = uri.indexOf(64);
         if (at == -1) {
            at = uri.length();
         }

         String uin = uri.substring(lt + 1, at);
         String message = uri.substring(Math.min(at + 1, uri.length()), uri.length());
         // A "gg:" text sends the message to the pending contact only in state 2 with one pending;
         // otherwise nothing happens.
         if (uri.startsWith("gg:") && session.state == 2 && Client.pendingContact != null) {
            session.sendPending(message);
            return;
         }

         if (uri.startsWith("sms:")) {
            confirmDialog.showDialog(null, uri);
            if (Display.showForm(confirmDialog) == 1) {
               Display.sendSms(uin, message);
            }
         }
      }
   }

   /**
    * Closes the detail popup if it is showing and always restarts the idle count, so the popup
    * needs another full idle period to reappear.
    */
   private void hideDetail() {
      if (detailDialog.getClosable()) {
         detailDialog.setClosable(false);
         Display.hideForm(detailDialog);
         this.invalidate();
      }

      idleTime = 0L;
   }

   protected final void onEvent(UiComponent item, int direction) {
      boolean submenuCheckNeeded = false;
      int status = Client.getIconState();
      UiItem selected = null;
      // Events 15 and 20 close the detail popup before anything else is handled.
      if (direction == 15 || direction == 20) {
         this.hideDetail();
      }

      if (direction == 20) {
         if (item == contactsView) {
            ContactsScreen self = this;
            if (this.getActiveChild() == contactsView) {
               int ch = Display.pollKey();
               char c = '\0';
               // Letters are matched case-insensitively: upper-case codes 65 to 90 are lowered by
               // adding 32.
               if (ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90) {
                  if (ch >= 97) {
                     c = (char)ch;
                  } else {
                     c = (char)(ch + 32);
                  }
               } else if (ch >= 50 && ch <= 57) {
                  // keypad digits cycle through their letters on repeated presses
                  if (self.lastKey != ch) {
                     self.keyCycle = 0;
                  }

                  self.lastKey = ch;
                  int max = 3;
                  if (ch == 57 || ch == 55) {
                     max = 4;
                  }

                  // Digit 2 starts at 'a' and each digit covers three letters; 7 and 9 cycle
                  // through four, and digits above 7 shift by one for the extra letter of 7. Three
                  // presses of 2 give a, b, c; 8 gives 't'; 9 gives w, x, y, z. Digits 0 and 1
                  // select nothing.
                  char result = (char)((ch - 50) * 3 + 97 + self.keyCycle);
                  if (ch > 55) {
                     ++result;
                  }

                  self.keyCycle = (self.keyCycle + 1) % max;
                  c = result;
               }

               if (c != '\0') {
                  char upper = (char)(c - 32);
                  Vector bubbles = contactsView.children;
                  int found = -1;

                  // Focus moves to the first contact whose nickname starts with the letter in
                  // either case; no match leaves focus where it was.
                  for (int i = 0; i < bubbles.size() && found == -1; i++) {
                     Contact nick;
                     char firstCh;
                     if ((nick = ((ChatBubble)bubbles.elementAt(i)).model) != null
                        && nick.nickname != null
                        && nick.nickname.length() > 0
                        && ((firstCh = nick.nickname.charAt(0)) == c || firstCh == upper)) {
                        found = i;
                     }
                  }

                  if (found != -1) {
                     contactsView.setFocusIndex(self, found);
                  }
               }
            }
         } else {
            int ch;
            // In the chat view any printable key moves focus to the input field.
            if (this.getActiveChild() == this.chatView && ((ch = Display.pollKey()) >= 58 && ch <= 126 || ch == 32 || ch >= 48 && ch <= 57)) {
               selectChild(this, this.descriptionField);
            }
         }
      }

      if (item == this) {
         if (direction == 18) {
            this.hideDetail();
         }
      } else if (item == toolbar) {
         if (direction == 1) {
            int index = -1;
            UiItem current;
            // Event 1 on the toolbar opens the detail screen for the selected contact, or for uin
            // -1 when the contact list is not the selected slot.
            if (this.getSelectedChild() == contactsView && (current = contactsView.getSelectedChild()) != null) {
               index = current.getTag();
            }

            detailScreen.setSelectedContact(session.getContactById(index));
            Display.show(detailScreen);
         } else if (direction == 2 && session.state != 1 && Client.logging) {
            if (session.isGroupShown(StartupThread.blipLabel)) {
               String text;
               if ((text = Display.promptText(StartupThread.blockLabel, null, 160, 0)) != null) {
                  session.setServiceStatus(text);
               }
            } else {
               this.hideDetail();
               actionList.setText(session.getCurrentDescription());

               // Picking the last-descriptions entry shows the history popup and then reopens the
               // status popup, until anything else or nothing is chosen.
               do {
                  if ((selected = Display.selectItem(actionForm, this.getBottomBar(), 262144)) == cancelCommand) {
                     this.showActionMenu();
                  }
               } while (selected == cancelCommand);
            }
         }
      } else if (item == contactsView) {
         UiItem current = item.getSelectedChild();
         idleTime = 0L;
         // Only items with flag 128 open chats; an existing tab is selected, otherwise, unless the
         // contact has flag 8, a conversation is opened (with a notice first for flag 256) and its
         // new tab selected.
         if (this.getSelectedChild() == contactsView && current != null && current.hasFlag(128L)) {
            int index = current.getTag();
            Contact contact;
            if (direction == 3 && !this.selectChat(index) && !(contact = session.getContactById(index)).hasFlag(8)) {
               if (contact.hasFlag(256)) {
                  session.onContactAvailable(contact);
               }

               session.openConversation(index);
               this.rebuildChats(false);
               this.selectChat(index);
            }
         }

         // Events 7 and 6 from the list move between tabs in the common code below.
         if (direction == 7 || direction == 6) {
            submenuCheckNeeded = true;
         }
      } else if (item == this.descriptionField) {
         if (direction == 1) {
            this.sendDraft(this.openChat);
         } else if (!this.descriptionField.isFocused() && (direction == 7 || direction == 6)) {
            submenuCheckNeeded = true;
         }
      } else if (item == infoMenu) {
         // The send key is ignored here while the input field is selected, since the field handles
         // event 1 itself.
         if (direction == 1 && this.getSelectedChild() != this.descriptionField) {
            this.sendDraft(this.openChat);
         } else if (direction == 2) {
            this.closeChat(this.openChat);
         }
      } else if (item == selectedInfo && !this.getChanged()) {
         if (direction != 7 && direction != 6) {
            if (direction == 3) {
               this.sendDraft(this.openChat);
            }
         } else {
            submenuCheckNeeded = true;
         }
      } else if (item == statusMenu) {
         // The group popup is built only while no chat is open; entry 0 is the all-groups item and
         // each client group follows in order, reusing items by position.
         if (direction == 3 && this.openChat == -1) {
            UiItem menu = (UiItem)contactForm.children.elementAt(0);
            Vector children = menu.children;
            Vector data = Client.groupNames;
            if (children.size() == 0) {
               children.addElement(UiItem.createText(StartupThread.allGroup, -1, itemHeight, 2621441L, 0));
            }

            int arrayIndex = 1;

            for (int dataIndex = 0; dataIndex < data.size(); arrayIndex++) {
               Object obj = data.elementAt(dataIndex);
               UiItem groupItem;
               if (arrayIndex >= children.size()) {
                  groupItem = UiItem.createText(obj.toString(), -1, itemHeight, 2621441L, 0);
                  groupItem.setAnimation(shortThrottle);
                  children.addElement(groupItem);
               } else {
                  groupItem = (UiItem)children.elementAt(arrayIndex);
                  if (groupItem != null) {
                     groupItem.setText(obj.toString());
                  }
               }

               ++dataIndex;
            }

            // arrayIndex ends at the number of groups plus one, so extra items from a longer
            // earlier list are dropped.
            children.setSize(arrayIndex);
            contactForm.arrange(menu, -1, -1);
            if (menu.getSelectedIndex() >= children.size()) {
               menu.setFocusIndex(this, 0);
            }

            UiItem chosenGroup;
            // The popup opens only when at least one group exists; the chosen item's text becomes
            // the group filter.
            if (arrayIndex > 1 && (chosenGroup = Display.selectItem(contactForm, statusMenu, 262144)) != null) {
               session.setGroupFilter(chosenGroup.getText());
            }
         }
      } else if (item == chatTabs) {
         int index = -1;
         UiItem panel;
         if ((panel = chatTabs.getActiveChild()) != null) {
            index = panel.getTag();
         }

         int itemIndex = 0;
         if (this.openChat != -1) {
            itemIndex = indexOfItem(chatTabs.children, this.openChat);
         }

         switch (direction) {
            case 3:
               if (panel != null) {
                  // Selecting the group menu tab (tag -1) focuses the contact at the list's scroll
                  // offset and returns to the contact list.
                  if (index == -1) {
                     contactsView.selectIndex(this, contactsView.getScrollOffset());
                     this.selectChat(index);
                     break;
                  }

                  if (this.openChat == index) {
                     Contact contact;
                     // Selecting the tab of the chat already open shows an action menu, unless the
                     // contact has flag 140. Contacts with flag 1 get an add entry, the others an
                     // edit entry.
                     if (!(contact = session.getContactById(index)).hasFlag(140)) {
                        UiItem actionsRoot = UiItem.createList(-1, 33554432L);
                        UiItem addItem = UiItem.createText(StartupThread.addLabel, -1, itemHeight, 524288L, 0);
                        UiItem editItem = UiItem.createText(StartupThread.editContactLabel, -1, itemHeight, 524288L, 0);
                        if (contact.hasFlag(1)) {
                           actionsRoot.children.addElement(addItem);
                        } else {
                           actionsRoot.children.addElement(editItem);
                        }

                        UiItem infoItem = UiItem.createText(StartupThread.userInfoLabel + contact.nickname, -1, itemHeight, 524288L, 0);
                        actionsRoot.children.addElement(infoItem);
                        UiItem gamesItem = UiItem.createText(StartupThread.gamesLabel, -1, itemHeight, 524288L, 0);
                        actionsRoot.children.addElement(gamesItem);
                        UiItem banItem = UiItem.createText(StartupThread.banOnLabel, -1, itemHeight, 524288L, 0);
                        actionsRoot.children.addElement(banItem);
                        UiItem removeItem = UiItem.createText(StartupThread.removeLabel, -1, itemHeight, 524288L, 0);
                        actionsRoot.children.addElement(removeItem);
                        UiItem clearItem = UiItem.createText(StartupThread.clean, -1, itemHeight, 524288L, 0);
                        actionsRoot.children.addElement(clearItem);
                        actionsRoot.measure();
                        UiItem chosen;
                        if ((chosen = Display.selectItem(Form.createPopup(0, 0, -1, -1, actionsRoot, null), (UiItem)item, 131072)) == infoItem) {
                           detailScreen.returnToMain = true;
                           Display.show(detailScreen);
                           detailScreen.setSelectedContact(contact);
                           detailScreen.showUserInfo();
                           break;
                        }

                        if (chosen == gamesItem) {
                           detailScreen.returnToMain = true;
                           Display.show(detailScreen);
                           detailScreen.setSelectedContact(contact);
                           detailScreen.showMenu(2);
                           break;
                        }

                        if (chosen == editItem) {
                           detailScreen.returnToMain = true;
                           Display.show(detailScreen);
                           MainScreen.editMode = 2;
                           detailScreen.setSelectedContact(contact);
                           detailScreen.showContact(contact);
                           break;
                        }

                        if (chosen == addItem) {
                           detailScreen.returnToMain = true;
                           Display.show(detailScreen);
                           MainScreen.editMode = 3;
                           detailScreen.setSelectedContact(contact);
                           detailScreen.showContact(contact);
                           break;
                        }

                        if (chosen == banItem) {
                           confirmDialog.showDialog(null, StartupThread.blockConfirm + " " + contact.nickname + " ?");
                           if (Display.showForm(confirmDialog) == 1) {
                              instance.closeChat(contact.uin);
                              session.blockContact(contact.uin);
                              showMessage(StartupThread.unblock);
                           }
                           break;
                        }

                        if (chosen == removeItem) {
                           confirmDialog.showDialog(null, StartupThread.deleteConfirm + " " + contact.nickname + " ?");
                           if (Display.showForm(confirmDialog) == 1) {
                              instance.closeChat(contact.uin);
                              session.removeContact(contact);
                           }
                           break;
                        }

                        if (chosen == clearItem) {
                           // Clearing closes the tab, opens the conversation again through the
                           // session and reselects its new tab.
                           this.closeChat(index);
                           session.openConversation(index);
                           this.rebuildChats(false);
                           this.selectChat(index);
                        }
                     }
                     break;
                  }

                  this.selectChat(index);
               }
               break;
            case 15:
               // Events 15, 18 and 19 put tab focus back on the open chat's tab, or on tab 0 while
               // the contact list is shown.
               chatTabs.setFocusIndex(this, itemIndex);
               break;
            case 18:
               chatTabs.setFocusIndex(this, itemIndex);
               break;
            case 19:
               chatTabs.setFocusIndex(this, itemIndex);
               break;
            default:
               break;
         }
      } else if (item == topMenuBar) {
         // Selecting the status bar works like the toolbar's event 2 but needs only a state other
         // than 1, with the popup anchored to the status bar.
         if (direction == 3 && session.state != 1) {
            if (session.isGroupShown(StartupThread.blipLabel)) {
               String text;
               if ((text = Display.promptText(StartupThread.blockLabel, null, 160, 0)) != null) {
                  session.setServiceStatus(text);
               }
            } else {
               this.hideDetail();
               actionList.setText(session.getCurrentDescription());

               do {
                  if ((selected = Display.selectItem(actionForm, topMenuBar, 131072)) == cancelCommand) {
                     this.showActionMenu();
                  }
               } while (selected == cancelCommand);
            }
         }
      } else if (item == pendingItem && pendingItem != null && direction == 3) {
         this.handleUri(session.fetchBannerLink());
      }

      if (submenuCheckNeeded) {
         // Event 7 moves one tab left and wraps from the first to the last, event 6 moves right
         // and wraps from the last to the first; the chat of the reached tab is then opened, and
         // the group menu tab returns to the list.
         if (direction == 7) {
            if (chatTabs.getSelectedIndex() == 0) {
               chatTabs.enterLast(this);
            } else {
               chatTabs.moveSelection(this, -1);
            }
         } else if (direction == 6) {
            if (chatTabs.getSelectedIndex() == chatTabs.children.size() - 1) {
               chatTabs.enterFirst(this);
            } else {
               chatTabs.moveSelection(this, 1);
            }
         }

         UiItem activeTab;
         if ((activeTab = chatTabs.getActiveChild()) != null) {
            this.selectChat(activeTab.getTag());
         }
      }

      if (selected != null) {
         // Status rows map to codes 2, 3, 20 and 1; any other choice, such as the description
         // field, keeps the current icon state as the code.
         if (selected == availableItem) {
            status = 2;
         } else if (selected == busyItem) {
            status = 3;
         } else if (selected == invisibleItem) {
            status = 20;
         } else if (selected == offlineItem) {
            status = 1;
         }

         // The status and description are sent unless the state is 0 and offline (1) was chosen.
         if (session.state != 0 || status != 1) {
            session.setStatus(status, actionList.getText(), false);
         }
      }
   }
}
