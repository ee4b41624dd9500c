/*
 * Builds and drives a multi-page screen: an icon grid of contact and application actions, plus
 * form pages for settings, accounts, profile, an external service, registration, contact editing,
 * user details, notes, directory search, file import/export, generic menus and an archive viewer.
 * Each page is a three-element vector of the shared navigation bar, the shared header row and a
 * panel. setPage pushes the page being left, and its soft-key bar, onto parallel stacks and leaves
 * the requested page pending in static fields; onOpen then swaps that page in, refreshes it from
 * the Client store and sizes its stretchable panel. onEvent routes key actions by source component
 * and enables grid icons through a bit mask built from the selected contact and the shown groups.
 * popPage and resetToMain unwind the stacks, and because most widgets and the stacks are static,
 * every instance shares them.
 */
package renralia;

import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Cell;
import unnamed.Contact;
import unnamed.Display;
import unnamed.Entry;
import unnamed.FileBrowser;
import unnamed.Form;
import unnamed.Client;
import unnamed.PageManager;
import unnamed.Record;
import unnamed.StatusRecord;
import unnamed.TextUtil;
import unnamed.UiComponent;
import unnamed.UiItem;

/**
 * A Form whose children vector is replaced wholesale by one of the static page vectors, together
 * with a matching soft-key bar set through setBottomBar.
 */
public final class MainScreen extends Form {
	/**
	 * When set, popPage ends by calling resetToMain; resetToMain clears the flag again.
	 */
	boolean returnToMain = false;
	private ContactsScreen display;
	private Client store;
	Form owner;
	/**
	 * Page waiting to be shown, set by setPage, popPage and setSelectedContact and consumed by
	 * onOpen, which sets it back to null. Null means no page change is pending.
	 */
	private static Vector currentPage = null;
	private static UiItem currentRoot = null;
	/**
	 * Menu content to show when the menu page next opens; onOpen copies it into menuList's tag,
	 * which refreshMenu reads (2 games, 3 import/export, 4 archive contacts, 5 archive entries).
	 */
	private static int menuMode = -1;
	/**
	 * pageStack and rootStack are pushed together in setPage and popped together in popPage, so
	 * their entries stay paired. modeStack gets an entry only when the page being left is the menu
	 * page.
	 */
	private static Stack pageStack = new Stack();
	private static Stack rootStack = new Stack();
	private static Stack modeStack = new Stack();
	private static int rowHeight = 0;
	private Contact selectedContact = null;
	/**
	 * Set by setSelectedContact so that the next onOpen on the main grid moves focus to
	 * keyLockItem; onOpen clears it once a flagged element is focused.
	 */
	private boolean pendingSelection = false;
	private static UiItem chatItem;
	private static UiItem callItem;
	private static UiItem addContactItem;
	private static UiItem removeContactItem;
	private static UiItem blockItem;
	private static UiItem contactInfoItem;
	private static UiItem editContactItem;
	private static UiItem importExportItem;
	private static UiItem archiveItem;
	private static UiItem aboutItem;
	private static UiItem statsItem;
	private static UiItem configItem;
	private static UiItem helpItem;
	private static UiItem searchItem;
	private static UiItem closeItem;
	private static UiItem extrasItem;
	private static UiItem reservedItem;
	private static UiItem gamesItem;
	private static UiItem spareIconItem;
	private static UiItem keyLockItem;
	private static UiItem minimiseItem;
	private static UiItem navigationBar;
	private static UiItem headerRow;
	private static UiItem mainGrid;
	private static UiItem mainSoftKeys;
	private static Vector mainPage = new Vector(5);
	/**
	 * Every page vector holds navigation bar, header row and panel in that order, so index 2 is
	 * the panel; onOpen falls back to 0 for shorter vectors.
	 */
	private static int defaultFocusIndex = 2;
	private static UiItem titleLabel;
	private static UiItem accountPanel;
	private static UiItem accountNameField;
	private static UiItem accountNumberField;
	private static UiItem accountPasswordField;
	private static UiItem accountArchiveCheck;
	private static UiItem accountPrivateCheck;
	private static UiItem accountAutoConnectCheck;
	private static UiItem accountSavePasswordCheck;
	private static UiItem deleteAccountItem;
	private static UiItem profileItem;
	private static UiItem serviceItem;
	/**
	 * Account shown on the account page; the account, profile and delete handlers read and write
	 * it, and resetToMain and the save and delete paths set it back to null.
	 */
	private static Entry editedAccount = null;
	/**
	 * Read by showContact and the contact save handler: 1 adds a new contact, 2 edits the selected
	 * one, 3 adds from a selected contact that carries flag 1.
	 */
	static int editMode = 0;
	private static Vector accountPage = new Vector(5);
	private static UiItem accountSoftKeys;
	private static UiItem configPanel;
	private static UiItem activeAccountLabel;
	private static UiItem chooseAccountItem;
	private static UiItem soundCheck;
	private static UiItem vibrationCheck;
	private static UiItem keepUnknownCheck;
	private static UiItem showDescriptionsCheck;
	private static UiItem backlightCheck;
	private static UiItem refreshIntervalField;
	private static UiItem timeZoneItem;
	private static Vector configPage = new Vector(5);
	private static UiItem configSoftKeys;
	private static Form timeZoneMenu;
	private static UiItem servicePanel;
	private static UiItem serviceLoginField;
	private static UiItem servicePasswordField;
	private static UiItem serviceOptionCheck;
	private static UiItem serviceEnabledCheck;
	private static Vector servicePage = new Vector(5);
	private static UiItem serviceSoftKeys;
	/**
	 * Number of servicePanel children before the help text is laid out, so onResize can cut the
	 * old text lines off before laying it out again.
	 */
	private int serviceItemCount = 0;
	private static UiItem extrasGrid;
	private static Vector extrasPage = new Vector(5);
	private static UiItem contactPanel;
	private static UiItem contactNameField;
	private static UiItem contactNumberField;
	private static Vector contactPage = new Vector(5);
	private static UiItem contactSoftKeys;
	private static UiItem closeSoftKeys;
	private static UiItem extrasSoftKeys;
	private static UiItem registerPanel;
	private static UiItem registerPasswordField;
	private static UiItem registerEmailField;
	private static UiItem tokenField;
	static UiItem tokenImage;
	static UiItem tokenHint;
	private static UiItem refreshTokenItem;
	static Vector registerPage = new Vector(5);
	static UiItem registerSoftKeys;
	private Vector tokenPage = new Vector(3);
	private static UiItem tokenSoftKeys;
	private static UiItem detailsPanel;
	private static UiItem numberRow;
	private static UiItem numberValueLabel;
	private static UiItem nameValueLabel;
	private static UiItem descriptionHeader;
	private static UiItem descriptionPanel;
	private static UiItem groupsHeader;
	private static UiItem groupsPanel;
	private static Vector detailsPage = new Vector(5);
	private static UiItem notePanel;
	private static Vector notePage = new Vector(5);
	private static UiItem searchPanel;
	private static UiItem searchNumberField;
	private static UiItem searchFirstNameField;
	private static UiItem searchLastNameField;
	private static UiItem searchNickField;
	private static UiItem searchMaleCheck;
	private static UiItem searchFemaleCheck;
	private static UiItem searchAgeFromField;
	private static UiItem searchAgeToField;
	private static UiItem searchCityField;
	private static UiItem searchActiveOnlyCheck;
	private static UiItem searchSoftKeys;
	private static Vector searchPage = new Vector(5);
	static UiItem searchResults;
	private static UiItem searchResultsSoftKeys;
	private static Vector searchResultsPage = new Vector(5);
	private static UiItem fileList;
	private static Vector filePage = new Vector(5);
	private static UiItem importFileSoftKeys;
	private static UiItem exportFileSoftKeys;
	private static UiItem spareFileSoftKeys;
	private FileBrowser contactsBook;
	private static UiItem accountList;
	static UiItem accountListSoftKeys;
	static Vector accountListPage = new Vector(5);
	private static UiItem menuList;
	private static Vector menuPage = new Vector(3);
	private static UiItem menuSoftKeys;
	private static Vector archivePage = new Vector(3);
	static UiItem profileNickField;
	static UiItem profileFirstNameField;
	static UiItem profileLastNameField;
	static UiItem profileBirthYearField;
	static UiItem profileCityField;
	static UiItem femaleCheck;
	static UiItem maleCheck;
	static Vector profilePage = new Vector(3);
	static UiItem profileSoftKeys;
	/**
	 * Height left for a page's panel once the header row, soft-key bar and navigation bar are
	 * taken from the form height.
	 */
	private int panelHeight = 0;

	/**
	 * Builds every widget and page once, reading its labels, images and feature switches from
	 * StartupThread, then opens on the main page.
	 */
	public MainScreen() {
		display = ContactsScreen.getInstance();
		store = Client.getInstance();
		rowHeight = StartupThread.lineHeight;
		closeSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null, null);
		extrasSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		mainSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		navigationBar = ContactsScreen.headerBar;
		(headerRow = UiItem.createRow(StartupThread.topMenuImage.getHeight(), 536870912L)).setBackground(StartupThread.topMenuImage);
		titleLabel = UiItem.createLabel(StartupThread.menuMoreResults, -1, 1179648L, 0);
		headerRow.children.addElement(titleLabel);
		// Example: height 320 with header 30, soft keys 25 and navigation bar 20 gives a panel
		// height of 245.
		panelHeight = height - headerRow.getHeight() - mainSoftKeys.getHeight() - navigationBar.getHeight();
		(mainGrid = UiItem.createGrid(-1, panelHeight, 137472507904L)).setBackground(StartupThread.listBackground);
		// Shared by every icon item in both grids.
		int iconFlags = 655361;
		// each tag is a bit mask of the states in which the item is enabled
		(chatItem = UiItem.createImageItem(StartupThread.menuIcons[0], -1, -1, iconFlags)).setText(StartupThread.chatLabel);
		// Tag 7 sets bits 1, 2 and 4, so chat is enabled when onEvent's mask is 2 or 4; bit 1 also
		// makes the focus caption end with the selected contact's nickname.
		chatItem.setTag(7);
		// Without a voice gateway callItem stays null, and the grid loop skips the empty slot
		// without giving it a column.
		if (StartupThread.voiceGateway != null) {
			(callItem = UiItem.createImageItem(StartupThread.menuIcons[1], -1, -1, iconFlags)).setText(StartupThread.dialLabel);
			callItem.setTag(3);
		}
		(addContactItem = UiItem.createImageItem(StartupThread.menuIcons[2], -1, -1, iconFlags)).setText(StartupThread.addLabel);
		// Tag 10 sets bits 2 and 8, so the item is enabled only while neither the service group
		// nor the phone group is shown, with or without a selected contact.
		addContactItem.setTag(10);
		(removeContactItem = UiItem.createImageItem(StartupThread.menuIcons[3], -1, -1, iconFlags)).setText(StartupThread.removeLabel);
		removeContactItem.setTag(3);
		(blockItem = UiItem.createImageItem(StartupThread.menuIcons[4], -1, -1, iconFlags)).setText(StartupThread.banOnLabel);
		blockItem.setTag(3);
		(contactInfoItem = UiItem.createImageItem(StartupThread.menuIcons[5], -1, -1, iconFlags)).setText(StartupThread.userInfoLabel);
		contactInfoItem.setTag(7);
		(editContactItem = UiItem.createImageItem(StartupThread.menuIcons[6], -1, -1, iconFlags)).setText(StartupThread.editContactLabel);
		editContactItem.setTag(3);
		(importExportItem = UiItem.createImageItem(StartupThread.menuIcons[7], -1, -1, iconFlags)).setText(StartupThread.importExportLabel);
		importExportItem.setTag(10);
		if (StartupThread.archiveSupported) {
			(archiveItem = UiItem.createImageItem(StartupThread.menuIcons[8], -1, -1, iconFlags)).setText(StartupThread.archiveLabel);
			archiveItem.setTag(10);
		}
		(aboutItem = UiItem.createImageItem(StartupThread.menuIcons[9], -1, -1, iconFlags)).setText(StartupThread.infoLabel);
		// Tag 30 sets bits 2, 4, 8 and 16, which covers every mask value onEvent can produce, so
		// these items are enabled in all four states.
		aboutItem.setTag(30);
		(statsItem = UiItem.createImageItem(StartupThread.menuIcons[12], -1, -1, iconFlags)).setText(StartupThread.statsLabel);
		statsItem.setTag(30);
		(configItem = UiItem.createImageItem(StartupThread.menuIcons[10], -1, -1, iconFlags)).setText(StartupThread.configLabel);
		configItem.setTag(30);
		(helpItem = UiItem.createImageItem(StartupThread.menuIcons[11], -1, -1, iconFlags)).setText(StartupThread.helpLabel);
		helpItem.setTag(30);
		(searchItem = UiItem.createImageItem(StartupThread.menuIcons[13], -1, -1, iconFlags)).setText(StartupThread.findLabel);
		searchItem.setTag(10);
		(closeItem = UiItem.createImageItem(StartupThread.menuIcons[14], -1, -1, iconFlags)).setText(StartupThread.closeLabel);
		closeItem.setTag(30);
		if (StartupThread.extrasEnabled) {
			(extrasItem = UiItem.createImageItem(StartupThread.menuIcons[15], -1, -1, iconFlags)).setText(StartupThread.extrasLabel);
			extrasItem.setTag(14);
		}
		if (StartupThread.gamesEnabled) {
			(gamesItem = UiItem.createImageItem(StartupThread.menuIcons[17], -1, -1, iconFlags)).setText(StartupThread.gamesLabel);
			gamesItem.setTag(2);
		}
		(minimiseItem = UiItem.createImageItem(StartupThread.menuIcons[20], -1, -1, iconFlags)).setText(StartupThread.minMenu);
		minimiseItem.setTag(30);
		(spareIconItem = UiItem.createImageItem(StartupThread.menuIcons[18], -1, -1, iconFlags)).setText(StartupThread.mgLabel);
		(keyLockItem = UiItem.createImageItem(StartupThread.menuIcons[19], -1, -1, iconFlags)).setText(StartupThread.blockLabel);
		keyLockItem.setTag(30);
		// The array order sets the reading order of the grid, row by row; null entries for
		// features that are switched off drop out of the layout.
		UiItem[] mainItems = {callItem, chatItem, removeContactItem, addContactItem, keyLockItem, contactInfoItem,
				blockItem, editContactItem, searchItem, extrasItem, configItem, importExportItem, statsItem, archiveItem,
				aboutItem, helpItem, minimiseItem, closeItem};
		UiItem[] extraItems = {reservedItem, gamesItem, null, null};
		int iconWidth = StartupThread.menuIcons[0].getWidth();
		int iconHeight = StartupThread.menuIcons[0].getHeight();
		// Padding is a quarter of the icon width, e.g. 8 pixels for 32-pixel icons.
		int padding = iconWidth >> 2;
		// Columns fit into seven eighths of the width and are capped at four. Example: width 240
		// with 32-pixel icons and 8-pixel padding gives 210 / 40 = 5, capped to 4.
		int itemsPerRow = Math.min((width - (width >> 3)) / (iconWidth + padding), 4);
		// One spacer instance is added after every icon in every row rather than a new one each
		// time.
		UiItem padder = UiItem.createSpacer(padding, padding, 131072L);
		int itemIndex = 0;
		while (itemIndex < mainItems.length) {
			UiComponent row = UiItem.createRow(iconHeight + padding, 0L);
			int column = 0;
			while (column < itemsPerRow) {
				// When the items run out in mid-row, one spacer as wide as the missing icons and
				// their padding fills the row. Example: 2 of 4 columns used with 32+8 pixels each
				// gives an 80-pixel filler.
				if (itemIndex >= mainItems.length) {
					UiItem filler = UiItem.createSpacer((itemsPerRow - column) * iconWidth + (itemsPerRow - column) * padding,
							iconHeight, 131072L);
					row.children.addElement(filler);
					break;
				}
				// empty slots do not take a column
				if (mainItems[itemIndex] == null) {
					// Cancels the increment below, so a null slot uses up an array index but not a
					// column.
					column--;
				} else {
					row.children.addElement(mainItems[itemIndex]);
					if (column < itemsPerRow) {
						row.children.addElement(padder);
					}
				}
				column++;
				itemIndex++;
			}
			mainGrid.children.addElement(row);
		}
		mainPage.addElement(navigationBar);
		mainPage.addElement(headerRow);
		mainPage.addElement(mainGrid);
		if (StartupThread.extrasEnabled) {
			(extrasGrid = UiItem.createGrid(-1, panelHeight, 137472507904L)).setBackground(StartupThread.listBackground);
			// Same row layout as the main grid, but here every slot of extraItems takes a column.
			int extraIndex = 0;
			while (extraIndex < extraItems.length) {
				UiComponent row = UiItem.createRow(iconHeight + padding, 0L);
				int column = 0;
				while (column < itemsPerRow) {
					if (extraIndex >= extraItems.length) {
						UiItem filler = UiItem.createSpacer((itemsPerRow - column) * iconWidth + (itemsPerRow - column) * padding,
								iconHeight, 131072L);
						row.children.addElement(filler);
						break;
					}
					row.children.addElement(extraItems[extraIndex]);
					if (column < itemsPerRow) {
						row.children.addElement(padder);
					}
					column++;
					extraIndex++;
				}
				extrasGrid.children.addElement(row);
			}
			extrasPage.addElement(navigationBar);
			extrasPage.addElement(headerRow);
			extrasPage.addElement(extrasGrid);
		}
		// The same label object is placed in both the account number row and the search number
		// row.
		UiItem numberLabel = UiItem.createLabel(StartupThread.ggNumber, -1, 0L, 0);
		(configPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		configPanel.children.addElement(UiItem.createLabel(StartupThread.activeProfile, -1, 131072L, 0));
		activeAccountLabel = UiItem.createLabel(null, -1, 131072L, 0);
		configPanel.children.addElement(activeAccountLabel);
		chooseAccountItem = UiItem.createText(StartupThread.selectProfile, -1, ContactsScreen.itemHeight, 655360L, 0);
		configPanel.children.addElement(chooseAccountItem);
		serviceItem = UiItem.createText(StartupThread.blipConfig, -1, ContactsScreen.itemHeight, 655360L, 0);
		configPanel.children.addElement(serviceItem);
		soundCheck = UiItem.createCheckbox(true, StartupThread.sounds, rowHeight, 2097152L, 0);
		configPanel.children.addElement(soundCheck);
		vibrationCheck = UiItem.createCheckbox(false, StartupThread.vibrate, rowHeight, 2097152L, 0);
		configPanel.children.addElement(vibrationCheck);
		keepUnknownCheck = UiItem.createCheckbox(true, StartupThread.keepUnknown, rowHeight, 2097152L, 0);
		configPanel.children.addElement(keepUnknownCheck);
		showDescriptionsCheck = UiItem.createCheckbox(false, StartupThread.captions, rowHeight, 2097152L, 0);
		configPanel.children.addElement(showDescriptionsCheck);
		backlightCheck = UiItem.createCheckbox(true, StartupThread.autolock, rowHeight, 2097152L, 0);
		configPanel.children.addElement(backlightCheck);
		UiComponent intervalRow;
		(intervalRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.locktime, -1, 131072L, 0));
		// Refresh interval in seconds, at most three characters, prefilled with 60; onOpen
		// overwrites it from the display and saveSettingsFromForm converts it to milliseconds.
		refreshIntervalField = UiItem.createTextField("60", 3, 2, -1, 131072L, 0);
		intervalRow.children.addElement(refreshIntervalField);
		configPanel.children.addElement(intervalRow);
		configPanel.setAnimation(ContactsScreen.shortThrottle);
		timeZoneItem = UiItem.createText(StartupThread.timeZone, -1, ContactsScreen.itemHeight, 655360L, 0);
		configPanel.children.addElement(timeZoneItem);
		configPage.addElement(navigationBar);
		configPage.addElement(headerRow);
		configPage.addElement(configPanel);
		configSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSave, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		// Nine placeholder rows whose text and tag the time zone handler rewrites every time the
		// popup opens, one row for each hour offset from -4 to +4.
		UiItem hourList = UiItem.createList(0, 0L);
		String timeText = "00:00";
		Display.stringWidth("00:00", 0);
		for (int hour = 0; hour < 9; hour++) {
			hourList.children.addElement(UiItem.createText(timeText, -1, rowHeight, 537395201L, 0));
		}
		timeZoneMenu = Form.createPopup(0, 0, -1, -1, hourList, null);
		(accountPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		UiComponent accountNameRow;
		(accountNameRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.userName, -1, 0L, 0));
		accountNameField = UiItem.createTextField(null, 12, 0, -1, 2097152L, 0);
		accountNameRow.children.addElement(accountNameField);
		accountPanel.children.addElement(accountNameRow);
		UiComponent accountNumberRow;
		(accountNumberRow = UiItem.createRow(rowHeight, 0L)).children.addElement(numberLabel);
		// Account numbers are limited to nine characters; showAccount fills the field only when
		// the account id is above zero.
		accountNumberField = UiItem.createTextField(null, 9, 2, -1, 2097152L, 0);
		accountNumberRow.children.addElement(accountNumberField);
		accountPanel.children.addElement(accountNumberRow);
		accountSavePasswordCheck = UiItem.createCheckbox(true, StartupThread.savePassword, rowHeight, 2097152L, 0);
		accountPanel.children.addElement(accountSavePasswordCheck);
		UiComponent accountPasswordRow;
		(accountPasswordRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.password, -1, 0L, 0));
		// The password field's second and third arguments differ from the plain fields, the same
		// values the service and registration password fields use.
		accountPasswordField = UiItem.createTextField(null, 16, 65536, 10, 2097152L, 0);
		accountPasswordRow.children.addElement(accountPasswordField);
		accountPanel.children.addElement(accountPasswordRow);
		UiItem.createImageItem(StartupThread.iconImages[6], -1, -1, 0L);
		// The archive checkbox is always built and read when saving, but it appears on the page
		// only when archives are supported.
		accountArchiveCheck = UiItem.createCheckbox(false, StartupThread.archives, rowHeight, 2097152L, 0);
		if (StartupThread.archiveSupported) {
			accountPanel.children.addElement(accountArchiveCheck);
		}
		accountPrivateCheck = UiItem.createCheckbox(false, StartupThread.friendsOnly, rowHeight, 2097152L, 0);
		accountPanel.children.addElement(accountPrivateCheck);
		accountAutoConnectCheck = UiItem.createCheckbox(true, StartupThread.autoConnectLabel, rowHeight, 2097152L, 0);
		accountPanel.children.addElement(accountAutoConnectCheck);
		deleteAccountItem = UiItem.createText(StartupThread.removeProfile, -1, rowHeight, 2752512L, 0);
		accountPanel.children.addElement(deleteAccountItem);
		profileItem = UiItem.createText(StartupThread.publicCat, -1, rowHeight, 655360L, 0);
		accountPanel.children.addElement(profileItem);
		UiItem profilePanel;
		(profilePanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		// Each profile entry is a labeled field; the profile save handler reads its text through
		// getInputField.
		profilePanel.children.addElement(profileFirstNameField = UiItem.createLabeledField(StartupThread.firstname, null, 64, 0, 10, 0, rowHeight, 0L, 0));
		profilePanel.children.addElement(profileLastNameField = UiItem.createLabeledField(StartupThread.surname, null, 64, 0, 10, 0, rowHeight, 0L, 0));
		profilePanel.children.addElement(profileNickField = UiItem.createLabeledField(StartupThread.nick, null, 64, 0, 10, 0, rowHeight, 0L, 0));
		profilePanel.children.addElement(profileBirthYearField = UiItem.createLabeledField(StartupThread.birthYearLabel, null, 4, 2, 10, 0, rowHeight, 0L, 0));
		profilePanel.children.addElement(profileCityField = UiItem.createLabeledField(StartupThread.city, null, 64, 0, 10, 0, rowHeight, 0L, 0));
		profilePanel.children.addElement(femaleCheck = UiItem.createCheckbox(false, StartupThread.sexFemale, rowHeight, 524288L, 0));
		profilePanel.children.addElement(maleCheck = UiItem.createCheckbox(false, StartupThread.sexMale, rowHeight, 524288L, 0));
		profilePanel.setAnimation(ContactsScreen.shortThrottle);
		profileSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSave, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		profilePage.addElement(navigationBar);
		profilePage.addElement(headerRow);
		profilePage.addElement(profilePanel);
		accountPanel.setAnimation(ContactsScreen.shortThrottle);
		accountSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSave, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		accountPage.addElement(navigationBar);
		accountPage.addElement(headerRow);
		accountPage.addElement(accountPanel);
		(servicePanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		UiComponent serviceLoginRow;
		(serviceLoginRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.blipName, -1, 0L, 0));
		serviceLoginField = UiItem.createTextField(null, 25, 0, 9, 2097152L, 0);
		serviceLoginRow.children.addElement(serviceLoginField);
		servicePanel.children.addElement(serviceLoginRow);
		UiComponent servicePasswordRow;
		(servicePasswordRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.password, -1, 0L, 0));
		servicePasswordField = UiItem.createTextField(null, 40, 65536, 10, 2097152L, 0);
		servicePasswordRow.children.addElement(servicePasswordField);
		servicePanel.children.addElement(servicePasswordRow);
		serviceOptionCheck = UiItem.createCheckbox(false, StartupThread.getAvatars, rowHeight, 2097152L, 0);
		servicePanel.children.addElement(serviceOptionCheck);
		serviceEnabledCheck = UiItem.createCheckbox(false, StartupThread.sameDescription, rowHeight, 2097152L, 0);
		servicePanel.children.addElement(serviceEnabledCheck);
		// Taken after the four fixed rows and before layoutText appends the help text lines.
		serviceItemCount = servicePanel.children.size();
		// Lays the help text out as extra children at the current width; onResize repeats this
		// after removing the old lines.
		servicePanel.layoutText(StartupThread.blipHelp, width, 0L, 0, null, false);
		serviceSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSave, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		servicePanel.setAnimation(ContactsScreen.shortThrottle);
		servicePage.addElement(navigationBar);
		servicePage.addElement(headerRow);
		servicePage.addElement(servicePanel);
		(registerPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		UiComponent registerPasswordRow;
		(registerPasswordRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.password, -1, 0L, 0));
		registerPasswordField = UiItem.createTextField(null, 16, 65536, 10, 2097152L, 0);
		registerPasswordRow.children.addElement(registerPasswordField);
		UiComponent emailRow;
		(emailRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.email, -1, 0L, 0));
		registerEmailField = UiItem.createTextField(null, 64, 1, 15, 2097152L, 0);
		emailRow.children.addElement(registerEmailField);
		refreshTokenItem = UiItem.createText(StartupThread.refresh, -1, rowHeight, 655360L, 0);
		UiComponent tokenRow;
		(tokenRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.tokenFromPicture, -1, 0L, 0));
		tokenField = UiItem.createTextField(null, 8, 0, -1, 2097152L, 0);
		tokenRow.children.addElement(tokenField);
		// Only the password and e-mail rows go on the registration page; the token row and refresh
		// item belong to the token page shown after a token is requested.
		registerPanel.children.addElement(registerPasswordRow);
		registerPanel.children.addElement(emailRow);
		tokenImage = UiItem.createImageItem(null, -1, -1, 131072L);
		tokenHint = UiItem.createLabel(StartupThread.loadingToken, -1, 131072L, 0);
		registerPage.addElement(navigationBar);
		registerPage.addElement(headerRow);
		registerPage.addElement(registerPanel);
		registerSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		tokenSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		UiComponent tokenPanel;
		(tokenPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		tokenPanel.children.addElement(tokenHint);
		tokenPanel.children.addElement(tokenImage);
		// Vertical gap of one fiftieth of the form height between the token image and the token
		// entry row.
		tokenPanel.children.addElement(UiItem.createSpacer(1, height / 50, 0L));
		tokenPanel.children.addElement(tokenRow);
		tokenPanel.children.addElement(refreshTokenItem);
		tokenPage.addElement(navigationBar);
		tokenPage.addElement(headerRow);
		tokenPage.addElement(tokenPanel);
		(detailsPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		numberValueLabel = UiItem.createLabel(null, -1, 0L, 0);
		nameValueLabel = UiItem.createLabel(null, -1, 0L, 0);
		// Starts one row tall; showUserInfo sets its real height from the laid-out description
		// text.
		descriptionPanel = UiItem.createList(rowHeight, 0L);
		(numberRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.ggNumber + ": ", -1, 0L, 1));
		numberRow.children.addElement(numberValueLabel);
		detailsPanel.children.addElement(numberRow);
		UiComponent nameRow;
		(nameRow = UiItem.createRow(rowHeight, 0L)).children.addElement(UiItem.createLabel(StartupThread.nick + ": ", -1, 0L, 1));
		nameRow.children.addElement(nameValueLabel);
		detailsPanel.children.addElement(nameRow);
		descriptionHeader = UiItem.createLabel(StartupThread.menuDescription, -1, 131072L, 1);
		detailsPanel.children.addElement(descriptionHeader);
		detailsPanel.children.addElement(descriptionPanel);
		groupsHeader = UiItem.createLabel(StartupThread.groups, -1, 131072L, 1);
		groupsPanel = UiItem.createList(rowHeight, 536870912L);
		detailsPanel.children.addElement(groupsHeader);
		detailsPanel.children.addElement(groupsPanel);
		detailsPage.addElement(navigationBar);
		detailsPage.addElement(headerRow);
		detailsPage.addElement(detailsPanel);
		(notePanel = UiItem.createList(panelHeight, 142304346112L)).setBackground(StartupThread.listBackground);
		notePage.addElement(navigationBar);
		notePage.addElement(headerRow);
		notePage.addElement(notePanel);
		(searchPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		UiComponent searchNumberRow = UiItem.createRow(rowHeight, 0L);
		searchNumberField = UiItem.createTextField(null, 9, 2, 10, 2097152L, 0);
		searchNumberRow.children.addElement(numberLabel);
		searchNumberRow.children.addElement(searchNumberField);
		searchPanel.children.addElement(searchNumberRow);
		UiComponent searchFirstNameRow = UiItem.createRow(rowHeight, 0L);
		searchFirstNameField = UiItem.createTextField(null, 64, 0, 10, 2097152L, 0);
		searchFirstNameRow.children.addElement(UiItem.createLabel(StartupThread.firstname, -1, 0L, 0));
		searchFirstNameRow.children.addElement(searchFirstNameField);
		searchPanel.children.addElement(searchFirstNameRow);
		UiComponent searchLastNameRow = UiItem.createRow(rowHeight, 0L);
		searchLastNameField = UiItem.createTextField(null, 64, 0, 10, 2097152L, 0);
		searchLastNameRow.children.addElement(UiItem.createLabel(StartupThread.surname, -1, 0L, 0));
		searchLastNameRow.children.addElement(searchLastNameField);
		searchPanel.children.addElement(searchLastNameRow);
		UiComponent searchNickRow = UiItem.createRow(rowHeight, 0L);
		searchNickField = UiItem.createTextField(null, 64, 0, 10, 2097152L, 0);
		searchNickRow.children.addElement(UiItem.createLabel(StartupThread.nick, -1, 0L, 0));
		searchNickRow.children.addElement(searchNickField);
		searchPanel.children.addElement(searchNickRow);
		searchMaleCheck = UiItem.createCheckbox(false, StartupThread.sexMale, rowHeight, 524288L, 0);
		searchPanel.children.addElement(searchMaleCheck);
		searchFemaleCheck = UiItem.createCheckbox(false, StartupThread.sexFemale, rowHeight, 524288L, 0);
		searchPanel.children.addElement(searchFemaleCheck);
		UiComponent searchAgeFromRow = UiItem.createRow(rowHeight, 0L);
		searchAgeFromField = UiItem.createTextField(null, 3, 2, -1, 2097152L, 0);
		searchAgeFromRow.children.addElement(UiItem.createLabel(StartupThread.ageFrom, -1, 0L, 0));
		searchAgeFromRow.children.addElement(searchAgeFromField);
		searchPanel.children.addElement(searchAgeFromRow);
		UiComponent searchAgeToRow = UiItem.createRow(rowHeight, 0L);
		searchAgeToField = UiItem.createTextField(null, 3, 2, -1, 2097152L, 0);
		searchAgeToRow.children.addElement(UiItem.createLabel(StartupThread.to, -1, 0L, 0));
		searchAgeToRow.children.addElement(searchAgeToField);
		searchPanel.children.addElement(searchAgeToRow);
		UiComponent searchCityRow = UiItem.createRow(rowHeight, 0L);
		searchCityField = UiItem.createTextField(null, 64, 0, 10, 2097152L, 0);
		searchCityRow.children.addElement(UiItem.createLabel(StartupThread.city, -1, 0L, 0));
		searchCityRow.children.addElement(searchCityField);
		searchPanel.children.addElement(searchCityRow);
		searchActiveOnlyCheck = UiItem.createCheckbox(false, StartupThread.availableOnly, rowHeight, 524288L, 0);
		searchPanel.children.addElement(searchActiveOnlyCheck);
		searchSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.findLabel, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		searchPanel.setAnimation(ContactsScreen.shortThrottle);
		searchPage.addElement(navigationBar);
		searchPage.addElement(headerRow);
		searchPage.addElement(searchPanel);
		(searchResults = UiItem.createList(panelHeight, 137472507904L)).setBackground(StartupThread.listBackground);
		searchResultsSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuMoreResults, -1, 524288L, 1),
				UiItem.createLabel(StartupThread.addLabel, -1, 524288L, 1),
				UiItem.createLabel(StartupThread.menuCancel, -1, 524288L, 1));
		searchResultsPage.addElement(navigationBar);
		searchResultsPage.addElement(headerRow);
		searchResultsPage.addElement(searchResults);
		(fileList = UiItem.createList(panelHeight, 137472507904L)).setBackground(StartupThread.listBackground);
		filePage.addElement(navigationBar);
		filePage.addElement(headerRow);
		filePage.addElement(fileList);
		importFileSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuCancel, -1, 524288L, 1));
		exportFileSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSave, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuCancel, -1, 524288L, 1));
		spareFileSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuSave, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuCancel, -1, 524288L, 1));
		(accountList = UiItem.createList(panelHeight, 137472507904L)).setBackground(StartupThread.listBackground);
		UiItem newAccountItem = UiItem.createText(StartupThread.newProfile, width, ContactsScreen.itemHeight, 539492352L, 0);
		accountList.children.addElement(newAccountItem);
		accountListPage.addElement(navigationBar);
		accountListPage.addElement(headerRow);
		accountListPage.addElement(accountList);
		accountListSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuEdit, -1, 524288L, 1),
				UiItem.createLabel(StartupThread.menuSelect, -1, 524288L, 1),
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		(menuList = UiItem.createList(panelHeight, 137472507904L)).setBackground(StartupThread.listBackground);
		menuPage.addElement(navigationBar);
		menuPage.addElement(headerRow);
		menuPage.addElement(menuList);
		menuSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(null, -1, 524288L, 1), UiItem.createLabel(null, -1, 524288L, 1),
				UiItem.createLabel(null, -1, 524288L, 1));
		(contactPanel = UiItem.createList(panelHeight, 138009378816L)).setBackground(StartupThread.listBackground);
		UiItem nameEntry;
		// Keeps only the inner input field, which is what showContact and the save handler read
		// and write.
		contactNameField = (nameEntry = UiItem.createLabeledField(StartupThread.userName, null, 32, 0, 10, -1, rowHeight, 2097152L, 0)).getInputField();
		contactPanel.children.addElement(nameEntry);
		UiItem numberEntry;
		contactNumberField = (numberEntry = UiItem.createLabeledField(StartupThread.ggNumber, null, 9, 2, 10, -1, rowHeight, 2097152L, 0)).getInputField();
		contactPanel.children.addElement(numberEntry);
		contactSoftKeys = UiItem.createSoftKeys(UiItem.createLabel(StartupThread.menuOk, -1, 524288L, 1), null,
				UiItem.createLabel(StartupThread.menuBack, -1, 524288L, 1));
		contactPage.addElement(navigationBar);
		contactPage.addElement(headerRow);
		contactPage.addElement(contactPanel);
		archivePage.addElement(navigationBar);
		archivePage.addElement(headerRow);
		// The archive page shows ContactsScreen's chat view, so opening an archive entry clears
		// and refills that shared view.
		archivePage.addElement(display.chatView);
		// The screen starts on the main grid with its soft keys, without any entry on the stacks.
		children = mainPage;
		setBottomBar(mainSoftKeys);
	}

	/**
	 * Writes one row of the menu list, reusing the existing item at that index or creating one,
	 * and always updates its text, tag and animation.
	 */
	private UiItem setItem(int index, String text, int tag) {
		UiComponent list = menuList;
		UiItem item;
		if ((item = (UiItem) (list.children != null && index >= 0 && index < list.children.size()
				? list.children.elementAt(index) : null)) == null) {
			item = UiItem.createText(text, width, rowHeight, 539492352L, 0);
		} else {
			item.setText(text);
		}
		item.setTag(tag);
		item.setAnimation(Display.textAnimation);
		if (list.children != null) {
			// An index equal to the size appends the item; one further past the end returns an
			// item that is never added to the list.
			if (index < list.children.size()) {
				list.children.setElementAt(item, index);
			} else if (index == list.children.size()) {
				list.children.addElement(item);
			}
		}
		return item;
	}

	/**
	 * Fills the menu list for the mode held in menuList's tag, sets the title and soft-key
	 * captions, drops stale rows and selects the preselected row.
	 */
	private void refreshMenu() {
		int mode = menuList.getTag();
		String title = StartupThread.menuMoreResults;
		int selected = 0;
		int count = 0;
		UiItem leftKey = (UiItem) menuSoftKeys.children.elementAt(0);
		UiItem middleKey = (UiItem) menuSoftKeys.children.elementAt(1);
		UiItem rightKey;
		(rightKey = (UiItem) menuSoftKeys.children.elementAt(2)).setCaption(StartupThread.menuBack, -1);
		switch (mode) {
			case 2:
				{
					Vector games = PageManager.getGameNames();
					for (int index = 0; index < games.size(); index++) {
						String game;
						if ((game = (String) games.elementAt(index)) != null) {
							// The tag is the game's index in the full vector, not its row, so null
							// names leave gaps. Example: names A, null, B give rows A with tag 0
							// and B with tag 2.
							setItem(count, game, index);
							count++;
						}
					}
					if (selectedContact != null) {
						titleLabel.setCaption(StartupThread.playLabel + " " + StartupThread.withLabel + " "
								+ selectedContact.nickname, -1);
						headerRow.invalidate();
					}
					leftKey.setCaption(StartupThread.menuOk, -1);
					middleKey.setText(null);
					break;
				}
			case 3:
				{
					title = StartupThread.importExportLabel;
					count++;
					setItem(0, StartupThread.menuServerImport, 0);
					count++;
					setItem(1, StartupThread.menuFileImport, 1);
					count++;
					setItem(2, StartupThread.exportToServerLabel, 2);
					count++;
					setItem(3, StartupThread.menuFileExport, 3);
					leftKey.setCaption(StartupThread.menuOk, -1);
					middleKey.setText(null);
					break;
				}
			case 4:
				{
					title = StartupThread.archiveLabel;
					// The row whose uin matches the current archive contact becomes the selected
					// row; if none matches, row 0 is selected.
					int archiveContact = store.getArchiveContact();
					Vector records;
					if ((records = Client.getArchiveContacts()) != null) {
						for (int index = 0; index < records.size(); index++) {
							StatusRecord record;
							if ((record = (StatusRecord) records.elementAt(index)) != null) {
								if (record.uin == archiveContact) {
									selected = count;
								}
								Contact contact;
								String name;
								if ((contact = store.getContactById(record.uin)) != null) {
									name = contact.nickname;
								} else {
									// Contacts missing from the store are listed by their number.
									name = String.valueOf(record.uin);
								}
								setItem(count++, name, record.uin);
							}
						}
					} else {
						// With no archive data the user gets a message and popPage pops the page
						// that was active before the menu.
						ContactsScreen.showMessage(StartupThread.archiveEmpty);
						popPage();
					}
					leftKey.setCaption(StartupThread.menuOptions, -1);
					middleKey.setText(null);
					break;
				}
			case 5:
				{
					title = StartupThread.archiveLabel;
					Vector entries;
					if ((entries = store.getArchiveEntries()) != null) {
						for (int index = 0; index < entries.size(); index++) {
							StatusRecord record;
							if ((record = (StatusRecord) entries.elementAt(index)) != null) {
								// Each archive entry row shows its formatted timestamp and keeps
								// the record id as its tag for opening or deleting.
								setItem(count++, TextUtil.formatDate(record.timestamp), record.id);
							}
						}
					}
					leftKey.setCaption(StartupThread.menuOptions, -1);
					middleKey.setText(null);
					break;
				}
			default:
				break;
		}
		titleLabel.setCaption(title, -1);
		headerRow.invalidate();
		// Truncates rows left over from a longer previous list; count rows were written from index
		// 0 upward, so no gaps remain.
		menuList.children.setSize(count);
		menuList.resetScroll(0);
		menuList.selectIndex(this, selected);
		menuList.setAnimation(ContactsScreen.shortThrottle);
	}

	/**
	 * Stores the mode and requests the menu page; the list is filled by refreshMenu when onOpen
	 * shows it.
	 */
	public final void showMenu(int mode) {
		menuMode = mode;
		setPage(menuPage, menuSoftKeys);
	}

	/**
	 * Switches to another account and reconnects, asking first only when an account is already
	 * active.
	 */
	private void activate(Entry account) {
		ContactsScreen.confirmDialog.showDialog(null, StartupThread.reloginLabel);
		// When no account is active (id below zero) the short-circuit skips showing the dialog;
		// otherwise only a result of 1 from it continues.
		if (store.getCurrentAccountId() < 0 || Display.showForm(ContactsScreen.confirmDialog) == 1) {
			store.switchAccount(account);
			resetToMain();
			store.disconnect();
			store.retryLogin();
		}
	}

	/**
	 * Loads an account into the account form and requests the account page; a null account does
	 * nothing.
	 */
	public final void showAccount(Entry account) {
		if (account == null) {
			return;
		}
		editedAccount = account;
		String number = "";
		try {
			// An id of zero or less leaves the number field empty, as for a newly created account.
			if (account.id > 0) {
				number = Integer.toString(account.id);
			}
		} catch (Exception ignored) {
		}
		accountNumberField.setText(number);
		accountNameField.setText(account.name);
		accountArchiveCheck.setChecked(account.archiveEnabled);
		accountPrivateCheck.setChecked(account.privateStatus);
		accountAutoConnectCheck.setChecked(account.autoConnect);
		accountSavePasswordCheck.setChecked(account.savePassword);
		accountPasswordField.setText(account.getPassword());
		setPage(accountPage, accountSoftKeys);
		titleLabel.setCaption(StartupThread.editProfile, -1);
		headerRow.invalidate();
	}

	/**
	 * Fills the contact form from the contact and requests the contact page; the title is the edit
	 * title only when editMode is 2.
	 */
	final void showContact(Contact contact) {
		String number = null;
		// A uin of zero or less leaves the number field empty.
		if (contact.uin > 0) {
			number = Integer.toString(contact.uin);
		}
		contactNumberField.setText(number);
		contactNameField.setText(contact.nickname);
		String title = StartupThread.addLabel;
		if (editMode == 2) {
			title = StartupThread.editContactLabel;
		}
		titleLabel.setCaption(title, -1);
		headerRow.invalidate();
		setPage(contactPage, contactSoftKeys);
	}

	/**
	 * Shows text laid out as lines on the note page. A null argument reuses the text stored on the
	 * panel, which is how onResize re-lays the note out at a new width.
	 */
	private void showNote(String text) {
		if (text == null) {
			text = notePanel.getText();
		}
		notePanel.setText(text);
		// Old lines are removed before layout, or the new text would be appended below them.
		notePanel.children.removeAllElements();
		notePanel.layoutText(text, width, 0L, 0, null, false);
		notePanel.selectIndex(this, 0);
		setPage(notePage, closeSoftKeys);
	}

	/**
	 * Fills the details page from selectedContact (numbers, nickname, description and groups) and
	 * requests it; nothing happens without a selected contact.
	 */
	final void showUserInfo() {
		if (selectedContact == null) {
			return;
		}
		nameValueLabel.setCaption(selectedContact.nickname, -1);
		if (selectedContact.uin > 0) {
			String numbers = Integer.toString(selectedContact.uin);
			if (selectedContact.altNumber > 0) {
				// A second number above zero is shown after the first. Example: 1234 and 5678 show
				// as "1234, 5678".
				numbers = numbers + ", " + Integer.toString(selectedContact.altNumber);
			}
			numberValueLabel.setCaption(numbers, -1);
			numberRow.setHidden(false);
		} else {
			numberRow.setHidden(true);
		}
		descriptionPanel.children.removeAllElements();
		String description = selectedContact.description;
		int height = 0;
		if (description != null && description.length() > 0) {
			descriptionHeader.setHidden(false);
			height = descriptionPanel.layoutText(description, width, 0L, 0, StartupThread.emoticons, true);
		} else {
			descriptionHeader.setHidden(true);
		}
		// For contacts with flag 32 the last description line gets an extra flag and a further
		// text block is laid out below it, its height added to the total.
		if (selectedContact.hasFlag(32)) {
			if (descriptionPanel.children != null && descriptionPanel.children.size() > 0) {
				((UiItem) descriptionPanel.children.lastElement()).addFlags(1073741824L);
			}
			height += descriptionPanel.layoutText(StartupThread.mvnoUser, width, 0L, 0, null, false);
		}
		// The panel's height is the sum of the heights layoutText returned, or 0 when nothing was
		// laid out.
		descriptionPanel.setHeight(height);
		groupsPanel.children.removeAllElements();
		if (selectedContact.groups != null && selectedContact.groups.size() > 0) {
			// Groups are joined with ", " into one text laid out on the groups panel, whose height
			// is set to the laid-out height.
			String groups = (String) selectedContact.groups.elementAt(0);
			for (int index = 1; index < selectedContact.groups.size(); index++) {
				groups = groups + ", " + (String) selectedContact.groups.elementAt(index);
			}
			groupsPanel.setHidden(false);
			int groupsHeight = groupsPanel.layoutText(groups, width, 0L, 0, null, false);
			groupsPanel.setHeight(groupsHeight);
			groupsHeader.setHidden(false);
		} else {
			groupsHeader.setHidden(true);
		}
		titleLabel.setCaption(StartupThread.userInfoLabel + " " + selectedContact.nickname, -1);
		headerRow.invalidate();
		setPage(detailsPage, closeSoftKeys);
	}

	/**
	 * Sends the directory search built from the search form; next is false for a new search and
	 * true when the results page asks for more results.
	 */
	private boolean saveSettings(boolean next) {
		int gender = 0;
		// Gender code 2 for male, 1 for female, 0 for either; the two checkboxes clear each other
		// in onEvent, so at most one is normally set.
		if (searchMaleCheck.isChecked()) {
			gender = 2;
		} else if (searchFemaleCheck.isChecked()) {
			gender = 1;
		}
		int number = 0;
		int ageFrom = 0;
		int ageTo = 0;
		// All three parses share one try, so once a parse throws, that field and the ones after it
		// stay 0.
		try {
			number = TextUtil.parseInt(searchNumberField.getText());
			ageFrom = TextUtil.parseInt(searchAgeFromField.getText());
			ageTo = TextUtil.parseInt(searchAgeToField.getText());
		} catch (Exception ignored) {
		}
		return store.searchDirectory(searchFirstNameField.getText(), number, searchLastNameField.getText(),
				searchNickField.getText(), searchCityField.getText(), gender, ageFrom, ageTo,
				searchActiveOnlyCheck.isChecked(), next);
	}

	/**
	 * Rebuilds the file list from the file browser's current listing, reusing existing rows and
	 * showing each entry's name from element 0.
	 */
	private void refreshContacts() {
		int count = 0;
		Vector entries;
		if ((entries = contactsBook.waitForResult()) != null && entries.size() > 0) {
			for (int index = 0; index < entries.size(); index++) {
				Object[] entry;
				if ((entry = (Object[]) entries.elementAt(index)) != null) {
					// Rows past the current list size are created; existing rows only get their
					// caption replaced.
					if (index >= fileList.children.size()) {
						UiItem row;
						(row = UiItem.createRow(rowHeight, 537395200L)).children.addElement(UiItem.createLabel((String) entry[0], -1, 2097152L, 0));
						row.setAnimation(ContactsScreen.shortThrottle);
						fileList.children.addElement(row);
					} else {
						UiItem row = (UiItem) fileList.children.elementAt(index);
						((UiItem) row.children.elementAt(0)).setCaption((String) entry[0], -1);
					}
				}
			}
			count = entries.size();
		}
		// The size is the full entry count, null entries included, so an empty or missing listing
		// clears the list.
		fileList.children.setSize(count);
		fileList.selectIndex(this, 0);
		fileList.invalidate();
	}

	/**
	 * Starts the shared file browser, fills the list and requests the file page, with soft keys
	 * chosen by mode: 0 import, 1 export, 2 the spare save keys.
	 */
	private void openContactsTab(int mode) {
		contactsBook = Client.getFileBrowser();
		contactsBook.startWorker();
		refreshContacts();
		if (mode == 0) {
			setPage(filePage, importFileSoftKeys);
		} else if (mode == 1) {
			setPage(filePage, exportFileSoftKeys);
		} else if (mode == 2) {
			setPage(filePage, spareFileSoftKeys);
		}
	}

	/**
	 * Requests a page without showing it: the current page and its bar are pushed onto the stacks
	 * and the new page waits in currentPage for onOpen.
	 */
	public final void setPage(Vector page, UiItem softKeys) {
		// Nothing is pushed when the page is already pending or already shown, except that the
		// menu page may stack on itself, e.g. archive contacts opening archive entries.
		if (currentPage != page && children != page || page == menuPage && children == menuPage) {
			currentPage = page;
			currentRoot = softKeys;
			pageStack.addElement(children);
			rootStack.addElement(getBottomBar());
			// Leaving the menu page also saves its mode, so popPage can restore the right menu
			// contents.
			if (children == menuPage) {
				modeStack.addElement(new Integer(menuList.getTag()));
			}
		}
	}

	/**
	 * Shows a page at once without touching the stacks or the pending fields.
	 */
	public final void pushPage(Vector page, UiItem softKeys) {
		children = page;
		setBottomBar(softKeys);
	}

	/**
	 * Makes the previous page pending again; with an empty stack the main page is used instead.
	 */
	private void popPage() {
		if (pageStack.empty()) {
			currentPage = mainPage;
			currentRoot = mainSoftKeys;
		} else {
			currentPage = (Vector) pageStack.pop();
			currentRoot = (UiItem) rootStack.pop();
			// Only stack entries made while leaving the menu page pushed a mode, so a mode is
			// popped only when the menu page comes back.
			if (currentPage == menuPage) {
				menuMode = ((Integer) modeStack.pop()).intValue();
			}
		}
		if (returnToMain) {
			resetToMain();
		}
	}

	private void exitApp() {
		ContactsScreen.confirmDialog.showDialog(null, StartupThread.exitRequest);
		if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
			store.shutdown(true);
			Display.getMidlet().notifyDestroyed();
		}
	}

	/**
	 * Returns to the main grid, clears the page and root stacks and the menu, and shows the
	 * contacts screen after sending it command 25.
	 */
	private void resetToMain() {
		editedAccount = null;
		returnToMain = false;
		display.handleCommand(25, null);
		pageStack.removeAllElements();
		rootStack.removeAllElements();
		menuList.children.removeAllElements();
		menuList.setTag(-1);
		children = mainPage;
		setBottomBar(mainSoftKeys);
		Display.show(display);
	}

	/**
	 * Swaps in a pending page, refreshes its content, sets focus, then stretches the page's
	 * flagged panel to fill the height not used by the other elements.
	 */
	protected final void onOpen() {
		if (currentPage != null) {
			int keepSelection = 0;
			if (currentPage == accountListPage) {
				Vector names = store.getAccountList();
				// Keeps only element 0, the new-profile entry, before appending the stored account
				// names.
				accountList.children.setSize(1);
				String activeName = store.lastAccountName;
				// The right key reads Back when an account is active and Close otherwise; the
				// account list key handler compares this caption to choose between going back and
				// exiting.
				UiItem rightKey = (UiItem) accountListSoftKeys.children.elementAt(2);
				Entry active;
				if ((active = store.getCurrentAccount()) != null) {
					activeName = active.name;
					rightKey.setCaption(StartupThread.menuBack, -1);
				} else {
					rightKey.setCaption(StartupThread.closeLabel, -1);
				}
				for (int index = 0; index < names.size(); index++) {
					String name;
					if ((name = (String) names.elementAt(index)) != null) {
						UiItem item = UiItem.createText(name, width, rowHeight, 537395200L, 0);
						accountList.children.addElement(item);
						if (name.equals(activeName)) {
							// Names go in after the new-profile entry, so the list index is the
							// name index plus one. Example: names a, b with active b select row 2.
							accountList.selectIndex(this, index + 1);
							keepSelection = 1;
						}
					}
				}
				titleLabel.setCaption(StartupThread.selectProfile, -1);
				headerRow.invalidate();
			} else if (currentPage == configPage) {
				Entry active;
				if ((active = store.getCurrentAccount()) != null) {
					activeAccountLabel.setCaption(active.name + " (" + active.id + ")", -1);
				} else {
					activeAccountLabel.setText(null);
				}
				soundCheck.setChecked(store.soundEnabled);
				vibrationCheck.setChecked(store.pauseOnReceive);
				keepUnknownCheck.setChecked(store.keepUnknown);
				showDescriptionsCheck.setChecked(store.showDescriptions);
				backlightCheck.setChecked(Display.isBacklightOn());
				String interval = null;
				try {
					// The display stores the interval in milliseconds and the field shows seconds,
					// e.g. 60000 shows as 60.
					interval = Integer.toString(Display.getRefreshInterval() / 1000);
				} catch (Exception ignored) {
				}
				titleLabel.setCaption(StartupThread.configLabel, -1);
				headerRow.invalidate();
				refreshIntervalField.setText(interval);
			} else if (currentPage == menuPage) {
				menuList.setTag(menuMode);
				refreshMenu();
				// The menu and account list keep the row that refreshMenu or the name match
				// selected instead of resetting to the first item.
				keepSelection = 1;
			}
			children = currentPage;
			setBottomBar(currentRoot);
			drawForm(null);
			int focusIndex = defaultFocusIndex;
			if (children.size() <= defaultFocusIndex) {
				focusIndex = 0;
			}
			selectIndex(this, focusIndex);
			UiItem focused;
			// When the focused element has flag 4096 and setSelectedContact asked for it, the main
			// grid scrolls to the top and focuses the key lock item; other elements are entered at
			// their first item.
			if ((focused = (UiItem) children.elementAt(focusIndex)).hasFlag(4096L)) {
				if (focused == mainGrid && pendingSelection) {
					mainGrid.resetScroll(0);
					mainGrid.selectItem(this, keyLockItem);
				}
				pendingSelection = false;
			} else if (keepSelection == 0) {
				focused.resetScroll(0);
				focused.enterFirst(this);
			}
			dispatchEvent((UiComponent) this, 18);
			invalidate();
			// Clearing the pending page makes later calls skip the refresh and only recompute the
			// stretched height.
			currentPage = null;
		}
		// the stretchable element gets the height left over by the others
		int height = Display.getScreenHeight();
		UiItem stretched = null;
		for (int index = 0; index < children.size(); index++) {
			UiItem item;
			if ((item = (UiItem) children.elementAt(index)) != null) {
				if (!item.hasFlag(137438953472L)) {
					height -= item.getHeight();
				} else {
					stretched = item;
				}
			}
		}
		if (getBottomBar() != null) {
			// The main soft-key bar's height is subtracted whichever bar is set. Example: screen
			// 320, navigation 20 and header 30 leave 270, and a 25-pixel bar leaves 245 for the
			// panel.
			height -= mainSoftKeys.getHeight();
		}
		if (stretched != null) {
			stretched.setHeight(height);
			stretched.setBackground(StartupThread.listBackground);
		}
	}

	/**
	 * Resizes the first stretchable element of the current page and rebuilds the pages whose text
	 * layout depends on the width.
	 */
	protected final void onResize(int width, int height) {
		UiItem stretched = null;
		for (int index = 0; index < children.size()
				&& ((stretched = (UiItem) children.elementAt(index)) == null || !stretched.hasFlag(137438953472L)); index++) {
		}
		if (stretched == null) {
			return;
		}
		// Uses the same sum as panelHeight in the constructor, but with the new screen height.
		stretched.setHeight(Display.getScreenHeight() - headerRow.getHeight() - mainSoftKeys.getHeight() - navigationBar.getHeight());
		stretched.setBackground(StartupThread.listBackground);
		if (stretched == notePanel) {
			showNote(null);
			return;
		}
		if (stretched == detailsPanel) {
			showUserInfo();
			return;
		}
		if (stretched == servicePanel) {
			// Drops the help text lines laid out earlier before laying it out again at the new
			// width.
			servicePanel.children.setSize(serviceItemCount);
			servicePanel.layoutText(StartupThread.blipHelp, width, 0L, 0, null, false);
			return;
		}
		if (stretched == menuList) {
			refreshMenu();
		}
	}

	/**
	 * Records the contact the grid actions apply to and leaves only the main page pending, with
	 * the stacks and menu cleared and focus asked for on the key lock item.
	 */
	public final void setSelectedContact(Contact contact) {
		selectedContact = contact;
		pageStack.removeAllElements();
		rootStack.removeAllElements();
		menuList.children.removeAllElements();
		currentPage = mainPage;
		currentRoot = mainSoftKeys;
		pendingSelection = true;
	}

	/**
	 * Copies the settings form into the store and the display, saves both, then sends command 25
	 * to the contacts screen.
	 */
	private void saveSettingsFromForm() {
		store.soundEnabled = soundCheck.isChecked();
		store.pauseOnReceive = vibrationCheck.isChecked();
		store.showDescriptions = showDescriptionsCheck.isChecked();
		Display.setBacklight(backlightCheck.isChecked());
		store.keepUnknown = keepUnknownCheck.isChecked();
		int interval;
		try {
			// Seconds become milliseconds with a floor of ten seconds: "5" gives 10000, "90" gives
			// 90000, and text that does not parse gives 60000.
			if ((interval = Integer.parseInt(refreshIntervalField.getText()) * 1000) < 10000) {
				interval = 10000;
			}
		} catch (Exception ignored) {
			interval = 60000;
		}
		Display.setRefreshInterval(interval);
		Display.setBacklight(backlightCheck.isChecked());
		Display.saveConfig();
		store.saveSettings();
		display.handleCommand(25, null);
	}

	// action: 1 left key, 2 right key, 3 select, 21 focus moved
	protected final void onEvent(UiComponent source, int action) {
		int mask;
		// Mask bits: 8 with no contact selected and 2 with one, while neither the service group
		// nor the phone group is shown; otherwise 16 without a contact and 4 with one. An icon is
		// enabled when its tag shares a bit with the mask.
		if (!store.isGroupShown(StartupThread.blipLabel) && !store.isGroupShown(StartupThread.phoneGroup)) {
			if (selectedContact == null) {
				mask = 8;
			} else {
				mask = 2;
			}
		} else if (selectedContact == null) {
			mask = 16;
		} else {
			mask = 4;
		}
		if (source != mainGrid && source != extrasGrid) {
			if (source == contactSoftKeys) {
				if (action == 1) {
					try {
						int number = TextUtil.parseInt(contactNumberField.getText());
						String name = contactNameField.getText();
						// A number that parses to 0 or an empty or null name is rejected with the
						// no-data message.
						if (number == 0) {
							ContactsScreen.showMessage(StartupThread.noData);
							return;
						}
						if (name == null || name != null && name.length() == 0) {
							ContactsScreen.showMessage(StartupThread.noData);
							return;
						}
						Contact contact = selectedContact;
						int valid = 1;
						int isNew = 0;
						// Mode 1, or mode 3 with a changed number, creates a new contact; modes 2
						// and 3 with an unchanged number edit the selected contact in place.
						if (editMode != 1 && (editMode != 3 || number == selectedContact.uin)) {
							if (editMode == 2 || editMode == 3) {
								// When editing, a number or nickname that changed must not already
								// belong to another contact in the store.
								if (number != selectedContact.uin && store.getContactById(number) != null) {
									valid = 0;
								}
								if (!contact.nickname.equals(name) && store.getContactByName(name) != null) {
									valid = 0;
								}
							}
						} else {
							// A new contact is rejected when either its number or its nickname is
							// already in the store.
							contact = new Contact(number, name, false);
							if (store.getContactById(number) != null || store.getContactByName(contact.nickname) != null) {
								valid = 0;
							}
							isNew = 1;
						}
						if (valid != 0) {
							// The old number is kept so updateContact can find the stored entry
							// after the contact's uin is overwritten.
							int oldNumber = contact.uin;
							contact.uin = number;
							contact.nickname = name;
							contact.clearFlag(1);
							// A contact whose userType is 4, the value the block item treats as
							// blocked, is put in the blocked group.
							if (contact.userType == 4) {
								contact.addGroup(StartupThread.blocked);
							}
							if (isNew != 0) {
								store.addContact(contact);
							} else {
								store.updateContact(oldNumber, contact);
								display.selectChat(-1);
							}
							store.markContactsModified();
							resetToMain();
							return;
						}
						ContactsScreen.showMessage(StartupThread.contactExists);
						return;
					} catch (Exception ignored) {
						return;
					}
				}
				if (action == 2) {
					popPage();
					return;
				}
			} else if (source == chooseAccountItem) {
				if (action == 3) {
					setPage(accountListPage, accountListSoftKeys);
					return;
				}
			} else if (source == serviceItem) {
				if (action == 3) {
					// Settings from the form are saved before the service page opens, so they are
					// not lost by leaving the settings page.
					saveSettingsFromForm();
					serviceLoginField.setText(store.serviceLogin);
					// The password is stored encoded; the same constant goes to encode when
					// saving, so both values must stay equal.
					servicePasswordField.setText(Client.decode(store.servicePassword, 2345345));
					serviceOptionCheck.setChecked(Client.avatarsEnabled);
					serviceEnabledCheck.setChecked(store.echoEnabled);
					setPage(servicePage, serviceSoftKeys);
					return;
				}
			} else if (source == timeZoneItem) {
				if (action == 3) {
					UiComponent hours = (UiItem) timeZoneMenu.children.elementAt(0);
					long now = new Date().getTime();
					for (int index = 0; index < hours.children.size(); index++) {
						UiItem hour;
						if ((hour = (UiItem) hours.children.elementAt(index)) != null) {
							// Row i shows the current time shifted by i - 4 hours and keeps that
							// offset in milliseconds as its tag, e.g. row 6 holds +7200000.
							int offset = (index - 4) * 3600000;
							hour.setText(TextUtil.formatTime(now + offset).substring(0, 5) + " ");
							hour.setTag(offset);
						}
					}
					// Preselects the row of the stored offset: 7200000 / 3600000 + 4 = row 6. An
					// offset outside -4 to +4 hours would fall outside the nine rows.
					hours.selectChild(timeZoneMenu, (UiItem) hours.children.elementAt(Client.timeZoneOffset / 3600000 + 4));
					UiItem chosen;
					if ((chosen = Display.selectItem(timeZoneMenu, timeZoneItem, 131072)) != null) {
						Client.timeZoneOffset = chosen.getTag();
						// The stored timestamp is reset to -1 after a new time zone is picked.
						Client.lastTimestamp = -1L;
						return;
					}
					return;
				}
			} else if (source == configSoftKeys) {
				if (action == 1) {
					saveSettingsFromForm();
					resetToMain();
					return;
				}
				if (action == 2) {
					popPage();
					return;
				}
			} else if (source == accountSoftKeys) {
				if (action == 1) {
					// An empty number makes saving do nothing; an empty password shows the no-data
					// message.
					if (accountNumberField.getText() == null || accountNumberField.getText().length() == 0) {
						return;
					}
					if (accountPasswordField.getText() == null || accountPasswordField.getText().length() == 0) {
						ContactsScreen.showMessage(StartupThread.noData);
						return;
					}
					int number = -1;
					try {
						number = Integer.parseInt(accountNumberField.getText());
					} catch (Exception ignored) {
					}
					// Only an account being edited and a number above zero are saved; a number
					// that fails to parse stays -1 and nothing is saved.
					if (editedAccount != null && number > 0) {
						String newName = null;
						String oldName = editedAccount.name;
						if (accountNameField.getText() != null) {
							newName = accountNameField.getText();
						}
						// A renamed account must not take an existing name; the record under the
						// old name is deleted before saving under the new one.
						if (!oldName.equals(newName)) {
							Vector names = store.getAccountList();
							for (int index = 0; index < names.size(); index++) {
								String existing;
								if ((existing = (String) names.elementAt(index)).equals(newName)) {
									ContactsScreen.showMessage(StartupThread.profileExists);
									return;
								}
							}
							store.deleteAccount(oldName);
						}
						editedAccount.name = newName;
						int oldNumber = editedAccount.id;
						editedAccount.id = number;
						editedAccount.privateStatus = accountPrivateCheck.isChecked();
						editedAccount.archiveEnabled = accountArchiveCheck.isChecked();
						editedAccount.autoConnect = accountAutoConnectCheck.isChecked();
						editedAccount.savePassword = accountSavePasswordCheck.isChecked();
						if (accountPasswordField.getText() != null) {
							editedAccount.setPassword(accountPasswordField.getText());
						}
						store.saveAccount(editedAccount);
						// With no active account the saved one becomes active and logs in; when
						// the active account's number changed, activate asks before logging in
						// again.
						if (store.getCurrentAccount() == null) {
							store.switchAccount(editedAccount);
							store.disconnect();
							store.retryLogin();
							resetToMain();
						} else if (store.getCurrentAccount() == editedAccount && oldNumber != editedAccount.id) {
							activate(editedAccount);
						}
						popPage();
						editedAccount = null;
						return;
					}
				} else if (action == 2) {
					popPage();
					return;
				}
			} else if (source == deleteAccountItem) {
				if (action == 3) {
					ContactsScreen.confirmDialog.showDialog(null, StartupThread.removeProfileQuestion);
					if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
						// Deleting the active account disconnects first and leaves no account
						// active.
						if (editedAccount == store.getCurrentAccount()) {
							store.disconnect();
							store.switchAccount((Entry) null);
						}
						store.deleteAccount(editedAccount.name);
						popPage();
						editedAccount = null;
						return;
					}
				}
			} else if (source == profileItem) {
				if (action == 3) {
					// The profile is requested from the server only for the active account; the
					// profile page opens either way.
					if (editedAccount == store.getCurrentAccount()) {
						store.requestProfile();
					}
					setPage(profilePage, profileSoftKeys);
					return;
				}
			} else if (source == mainSoftKeys) {
				if (action == 2) {
					resetToMain();
					return;
				}
			} else if (source == searchMaleCheck) {
				if (action == 3) {
					searchFemaleCheck.setChecked(false);
					return;
				}
			} else if (source == searchFemaleCheck) {
				if (action == 3) {
					searchMaleCheck.setChecked(false);
					return;
				}
			} else if (source == searchSoftKeys) {
				if (action == 1) {
					// The results page opens only when the store accepts the search.
					if (saveSettings(false)) {
						searchResults.children.removeAllElements();
						setPage(searchResultsPage, searchResultsSoftKeys);
						return;
					}
				} else if (action == 2) {
					setPage(mainPage, mainSoftKeys);
					return;
				}
			} else if (source == searchResultsSoftKeys) {
				if (action == 1) {
					// Old results are hidden rather than removed before the next batch is
					// requested.
					for (int index = 0; index < searchResults.children.size(); index++) {
						UiComponent result;
						if ((result = (UiItem) searchResults.children.elementAt(index)) != null) {
							result.setHidden(true);
						}
					}
					searchResults.invalidate();
					saveSettings(true);
					return;
				}
				if (action == 2) {
					setPage(mainPage, mainSoftKeys);
					return;
				}
			} else if (source == searchResults) {
				UiItem chosen;
				Record result;
				if (action == 3 && (chosen = searchResults.getSelectedChild()) != null
						&& (result = store.getSearchResult(chosen.getTag())) != null) {
					String name = result.nickname;
					String number = Integer.toString(result.id);
					// The name falls back from nickname to first name to the number, so the
					// contact form never starts with an empty name.
					if (name == null || name.equals("")) {
						name = result.firstName;
					}
					if (name == null || name.equals("")) {
						name = number;
					}
					contactNameField.setText(name);
					contactNumberField.setText(number);
					setPage(contactPage, contactSoftKeys);
					Contact contact = new Contact(result.id, name, false);
					// The result is offered as a new contact, so editMode 1 makes saving add it.
					editMode = 1;
					showContact(contact);
					return;
				}
			} else if (source == refreshTokenItem) {
				if (action == 3) {
					store.requestToken();
					tokenField.setText(null);
					tokenHint.setHidden(false);
					tokenImage.setHidden(true);
					invalidate();
					return;
				}
			} else if (source == registerSoftKeys) {
				if (action == 1) {
					// Invalid password or e-mail stops here with a message; otherwise a new token
					// is requested and the token page shows the loading hint instead of the image.
					if (!Client.validateRegistration(registerPasswordField.getText(), registerEmailField.getText())) {
						ContactsScreen.showMessage(StartupThread.wrongRegistrationData);
						return;
					}
					store.requestToken();
					tokenField.setText(null);
					tokenHint.setHidden(false);
					tokenImage.setHidden(true);
					setPage(tokenPage, tokenSoftKeys);
					return;
				}
				if (action == 2) {
					popPage();
					return;
				}
			} else if (source == tokenSoftKeys) {
				if (action == 1) {
					// Shows a progress dialog and blocks input before sending the registration;
					// the token widgets are reset for a possible retry.
					ContactsScreen.progressDialog.showDialog(null, StartupThread.registerOnGoing);
					Display.setCurrentForm(ContactsScreen.progressDialog);
					Display.setInputBlocked(true);
					store.register(registerPasswordField.getText(), registerEmailField.getText(), tokenField.getText());
					tokenHint.setHidden(false);
					tokenImage.setHidden(true);
					tokenImage.children.removeAllElements();
					tokenField.setText(null);
					invalidate();
					return;
				}
				if (action == 2) {
					popPage();
					return;
				}
			} else if (source == exportFileSoftKeys) {
				if (action == 1) {
					String path = contactsBook.getCurrentPath();
					// The export goes to a file with a fixed name in the browser's current
					// directory, after which the listing is reloaded so the file appears.
					String file = "file://localhost/" + path + "Kontakty.txt";
					store.exportContactsToFile(file);
					contactsBook.rerun();
					refreshContacts();
					ContactsScreen.showMessage(StartupThread.contactsSavedToFile);
					resetToMain();
					return;
				}
				if (action == 3) {
					UiItem chosen;
					if ((chosen = fileList.getSelectedChild()) != null) {
						int index = fileList.getSelectedIndex();
						Vector entries;
						if ((entries = contactsBook.waitForResult()) != null) {
							// The select key on the export page runs the chosen entry in the
							// browser, e.g. to move into a directory, and reloads the list.
							contactsBook.execute((Object[]) entries.elementAt(index));
							refreshContacts();
							return;
						}
					}
				} else if (action == 2) {
					popPage();
					return;
				}
			} else if (source == importFileSoftKeys) {
				if (action != 3 && action != 1) {
					if (action == 2) {
						popPage();
						return;
					}
				} else {
					UiItem chosen;
					if ((chosen = fileList.getSelectedChild()) != null) {
						int index = fileList.getSelectedIndex();
						Vector entries;
						if ((entries = contactsBook.waitForResult()) != null) {
							// The chosen entry is run first, then getResult gives the entry that
							// was acted on.
							contactsBook.execute((Object[]) entries.elementAt(index));
							refreshContacts();
						}
						Object[] entry;
						// entry[1] is the entry type, entry[0] its name
						if (((Byte) (entry = contactsBook.getResult())[1]).byteValue() == 2 && ((String) entry[0]).length() > 0) {
							String file = "file://localhost/" + contactsBook.getCurrentPath() + (String) entry[0];
							ContactsScreen.confirmDialog.showDialog(null, StartupThread.importNotification);
							if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
								store.importContactsFromFile(file);
								resetToMain();
								return;
							}
						}
					}
				}
			} else if (source == serviceSoftKeys) {
				if (action == 1) {
					if (serviceLoginField.getText() != null) {
						store.serviceLogin = serviceLoginField.getText();
					}
					if (servicePasswordField.getText() != null) {
						// The password is stored encoded with the same constant used for decoding
						// when the page opens.
						store.servicePassword = Client.encode(servicePasswordField.getText(), 2345345);
					}
					store.echoEnabled = serviceEnabledCheck.isChecked();
					Client.avatarsEnabled = serviceOptionCheck.isChecked();
					store.saveSettings();
					// Settings are saved before the service connection is started with them.
					store.connectService();
					popPage();
					return;
				}
				if (action == 2) {
					popPage();
					return;
				}
			} else if (source == accountList) {
				if (action == 3 || action == 1) {
					// Row 0 is the new-profile entry: dialog result 2 opens registration and 1
					// opens an empty account form built from the current account list.
					if (accountList.getSelectedIndex() == 0) {
						ContactsScreen.confirmDialog.showDialog(null, StartupThread.newUserQuestion2);
						int choice;
						if ((choice = Display.showForm(ContactsScreen.confirmDialog)) == 2) {
							registerEmailField.setText(null);
							registerPasswordField.setText(null);
							setPage(registerPage, registerSoftKeys);
							return;
						}
						if (choice == 1) {
							showAccount(new Entry(store.getAccountList()));
							return;
						}
					} else {
						UiItem chosen;
						if ((chosen = accountList.getSelectedChild()) != null) {
							String name = chosen.getText();
							Entry account;
							// For a stored account that passes verifySession, the left key edits
							// it; select switches to it when its id differs from the active one
							// and otherwise returns to the main page.
							if ((account = store.findAccount(name)) != null && display.verifySession(account)) {
								if (action != 3) {
									showAccount(account);
									return;
								}
								if (store.getCurrentAccountId() != account.id) {
									activate(account);
									return;
								}
								resetToMain();
							}
						}
					}
				}
			} else if (source == accountListSoftKeys) {
				UiItem rightKey = (UiItem) accountListSoftKeys.children.elementAt(2);
				if (action == 2) {
					// The caption set in onOpen decides the action: Back pops the page, otherwise
					// the app asks to exit.
					if (rightKey.getText().equals(StartupThread.menuBack)) {
						popPage();
						return;
					}
					exitApp();
					return;
				}
			} else if (source == menuSoftKeys) {
				if (action == 2) {
					popPage();
					return;
				}
			} else {
				if (source == menuList) {
					UiItem chosen = menuList.getSelectedChild();
					switch (menuList.getTag()) {
						case 2:
							if (chosen != null) {
								// The row tag is the game's index in the full game list, as set by
								// refreshMenu.
								String game = PageManager.getGameName(chosen.getTag());
								// Moving focus (action 21) only updates the title with the game
								// and the selected contact's nickname.
								if (action == 21) {
									titleLabel.setCaption(game + " " + StartupThread.withLabel + " "
											+ selectedContact.nickname, -1);
									headerRow.invalidate();
									return;
								}
								if (action != 1 && action != 3) {
									return;
								}
								ContactListScreen.getInstance().reset();
								store.sendInvitation(selectedContact.uin, game, false);
								return;
							}
							return;
						case 3:
							if (chosen != null) {
								int option = chosen.getTag();
								if (action != 3 && action != 1) {
									return;
								}
								// Option tags: 0 server import, which needs store state 2, 1 file
								// import, 2 server export after confirmation, 3 file export.
								if (option == 2) {
									ContactsScreen.confirmDialog.showDialog(null, StartupThread.exportPrompt);
									if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
										store.setExportNote(StartupThread.exportStatusText);
										store.exportContacts(true);
										resetToMain();
										return;
									}
									return;
								}
								if (option == 0) {
									if (store.state != 2) {
										ContactsScreen.showMessage(StartupThread.onlineOnly);
										return;
									}
									ContactsScreen.confirmDialog.showDialog(null, StartupThread.importNotification);
									if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
										store.importContacts();
										resetToMain();
										return;
									}
									return;
								}
								if (option == 1) {
									openContactsTab(0);
									return;
								}
								if (option == 3) {
									openContactsTab(1);
									return;
								}
							}
							return;
						case 4:
							if (chosen != null) {
								// Archive contact rows carry the contact number as their tag.
								int contactNumber = chosen.getTag();
								if (action == 1) {
									UiItem deleteOption = UiItem.createText(StartupThread.menuRemove, -1, rowHeight, 524289L, 0);
									UiItem openOption = UiItem.createText(StartupThread.menuSelect, -1, rowHeight, 524289L, 0);
									UiItem deleteAllOption = UiItem.createText(StartupThread.menuRemoveAllArch, -1, rowHeight, 524289L, 0);
									UiItem options;
									(options = UiItem.createList(0, 0L)).children.addElement(openOption);
									options.children.addElement(deleteOption);
									options.children.addElement(deleteAllOption);
									UiItem picked;
									// The left key opens a popup over the soft-key bar: open shows
									// that contact's entries, remove deletes its archive and
									// remove-all deletes every archive, both after confirmation
									// and followed by a list refresh.
									if ((picked = Display.selectItem(Form.createPopup(0, 0, -1, -1, options, null), getBottomBar(), 65536)) == openOption) {
										store.setArchiveContact(contactNumber);
										showMenu(5);
									} else if (picked == deleteOption) {
										ContactsScreen.confirmDialog.showDialog(null, StartupThread.deleteArchive);
										if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
											Client.deleteArchive(contactNumber);
											refreshMenu();
										}
									} else if (picked == deleteAllOption) {
										ContactsScreen.confirmDialog.showDialog(null, StartupThread.deleteArchive);
										if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
											Client.deleteAllArchives();
											refreshMenu();
										}
									}
								}
								if (action == 3) {
									store.setArchiveContact(chosen.getTag());
									showMenu(5);
									return;
								}
							}
							return;
						case 5:
							if (chosen != null) {
								int open = 0;
								if (action == 1) {
									UiItem deleteOption = UiItem.createText(StartupThread.menuRemove, -1, rowHeight, 524289L, 0);
									UiItem openOption = UiItem.createText(StartupThread.menuSelect, -1, rowHeight, 524289L, 0);
									UiItem options;
									(options = UiItem.createList(0, 0L)).children.addElement(openOption);
									options.children.addElement(deleteOption);
									UiItem picked;
									if ((picked = Display.selectItem(Form.createPopup(0, 0, -1, -1, options, null), getBottomBar(), 65536)) == openOption) {
										open = 1;
									} else if (picked == deleteOption) {
										ContactsScreen.confirmDialog.showDialog(null, StartupThread.deleteArchive);
										if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
											Client.deleteArchiveEntry(chosen.getTag());
											refreshMenu();
										}
									}
								} else if (action == 3) {
									open = 1;
								}
								// Opening an entry clears the shared chat view, loads the archived
								// record into it and shows the archive page with the close keys.
								if (open != 0) {
									display.chatView.children.removeAllElements();
									display.chatView.setTag(0);
									display.chatView.resetScroll(0);
									Cell record = Client.loadArchiveEntry(chosen.getTag());
									display.appendMessages(record);
									display.chatView.selectIndex(display, 0);
									setPage(archivePage, closeSoftKeys);
									break;
								}
							}
							return;
						default:
							break;
					}
					return;
				}
				if (source == closeSoftKeys) {
					if (action == 1 || action == 2) {
						popPage();
						return;
					}
				} else if (source == extrasSoftKeys) {
					if (action == 2) {
						popPage();
						return;
					}
				} else if (source == profileSoftKeys) {
					if (action == 1) {
						int valid = 1;
						// A profile is saved only with one gender checked; gender code 1 is female
						// and 2 male.
						if (!femaleCheck.isChecked() && !maleCheck.isChecked()) {
							valid = 0;
							ContactsScreen.showMessage(StartupThread.noGender);
						}
						if (valid != 0) {
							int gender;
							if (femaleCheck.isChecked()) {
								gender = 1;
							} else {
								gender = 2;
							}
							editedAccount.nickname = profileNickField.getInputField().getText();
							editedAccount.firstName = profileFirstNameField.getInputField().getText();
							editedAccount.lastName = profileLastNameField.getInputField().getText();
							editedAccount.city = profileCityField.getInputField().getText();
							editedAccount.birthYear = profileBirthYearField.getInputField().getText();
							editedAccount.gender = (byte) gender;
							// The profile is saved locally and then sent to the server before
							// going back.
							store.saveAccount(editedAccount);
							store.sendProfile(editedAccount);
							popPage();
							return;
						}
					} else if (action == 2) {
						popPage();
						return;
					}
				} else if (source == femaleCheck) {
					if (action == 3) {
						maleCheck.setChecked(false);
						return;
					}
				} else if (source == maleCheck && action == 3) {
					femaleCheck.setChecked(false);
				}
			}
		} else {
			UiItem item;
			// The grid's deepest child is the focused icon, and its tag is its enabled-state mask.
			int tag = (item = source.getDeepestChild()).getTag();
			// Calls with a selected contact stay enabled while the phone group is shown: mask 2
			// matches callItem's tag 3.
			if (item == callItem && store.isGroupShown(StartupThread.phoneGroup) && selectedContact != null) {
				mask = 2;
			}
			// Example: chat tag 7 with no contact and no groups shown gives mask 8, 7 & 8 = 0, so
			// chat is disabled.
			int enabled = (tag & mask) > 0 ? 1 : 0;
			if (action == 21) {
				String caption;
				if (item == blockItem && selectedContact != null) {
					if (selectedContact.userType == 4) {
						caption = StartupThread.banOffLabel;
					} else {
						caption = StartupThread.banOnLabel;
					}
				} else {
					caption = item.getText();
				}
				if (enabled != 0) {
					// Tag bit 1 makes the focus caption end with the selected contact's nickname;
					// disabled icons show the unavailable text.
					if ((tag & 1) > 0 && selectedContact != null) {
						caption = caption + selectedContact.nickname;
					}
				} else {
					caption = StartupThread.optionUnavailable;
				}
				titleLabel.setCaption(caption, -1);
				headerRow.invalidate();
				return;
			}
			if (action == 1 || action == 3) {
				if (item == chatItem && enabled != 0) {
					if (selectedContact != null) {
						// When no chat with the contact exists yet, a conversation is opened, the
						// chat list rebuilt and the new chat selected.
						if (!display.selectChat(selectedContact.uin)) {
							store.openConversation(selectedContact.uin);
							display.rebuildChats(false);
							display.selectChat(selectedContact.uin);
						}
						resetToMain();
						return;
					}
				} else if (item == callItem && enabled != 0) {
					if (selectedContact != null) {
						String phone = null;
						// A number to call is looked up only for contacts with flag 2; without one
						// the user is told the contact cannot be called.
						if (selectedContact.hasFlag(2)) {
							phone = Client.getPhoneNumber(selectedContact.uin);
						}
						if (phone == null) {
							ContactsScreen.showMessage(StartupThread.noCalls + selectedContact.nickname);
							return;
						}
						resetToMain();
						if (!Display.dial(phone)) {
							ContactsScreen.showMessage(StartupThread.cannotCall);
							return;
						}
					}
				} else {
					if (item == addContactItem && enabled != 0) {
						Contact contact;
						// A selected contact with flag 1 is added through mode 3 from its own
						// data; otherwise a blank contact is added in mode 1.
						if (selectedContact != null && selectedContact.hasFlag(1)) {
							contact = selectedContact;
							editMode = 3;
						} else {
							contact = new Contact();
							editMode = 1;
						}
						showContact(contact);
						return;
					}
					if (item == editContactItem && enabled != 0) {
						if (selectedContact != null) {
							editMode = 2;
							showContact(selectedContact);
							return;
						}
					} else {
						if (item == configItem && enabled != 0) {
							setPage(configPage, configSoftKeys);
							return;
						}
						if (item == removeContactItem && enabled != 0) {
							if (selectedContact != null) {
								ContactsScreen.confirmDialog.showDialog(null,
										StartupThread.deleteConfirm + " " + selectedContact.nickname + " ?");
								if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
									display.closeChat(selectedContact.uin);
									store.removeContact(selectedContact);
									resetToMain();
									return;
								}
							}
						} else if (item == blockItem && enabled != 0) {
							if (selectedContact != null) {
								// A contact with userType 4 is unblocked at once; blocking asks
								// first and closes its chat.
								if (selectedContact.userType == 4) {
									store.unblockContact(selectedContact.uin);
									resetToMain();
									return;
								}
								ContactsScreen.confirmDialog.showDialog(null,
										StartupThread.blockConfirm + " " + selectedContact.nickname + " ?");
								if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
									display.closeChat(selectedContact.uin);
									store.blockContact(selectedContact.uin);
									resetToMain();
									ContactsScreen.showMessage(StartupThread.unblock);
									return;
								}
							}
						} else {
							if (item == contactInfoItem && enabled != 0) {
								showUserInfo();
								return;
							}
							if (item == statsItem && enabled != 0) {
								// Traffic totals from the store shown as a note, one line each for
								// sent, received and total, plus a closing line.
								showNote(StartupThread.sent + store.formatOutTraffic() + StartupThread.kiloBytes + "\n"
										+ StartupThread.received + store.formatInTraffic() + StartupThread.kiloBytes + "\n"
										+ StartupThread.dataAmount + store.formatTotalTraffic() + StartupThread.kiloBytes + "\n"
										+ StartupThread.approximatedData);
								return;
							}
							// The archive menu opens on the selected contact's archive, or on 0
							// with no contact; an account with archives turned off is offered to
							// turn them on first.
							if (item == archiveItem && enabled != 0) {
								if (selectedContact != null) {
									store.setArchiveContact(selectedContact.uin);
								} else {
									store.setArchiveContact(0);
								}
								Entry active;
								if ((active = store.getCurrentAccount()) != null && !active.archiveEnabled) {
									ContactsScreen.confirmDialog.showDialog(null,
											StartupThread.archiveLabel + " " + StartupThread.archiveEnablePrompt);
									if (Display.showForm(ContactsScreen.confirmDialog) == 1) {
										active.archiveEnabled = true;
										store.saveAccount(active);
									}
								}
								showMenu(4);
								return;
							}
							if (item == aboutItem && enabled != 0) {
								String about = Display.getVersion(true) + "\n" + StartupThread.copyrights + "\n"
										+ StartupThread.vendorName + "\n" + StartupThread.infoUrl + "\n"
										+ StartupThread.versionLabel + " " + StartupThread.midletVersion + "\n";
								// Operator and platform lines are added only when those values
								// have text.
								if (StartupThread.operatorInfo != null && StartupThread.operatorInfo.length() > 1) {
									about = about + StartupThread.operatorName + " " + StartupThread.operatorInfo + "\n";
								}
								if (StartupThread.platformName != null && StartupThread.platformName.length() > 0) {
									about = about + StartupThread.modelLabel + " " + StartupThread.platformName + "\n";
								}
								showNote(about + StartupThread.memoryLabel + " " + Runtime.getRuntime().freeMemory() / 1024L
										+ StartupThread.kiloBytes + "/" + Runtime.getRuntime().totalMemory() / 1024L
										+ StartupThread.kiloBytes);
								return;
							}
							if (item == helpItem && enabled != 0) {
								showNote(StartupThread.helpWindow);
								return;
							}
							if (item == keyLockItem && enabled != 0) {
								Display.setKeyLock(true);
								return;
							}
							// Close and minimise are not gated by the enabled mask.
							if (item == closeItem) {
								exitApp();
								return;
							}
							if (item == minimiseItem) {
								// Waits half a second and then checks whether the app really went
								// to the background; if not, a message is shown.
								Display.sendToBackground();
								Display.pause(500);
								if (!Display.isInBackground()) {
									ContactsScreen.showMessage(StartupThread.cantMin);
									return;
								}
							} else {
								if (item == extrasItem && enabled != 0) {
									setPage(extrasPage, extrasSoftKeys);
									return;
								}
								if (item == searchItem && enabled != 0) {
									// Search needs store state 2, the state the other online-only
									// checks require.
									if (store.state == 2) {
										if (selectedContact != null) {
											searchNumberField.setText(null);
											// With a selected contact the number field is always
											// cleared; the other fields are cleared only for the
											// listed app descriptions or a contact with flag 1.
											if (StartupThread.appDescription.equals("mggPlus") || StartupThread.appDescription.equals("mggTrzy")
													|| selectedContact.hasFlag(1)) {
												searchFirstNameField.setText(null);
												searchLastNameField.setText(null);
												searchNickField.setText(null);
												searchMaleCheck.setChecked(false);
												searchFemaleCheck.setChecked(false);
												searchAgeFromField.setText(null);
												searchAgeToField.setText(null);
												searchCityField.setText(null);
												searchActiveOnlyCheck.setChecked(false);
											}
										}
										setPage(searchPage, searchSoftKeys);
										return;
									}
									ContactsScreen.showMessage(StartupThread.onlineOnly);
									return;
								}
								if (item == gamesItem && enabled != 0) {
									if (store.state != 2) {
										ContactsScreen.showMessage(StartupThread.onlineOnly);
										return;
									}
									// While a game is running the contact list screen is shown
									// instead of the game menu.
									if (PageManager.getActiveGame() != null) {
										Display.show(ContactListScreen.getInstance());
										return;
									}
									showMenu(2);
									return;
								}
								if (item == importExportItem && enabled != 0) {
									showMenu(3);
									return;
								}
								if (item == reservedItem && enabled != 0) {
									return;
								}
							}
						}
					}
				}
			}
		}
	}
}
