/*
 * Runs the chat client behind the canvas. It owns the screens, the popup stack, the three soft
 * keys, the open chat rooms and the gateway connection, and it serves both as the Listener for UI
 * elements and as the ConnectionListener for the connection. pointer and keyPressed turn taps and
 * soft keys into numbered action events for handle(Event). paint feeds received lines to the
 * connection, which reports back through event(...) and the other callbacks. Most paths end in
 * showScreen, setFocus or showMessage, and setFocus always recomputes the soft keys, so labels
 * follow focus and popups. paint also sends pings, echoes the last sent line and runs the timed
 * sign-out splash.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Controller extends Element implements Listener,ConnectionListener {
	/**
	 * Measured in the same units as MainCanvas.time. Sign-in sets nextPing to the current time
	 * plus this interval, and paint then advances nextPing by one interval after each ping.
	 */
	private final int PING_INTERVAL=60000;
	/**
	 * These values are indexes into NETWORK_NAMES and the arrays that follow its order.
	 * NETWORK_AIM is index 2, whose name in NETWORK_NAMES is "AOL".
	 */
	private final int NETWORK_MSN=0,NETWORK_YAHOO=1,NETWORK_AIM=2;
	/**
	 * Each id indexes screens[] and matches the position of its name in SCREEN_NAMES, so both
	 * lists must change together. The three account screens must stay consecutive, because code
	 * reaches them as SCREEN_ACCOUNT_MSN plus a network index and maps back by subtracting.
	 */
	private final int SCREEN_SELECT_NETWORKS=0,SCREEN_ACCOUNT_MSN=1,SCREEN_ACCOUNT_YAHOO=2,SCREEN_ACCOUNT_AIM=3
							,SCREEN_TABS=4,SCREEN_EDIT_TEXT=5,SCREEN_EMOTICONS=6,SCREEN_SETTINGS=7
							,SCREEN_ABOUT=8,SCREEN_ADD_BUDDY=9,SCREEN_QUICK_TEXT=10,SCREEN_PROFILE=11
							,SCREEN_INVITE=12,SCREEN_LOG=13,SCREEN_PRIVACY=14,SCREEN_TAB_TEST=15;

	/**
	 * The constructor builds one Screen per name, in this order, so position i here becomes
	 * screens[i].
	 */
	private static final String[] SCREEN_NAMES={"selectnetworks","createaccount_msn","createaccount_yahoo","createaccount_aim" ,"tab","edittext","emoselect","settings","aboutpanel","addbuddy","quicktext","profile","invite_buddy","log","privacy","tabtest"};
	/**
	 * This order is the network index used by accounts[], networks[], NETWORK_COLORS and
	 * NETWORK_IDS. The account screens are SCREEN_ACCOUNT_MSN+index, so MSN uses screen 1, Yahoo 2
	 * and AOL 3.
	 */
	private static final String[] NETWORK_NAMES={"MSN","Yahoo","AOL"};
	/**
	 * The colour also serves as a network identity test elsewhere: updateSoftKeys, the add-buddy
	 * screen and ContactTree compare network.colour with these literal values. 1802420 is the
	 * colour of index NETWORK_MSN, 6855271 of NETWORK_YAHOO and 13369395 of NETWORK_AIM.
	 */
	private static final int[] NETWORK_COLORS={1802420,6855271,13369395};
	private static final String[] NETWORK_IDS={"msn","yahoo","aim"};

	private Image splashImage;
	private GatewayConnection connection;
	private ChatTextBox textBox;
	private int nextPing;
	/**
	 * Every open Room, whether one-to-one or conference. findRoom searches it, createRoom appends
	 * to it, and closing or signing out removes from it.
	 */
	private Vector rooms;
	private ImageStrip progress;
	private Element currentPanel;
	private ContactTree contactList;
	/**
	 * The element that receives keys. It is changed only through setFocus, apart from the reset to
	 * null during sign-in, so that the soft keys stay in step with it.
	 */
	public Element focus;
	public Element previousFocus;
	/**
	 * Both stay -1 until the user confirms the exit dialog. After that, paint shows only the
	 * sign-out splash and compares MainCanvas.time with these two times.
	 */
	private int exitTime,exitDeadline;
	/**
	 * A stack of Screen objects with the top at index 0. pointer, updateSoftKeys and the dialog
	 * handler all read the first element.
	 */
	private Vector popups;
	/**
	 * incoming() and outgoing() set these to 1000 past the current time. paint draws the matching
	 * arrow image while the time is still below the value.
	 */
	private int incomingUntil,outgoingUntil;
	private Image incomingImage,outgoingImage;
	private Object[] signOutText;
	private Object messageSound,buzzSound;
	/**
	 * accounts[i][0] is the username and accounts[i][1] the password for network index i. Both
	 * start as empty strings, and saveSettings and loadSettings persist them under names built
	 * from NETWORK_NAMES.
	 */
	private String[][] accounts;
	private Screen[] screens;
	/**
	 * An entry stays null until that network is first signed in. Loops over networks skip null
	 * entries, and the network then keeps its slot through later sign-outs.
	 */
	private Network[] networks;
	private int soundLevel,vibraLevel;
	/**
	 * Hold the credentials that were replaced when account details were confirmed, so that a "no"
	 * on the account change dialog can restore them.
	 */
	private String previousUsername,previousPassword;
	/**
	 * The four soft-key arrays are indexed 0 for left, 1 for middle and 2 for right. An action
	 * below 0 means the key runs no action, and a non-null menu means a press opens that menu as a
	 * popup.
	 */
	private String[] softKeyLabels;
	private Object[][] softKeyText;
	private Event[][] softKeyMenus;
	private int[] softKeyX,softKeyActions;
	private int softKeyY;
	private String personalMessage;
	private String nickname;
	private int userStatus,previousScreen,titleY,titleHeight,titleX,titleLeft,titleRight,titleScrollStart,titleWidth;
	private Object[] titleText;
	private String title;
	private int bottomBarHeight;
	private Random random;
	/**
	 * Starts at 1 and grows by one for each new conference id built on the network at index
	 * NETWORK_YAHOO.
	 */
	private int conferenceCounter;
	/**
	 * Set when a line is sent from the text box. paint adds it to pendingChat as an own line on
	 * the next frame, after any incoming lines of that frame, and then clears both fields.
	 */
	private String pendingMessage;
	private TabPage pendingChat;
	/**
	 * While socketSelectable is false, the socket check box is removed from the network screen and
	 * every new connection uses mode 2, the socket choice.
	 */
	private boolean logEnabled=false,socketSelectable=false;
	/**
	 * Persisted in the settings. While it is false, a sign-in request first shows the privacy
	 * screen, and accepting it sets this flag and repeats the sign-in.
	 */
	private boolean disclaimerShown;
	private boolean titleScrolling;
	private Tabs tabs;
	private int currentScreen;
	/**
	 * The screens must exist before loadSettings runs, because loading writes into menu items on
	 * the network selection and settings screens.
	 */
	public Controller() {
		super(null);
		personalMessage="";
		nickname="";
		exitTime=-1;
		exitDeadline=-1;
		random=new Random();
		conferenceCounter=1;
		focusable=false;
		popups=new Vector();

		softKeyX=new int[3];
		// The soft-key labels sit two pixels above the bottom edge. For example, with a height of
		// 208 and a line height of 14, softKeyY is 192, while the bar itself is 18 high and starts
		// at 190.
		softKeyY=MainCanvas.height-Util.lineHeight()-2;

		softKeyLabels=new String[3];
		softKeyText=new Object[3][];
		softKeyActions=new int[3];
		softKeyMenus=new Event[3][];
		bottomBarHeight=Util.lineHeight()+4;
		// The text box reports its commands with a null source, which handle(Event) treats as
		// send, emoticon, quick text or cancel.
		textBox=new ChatTextBox(this,MainCanvas.instance);
		incomingImage=Util.image("incoming");
		outgoingImage=Util.image("outgoing");
		rooms=new Vector();
		networks=new Network[NETWORK_NAMES.length];
		accounts=new String[NETWORK_NAMES.length][2];
		for(int i=0;i<NETWORK_NAMES.length;i++) {
			accounts[i][0]="";
			accounts[i][1]="";
		}

		// Both sounds are loaded once here and replayed by event(): messageSound for each incoming
		// message and buzzSound for each nudge.
		messageSound=SoundPlayer.getInstance().asObject("/message");
		buzzSound=SoundPlayer.getInstance().asObject("/buzz");
		screens=new Screen[SCREEN_NAMES.length];
		for(int i=0;i<SCREEN_NAMES.length;i++) {
			screens[i]=new Screen(SCREEN_NAMES[i],this);
		}

		loadSettings();

		// hide the options the device or build does not support
		if(!SoundPlayer.getInstance().canVibrate) {
			// Removed through its container, so the settings tab no longer lists or navigates to
			// it. saveSettings then writes 0 instead of reading the missing bar.
			Element vibra=((Tabs)screens[SCREEN_SETTINGS].root).get("vibra");
			vibra.container.remove(vibra);
		}

		if(!socketSelectable) {
			Element socket=screens[SCREEN_SELECT_NETWORKS].root.find("socket");
			socket.container.remove(socket);
		}
		// With currentScreen at -1, the first showScreen saves no focus and records previousScreen
		// as -1.
		previousScreen=-1;
		currentScreen=-1;
		showScreen(SCREEN_SELECT_NETWORKS);
		log("Application started.");
	}

	/**
	 * Writes one element per setting, each holding a "value" attribute, and stores the text under
	 * the key "settings". loadSettings reads the same element names, so renaming one here makes
	 * the stored value unreadable there.
	 */
	private void saveSettings() {
		I.XmlElement root=new I.XmlElement("settings",null,null);
		for(int i=0;i<NETWORK_NAMES.length;i++) {
			I.XmlElement username=new I.XmlElement("username_"+NETWORK_NAMES[i],null,null);
			username.setAttribute("value",accounts[i][0]);
			root.addChild(username);
			I.XmlElement password=new I.XmlElement("password_"+NETWORK_NAMES[i],null,null);
			password.setAttribute("value",accounts[i][1]);
			root.addChild(password);
			I.XmlElement use=new I.XmlElement("use_"+NETWORK_NAMES[i],null,null);
			// The "use" flag is the checked state of the network check box, written as "true" or
			// "false".
			use.setAttribute("value",""+((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find(NETWORK_NAMES[i])).checked);
			root.addChild(use);
		}
		I.XmlElement disclaimer=new I.XmlElement("disclaimershowed",null,null);
		disclaimer.setAttribute("value",""+disclaimerShown);
		root.addChild(disclaimer);
		Tabs menu=(Tabs)screens[SCREEN_SETTINGS].root;
		I.XmlElement sort=new I.XmlElement("contactsort",null,null);
		sort.setAttribute("value",""+((ChoiceField)menu.get("sortby")).options.selected);
		root.addChild(sort);
		I.XmlElement nameShow=new I.XmlElement("nameshow",null,null);
		nameShow.setAttribute("value",""+((ChoiceField)menu.get("showby")).options.selected);
		root.addChild(nameShow);
		I.XmlElement status=new I.XmlElement("status",null,null);
		// The status is stored as its display text, not as an index. Loading maps it back with
		// GatewayConnection.statusIndex and selects it by that text.
		status.setAttribute("value",""+((ChoiceField)menu.get("status")).display.text);
		root.addChild(status);
		I.XmlElement sound=new I.XmlElement("sound",null,null);
		sound.setAttribute("value",""+((LevelBar)menu.get("sound")).level);
		root.addChild(sound);
		I.XmlElement vibra=new I.XmlElement("vibra",null,null);
		if(!SoundPlayer.getInstance().canVibrate) {
			vibra.setAttribute("value","0");
		} else {
			vibra.setAttribute("value",""+((LevelBar)menu.get("vibra")).level);
		}
		root.addChild(vibra);
		Util.save("settings",root.toString().getBytes());
	}

	/**
	 * Returns "" when the element is absent, so callers test with length() or equals() rather than
	 * for null.
	 */
	private String getSetting(I.XmlElement doc,String name,String attribute) {
		I.XmlElement child=doc.child(name);
		if(child==null) return "";
		return child.getAttribute(attribute);
	}

	/**
	 * Each level is set to the default 6 before parsing. Any exception, such as a failed load or
	 * parse or Integer.parseInt on the "" that getSetting returns for a missing element, jumps to
	 * the catch. Values read before the throw are kept, and the later ones keep their defaults.
	 */
	private void loadSettings() {
		Tabs menu=(Tabs)screens[SCREEN_SETTINGS].root;
		try {
			soundLevel=6;
			vibraLevel=6;
			I.XmlElement doc=I.XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(Util.load("settings"))));
			for(int i=0;i<NETWORK_NAMES.length;i++) {
				accounts[i][0]=getSetting(doc,"username_"+NETWORK_NAMES[i],"value");
				accounts[i][1]=getSetting(doc,"password_"+NETWORK_NAMES[i],"value");
				((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find(NETWORK_NAMES[i])).setChecked(getSetting(doc,"use_"+NETWORK_NAMES[i],"value").equals("true"));
			}
			disclaimerShown=getSetting(doc,"disclaimershowed","value").equals("true");
			int index;
			// With no "contactsort" element, parseInt("") throws here, so every later setting in
			// the try block is skipped.
			index=Integer.parseInt(getSetting(doc,"contactsort","value"));
			((ChoiceField)menu.get("sortby")).select(index);
			index=Integer.parseInt(getSetting(doc,"nameshow","value"));
			((ChoiceField)menu.get("showby")).select(index);
			String s=getSetting(doc,"status","value");
			userStatus=GatewayConnection.statusIndex(s);
			((ChoiceField)menu.get("status")).select(s);
			((ChoiceField)screens[SCREEN_SELECT_NETWORKS].root.find("status")).select(s);
			// When the socket choice is offered, it is always checked on load, whatever was chosen
			// before.
			if(socketSelectable) {
				((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find("socket")).setChecked(true);
			}
			s=getSetting(doc,"sound","value");
			// An empty value means no stored level and gives 6. Any other value must parse as an
			// int, or the catch is taken.
			soundLevel=s.length()==0?6:Integer.parseInt(s);
			s=getSetting(doc,"vibra","value");
			vibraLevel=s.length()==0?6:Integer.parseInt(s);
		} catch(Exception e) {
			System.out.println("Unable to read the settings.");
		}
		((LevelBar)menu.get("sound")).level=soundLevel;
		if(SoundPlayer.getInstance().canVibrate) {
			((LevelBar)menu.get("vibra")).level=vibraLevel;
		}
		// Runs after the try, so sound is configured even when loading failed. Level 0 disables
		// sound, and the volume is level times 10, so level 6 gives 60.
		SoundPlayer.setEnabled(soundLevel!=0);
		SoundPlayer.getInstance().volume=100*soundLevel/10;
	}

	/**
	 * Hides the key when the label is null or the menu is an empty array. The markup runs and x
	 * position are rebuilt only when the label is a different object from the stored one, while
	 * the action and menu are replaced on every call. The left key sits at x 2, the middle one is
	 * centred and the right one is right-aligned 2 pixels in: with width 176 and text width 40,
	 * the middle x is 68 and the right x is 134.
	 */
	private void setSoftKey(int id,String label,int requestedAction,Event menu[]) {
		if(label!=null && (menu==null || menu.length!=0)) {
			if(label!=softKeyLabels[id]) {
				softKeyLabels[id]=label;
				String text;
				if(id==0) {
					// Prefixes the label with colour markup, a backquote, "c", the hex value and a
					// backquote. The text is parsed into runs once and drawn by paint.
					text="`c"+Integer.toHexString(16777215)+"`"+label;
					softKeyX[id]=2;
				} else if(id==1) {
					text="`c"+Integer.toHexString(11127788)+"`"+label;
					softKeyX[id]=(MainCanvas.width-Util.width(text))>>1;
				} else {
					text="`c"+Integer.toHexString(16777215)+"`"+label;
					softKeyX[id]=MainCanvas.width-Util.width(text)-2;
				}
				softKeyText[id]=new Markup(text).runs(false);
			}
			softKeyActions[id]=requestedAction;
			softKeyMenus[id]=menu;
		} else {
			softKeyLabels[id]=null;
			softKeyText[id]=null;
		}
	}

	/**
	 * Only a press (kind 1) in the bottom strip acts as a soft key. Other presses go to the top
	 * popup or to the current screen, translated to that element's coordinates.
	 */
	public final void pointer(int x,int y,int kind) {
		// a tap on the bottom bar acts as the left, middle or right soft key
		if(kind==1 && y>=softKeyY) {
			// The strip is split into thirds. With width 240, x below 80 is the left key, x above
			// 160 is the right key, and the rest is the middle.
			if(x<MainCanvas.width/3) {
				keyPressed(-6,0);
			} else if(x>MainCanvas.width*2/3) {
				keyPressed(-7,0);
			} else {
				// The middle key goes to the focused element as FIRE with key code 0, not through
				// softKeyPressed.
				keyPressed(0,Canvas.FIRE);
			}
		} else if(popups.size()>0) {
			Element popup=((Screen)popups.firstElement()).root;
			popup.pointer(x-popup.x,y-popup.y,kind);
		} else {
			screens[currentScreen].root.pointer(x-screens[currentScreen].root.x,y-screens[currentScreen].root.y,kind);
		}
	}

	/**
	 * Recomputes all three soft keys from the topmost popup, or else from the current screen and
	 * its focused item. The action numbers set here are handled in handle(Event).
	 */
	private void updateSoftKeys() {
		// A popup shows its own labels and actions, always with no submenu.
		if(popups.size()>0) {
			Screen panel=(Screen)popups.firstElement();
			for(int i=0;i<softKeyActions.length;i++) {
				setSoftKey(i,panel.softKeyLabels[i],panel.softKeyActions[i],null);
			}
		} else {
			switch(currentScreen) {
			case SCREEN_SELECT_NETWORKS:
				{
					Event menu[] = null;
					// A focused network check box gets an options menu (edit account, about, quit)
					// and a select or unselect label that follows its state. Any other focus gets
					// a quit-only menu and a "change" label.
					if(focus instanceof CheckBox) {
						menu = new Event[3];
						menu[0]=new Event(this,2,Util.text("editaccount"));
						menu[1]=new Event(this,45,Util.text("about"));
						menu[2]=new Event(this,3,Util.text("quit"));
						setSoftKey(1,Util.text(((CheckBox)focus).checked?"unselect":"select"),-1,null);
					} else {
						menu = new Event[1];
						menu[0]=new Event(this,3,Util.text("quit"));
						setSoftKey(1,Util.text("change"),-1,null);
					}
					setSoftKey(0,Util.text("options"),-1,menu);
					// Sign-in (action 1) is offered only when at least one network box is checked.
					// Otherwise the right key becomes quit (action 3), which asks for
					// confirmation.
					boolean valid=false;
					for(int i=0;i<NETWORK_NAMES.length;i++) {
						if(((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find(NETWORK_NAMES[i])).checked) {
							valid=true;
							break;
						}
					}
					if(valid) {
						setSoftKey(2,Util.text("signin"),1,null);
					} else {
						setSoftKey(2,Util.text("quit"),3,null);
					}
				}
				break;
			case SCREEN_ACCOUNT_MSN:
			case SCREEN_ACCOUNT_YAHOO:
			case SCREEN_ACCOUNT_AIM:
				setSoftKey(0,Util.text("ok"),10,null);
				setSoftKey(1,Util.text("edit"),-1,null);
				setSoftKey(2,Util.text("cancel"),11,null);
				break;
			case SCREEN_ABOUT:
				setSoftKey(0,null,-1,null);
				setSoftKey(1,null,-1,null);
				setSoftKey(2,Util.text("back"),20,null);
				break;
			case SCREEN_SETTINGS:
				setSoftKey(0,null,-1,null);
				// The focus is tested against these types in this order, and the first match
				// decides the middle label.
				if(focus instanceof ChoiceField) {
					setSoftKey(1,Util.text("change"),-1,null);
				} else if(focus instanceof EditField) {
					setSoftKey(1,Util.text("edit"),-1,null);
				} else if(focus instanceof TextElement) {
					setSoftKey(1,Util.text("open"),-1,null);
				} else {
					setSoftKey(1,null,-1,null);
				}
				setSoftKey(2,Util.text("close"),19,null);
				break;
			case SCREEN_ADD_BUDDY:
				{
					// Only one of the two id fields is visible at a time. Add (action 21) appears
					// only while that field has text, and handle refreshes the keys on each type 1
					// EditField event on this screen, so the label follows typing.
					EditField field = (EditField)screens[SCREEN_ADD_BUDDY].root.find("new_id_msn");
					if(!field.visible) {
						field = (EditField)screens[SCREEN_ADD_BUDDY].root.find("new_id_other");
					}
					if(field.display.text.length()>0) {
						setSoftKey(0,Util.text("add"),21,null);
					} else {
						setSoftKey(0,null,-1,null);
					}
					setSoftKey(1,Util.text("edit"),-1,null);
					setSoftKey(2,Util.text("cancel"),22,null);
				}
				break;
			case SCREEN_TABS:
				{
					if(tabs.current.name.equals("contacts")) {
						Event menu[] = null;
						// On the contacts tab the focus must be a TreeRow, because the row's item
						// picks the menu.
						TreeRow row = (TreeRow)focus;
						if(row.item instanceof Network) {
							Network network = (Network)row.item;
							// Network states as set by this class: 1 while signing in, 2 once
							// event type 0 arrives, and 3 after signOut. A network in state 1
							// offers only quit and cancel connecting (action 12).
							if(network.state==1) {
								setSoftKey(0,Util.text("quit"),3,null);
								setSoftKey(1,null,-1,null);
								setSoftKey(2,Util.text("cancel"),12,null);
								setTitle(Util.text("connecting"));
							} else if(network.state==3) {
								// The menu gets one more entry, "Show log" (action 38), only when
								// logging is enabled.
								menu = new Event[logEnabled?4:3];
								menu[0]=new Event(this,2,Util.text("editaccount"));
								menu[1]=new Event(this,13,Util.text("settings"));
								menu[2]=new Event(this,3,Util.text("quit"));
								if(logEnabled) {
									menu[3]=new Event(this,38,"Show log");
								}
								setSoftKey(0,Util.text("options"),-1,menu);
								setSoftKey(1,Util.text("connect"),-1,null);
								setSoftKey(2,Util.text("settings"),13,null);
								setTitle("");
							}
						}
						// && binds tighter than ||, so this reads (a Network in state 2) or (any Group).
						if(row.item instanceof Network && ((Network)row.item).state==2 || row.item instanceof Group) {
							Network network = row.item instanceof Group ? ((Group)row.item).network : (Network)row.item;
							// The title shows the account's username. For index NETWORK_MSN, a
							// non-empty nick from settings replaces it and the personal message is
							// appended: nick "Sam" with message "busy" gives "Sam - busy".
							int networkIndex=getNetworkIndex(network.name);
							String nick=accounts[networkIndex][0];
							if(networkIndex==NETWORK_MSN) {
								String msnNick=((EditField)((Tabs)screens[SCREEN_SETTINGS].root).get("nick")).getValue();
								if(msnNick != null && msnNick.length()>0) {
									nick=msnNick;
								}
							}
							if(networkIndex==NETWORK_MSN && personalMessage!=null && personalMessage.length()>0) {
								nick+=" - "+personalMessage;
							}
							setTitle(nick);
							menu = new Event[logEnabled?5:4];
							menu[0]=new Event(this,33,Util.text("addbuddy"));
							menu[1]=new Event(this,14,Util.text("signout")+" "+network.name);
							menu[2]=new Event(this,13,Util.text("settings"));
							menu[3]=new Event(this,3,Util.text("quit"));
							if(logEnabled) {
								menu[4]=new Event(this,38,"Show log");
							}
							setSoftKey(0,Util.text("options"),-1,menu);
							// Expand or collapse (action 15) is offered only for a row that has
							// children. The label follows the row's folded flag.
							if(row.children!=null && row.children.size()>0) {
								setSoftKey(1,Util.text(row.folded?"expand":"collapse"),15,null);
							} else {
								setSoftKey(1,null,-1,null);
							}
							setSoftKey(2,Util.text("settings"),13,null);
						}
						if(row.item instanceof Contact) {
							Contact buddy=(Contact)row.item;
							// startChat holds only for online contacts on the networks at index 1
							// or 2, and block only for index 0 or 2. The menu holds 5 fixed
							// entries plus one for each: an online contact on index 2 gets 7
							// entries.
							boolean startChat = (buddy.network.colour==6855271 || buddy.network.colour==13369395) && buddy.getStatus()!=7;
							boolean block = buddy.network.colour==1802420 || buddy.network.colour==13369395;
							
							menu = new Event[5+(block?1:0)+(startChat?1:0)];
							int i=0;
							menu[i++]=new Event(this,26,Util.text("viewprofile"),buddy);
							if(startChat) {
								menu[i++]=new Event(this,31,"Start conference");
							}
							menu[i++]=new Event(this,33,Util.text("addbuddy"));
							if(block) {
								menu[i++]=new Event(this,35,Util.text(buddy.blocked?"unblock":"block"),buddy);
							}
							menu[i++]=new Event(this,34,Util.text("delete"),buddy);
							menu[i++]=new Event(this,13,Util.text("settings"));
							menu[i]=new Event(this,3,Util.text("quit"));
							setSoftKey(0,Util.text("options"),-1,menu);
							// Status 7 is offline, so no chat is offered in the middle.
							if(buddy.getStatus()==7) {
								setSoftKey(1,null,-1,null);
							} else {
								setSoftKey(1,Util.text("chat"),-1,null);
							}
							setSoftKey(2,Util.text("settings"),13,null);
							setTitle(buddy.personalMessage);
						}
					} else {
						Event menu[];
						TabPage panel=tabs.current;
						Room room=(Room)panel.room;
						// While the participants list replaces the chat lines, only Back (action
						// 42) is offered, which swaps the lines back in.
						if(panel.items==room.participantsView) {
							setSoftKey(0,null,-1,null);
							setSoftKey(1,null,-1,null);
							setSoftKey(2,Util.text("back"),42,null);
						} else {
							// A room counts as a group chat when it has more than one participant.
							boolean groupChat=room.participants.size()>1;
							// Because && binds tighter than ||, useNudge holds for index 0 always
							// and for index 1 only one-to-one, and transfer holds for index 0 and
							// 1 always and for index 2 only one-to-one. Four entries are fixed: a
							// one-to-one chat on index 1 adds nudge and conference and gets 6.
							boolean useNudge = room.network.colour==1802420 || room.network.colour==6855271 && !groupChat;
							boolean transfer = room.network.colour==1802420 || room.network.colour==6855271 || room.network.colour==13369395 && !groupChat;
							menu=new Event[4+(groupChat?1:0)+(useNudge?1:0)+(transfer?1:0)];
							int i=0;
							menu[i++]=new Event(this,23,Util.text("chat"));
							if(useNudge) {
								menu[i++]=new Event(this,30,Util.text("sendnudge"));
							}
							menu[i++]=new Event(this,29,Util.text("insertemoticon"));
							menu[i++]=new Event(this,40,Util.text("insertquicktext"));
							if(transfer) {
								if(groupChat) {
									menu[i++]=new Event(this,31,Util.text("invite"));
								} else {
									menu[i++]=new Event(this,31,"Start conference");
								}
							}
							if(groupChat) {
								menu[i++]=new Event(this,41,Util.text("viewparticipants"));
							}
							menu[i]=new Event(this,32,Util.text("closechat"));
							setSoftKey(0,Util.text("options"),-1,menu);
							setSoftKey(1,Util.text("chat"),23,null);
							if(groupChat) {
								setSoftKey(2,Util.text("invite"),31,null);
							} else {
								setSoftKey(2,"Conf.",31,null);
							}
						}
					}
				}
				break;
			case SCREEN_EMOTICONS:
				setSoftKey(0,null,-1,null);
				// Action 16 inserts the emoticon when the picker was opened from the text box and
				// sends it as a line otherwise, so the label follows previousScreen.
				setSoftKey(1,Util.text(previousScreen==SCREEN_EDIT_TEXT?"insert":"send"),16,null);
				setSoftKey(2,Util.text("cancel"),17,null);
				break;
			case SCREEN_QUICK_TEXT:
				setSoftKey(0,Util.text("insert"),24,null);
				setSoftKey(1,null,-1,null);
				setSoftKey(2,Util.text("back"),25,null);
				break;
			case SCREEN_PROFILE:
				setSoftKey(0,null,-1,null);
				setSoftKey(1,null,-1,null);
				setSoftKey(2,Util.text("back"),27,null);
				break;
			case SCREEN_INVITE:
				// Invite (action 36) appears once any box is checked. The loop stops early at a
				// box that is both checked and focused, and that case alone sets the middle label
				// to unselect.
				if(screens[SCREEN_INVITE].root.items.size()>0) {
					boolean hasInviteMembers=false;
					boolean hasBuddyContent=false;
					Enumeration enumeration=screens[SCREEN_INVITE].root.items.elements();
					while(enumeration.hasMoreElements()) {
						Object obj=enumeration.nextElement();
						if(obj instanceof CheckBox) {
							CheckBox checkBox=(CheckBox)obj;
							if(checkBox.checked) {
								hasInviteMembers=true;
								if(checkBox.focused) {
									hasBuddyContent=true;
									break;
								}
							}
						}
					}
					if(hasInviteMembers) {
						setSoftKey(0,Util.text("invite"),36,null);
					} else {
						setSoftKey(0,null,-1,null);
					}
					if(focus instanceof CheckBox) {
						setSoftKey(1,Util.text(hasBuddyContent?"unselect":"select"),-1,null);
					} else {
						setSoftKey(1,null,-1,null);
					}
				} else {
						setSoftKey(0,null,-1,null);
						setSoftKey(1,null,-1,null);
				}
				setSoftKey(2,Util.text("cancel"),37,null);
				break;
			case SCREEN_LOG:
				setSoftKey(0,null,-1,null);
				setSoftKey(1,null,-1,null);
				setSoftKey(2,Util.text("back"),39,null);
				break;
			case SCREEN_PRIVACY:
				setSoftKey(0,Util.text("ok"),43,null);
				setSoftKey(1,null,-1,null);
				setSoftKey(2,Util.text("cancel"),44,null);
				break;
			// The middle key keeps whatever label and action it had before.
			default:
				setSoftKey(0,null,-1,null);
				setSoftKey(2,null,-1,null);
				break;
			}
		}
	}

	/**
	 * Popups are pushed at index 0, the top. The first popup saves the focused item. Later ones
	 * copy the saved item from the element at the end, so every entry carries the focus from
	 * before any popup opened. Each new popup takes focus.
	 */
	private void pushPopup(Screen panel) {
		popups.insertElementAt(panel,0);
		if(popups.size()==1) {
			panel.savedFocus=focus;
		} else {
			panel.savedFocus=((Screen)popups.elementAt(popups.size()-1)).savedFocus;
		}
		setFocus(panel.root);
	}

	/**
	 * Removes the top popup. When the stack becomes empty, focus returns to the item saved when the
	 * first popup opened.
	 */
	private void popPopup(boolean all) {
		// An empty stack returns at once, without refreshing the soft keys.
		if(popups.size()==0) return;
		// The saved focus is read before removal. Every entry carries the same value, so taking it
		// from the top is enough.
		Element saved=((Screen)popups.elementAt(0)).savedFocus;
		if(all) {
			popups.removeAllElements();
		} else {
			popups.removeElementAt(0);
		}
		if(popups.size()==0) {
			setFocus(saved);
		} else {
			setFocus(((Screen)popups.elementAt(0)).root);
		}
		updateSoftKeys();
	}

	/**
	 * A hidden key does nothing. A key with a menu opens it as a popup whose select (action 4)
	 * sends FIRE into the menu and whose cancel (action 5) pops it. A key with only an action
	 * calls handle with that action and the label as data.
	 */
	private void softKeyPressed(int id) {
		if(softKeyLabels[id]==null) return;
		if(softKeyMenus[id]!=null) {
			String[] texts=new String[softKeyMenus[id].length];
			for(int i=0;i<texts.length;i++) {
				texts[i]=(String)softKeyMenus[id][i].data;
			}
			Menu menuPanel=new Menu("",texts,softKeyMenus[id],this);
			// The menu takes 75 percent of the width, for example 180 of 240. It sits 4 pixels
			// left of the edge, with its bottom edge 2 pixels into the bottom bar.
			menuPanel.setWidth((MainCanvas.width*75)/100);
			menuPanel.setX(-4);
			menuPanel.setY(((MainCanvas.height-bottomBarHeight-menuPanel.height)+2));
			Screen panel=new Screen();
			panel.root=menuPanel;
			panel.softKeyLabels[0]=Util.text("select");
			panel.softKeyActions[0]=4;
			panel.softKeyLabels[2]=Util.text("cancel");
			panel.softKeyActions[2]=5;

			pushPopup(panel);
		} else if(softKeyActions[id]>=0) {
			handle(new Event(this,softKeyActions[id],softKeyLabels[id]));
		}
	}

	/**
	 * Layout runs before the height is set, so that contentHeight is known. The height is that
	 * plus 10, and the dialog sits just above the bottom bar with a 2 pixel margin on each side.
	 */
	private void showMessage(Dialog dialog) {
		dialog.setWidth(MainCanvas.width-4);
		dialog.layout();
		dialog.setHeight(10+dialog.contentHeight);
		dialog.setX(2);
		dialog.setY(((MainCanvas.height-bottomBarHeight-dialog.height)+2));

		Screen panel=new Screen();
		panel.root=dialog;
		// Type 0 is OK (action 6), type 1 is yes/no (8/9), and type 2 is OK/cancel (6/7).
		// handle(Event) routes these by the popup name.
		switch(dialog.type){
		case 0:
			panel.softKeyLabels[0]=Util.text("ok");
			panel.softKeyActions[0]=6;
			break;
		case 1:
			panel.softKeyLabels[0]=Util.text("yes");
			panel.softKeyActions[0]=8;
			panel.softKeyLabels[2]=Util.text("no");
			panel.softKeyActions[2]=9;
			break;
		case 2:
			panel.softKeyLabels[0]=Util.text("ok");
			panel.softKeyActions[0]=6;
			panel.softKeyLabels[2]=Util.text("cancel");
			panel.softKeyActions[2]=7;
			break;
		}
		pushPopup(panel);
	}

	private void showScreen(int id) {
		// All popups are closed first, which puts focus back on the item saved when the first one
		// opened. That item, not a popup, is then stored for the screen being left.
		popPopup(true);
		// Saves the focus of the screen being left. It is restored by setFocus(panel.focus) when
		// that screen is shown again.
		if(currentScreen>=0 && focus!=null) {
			screens[currentScreen].focus=focus;
		}
		previousScreen=currentScreen;
		currentScreen=id;
		// the text entry screen is a native TextBox
		if(currentScreen==SCREEN_EDIT_TEXT) {
			// For the text box the canvas panel and focus are left as they are. The text box's
			// commands return to the canvas and arrive here as source-null events.
			Display.getDisplay(AppMIDlet.instance).setCurrent(textBox);
		} else {
			Screen panel=screens[currentScreen];
			setTitle(panel.title);
			currentPanel=panel.root;
			currentPanel.padX=0;
			currentPanel.setX(0);
			currentPanel.setY(titleHeight);
			currentPanel.setWidth(MainCanvas.width);
			// The panel fills the space between the title and the bottom bar: with height 208 and
			// both bars 18 high, it is 172.
			currentPanel.setHeight(MainCanvas.height-titleHeight-bottomBarHeight);
			currentPanel.layout();
			// A screen without a saved focus passes null, which leaves the focus as it is and only
			// refreshes the soft keys.
			setFocus(panel.focus);
		}
	}

	/**
	 * Both fields must be non-empty. For MSN the username must also contain '@'.
	 */
	private boolean hasAccountDetails(int networkId) {
		// For example, on NETWORK_MSN the username "sam" with a password gives false and
		// "sam@host" gives true. On the other networks any non-empty pair gives true.
		String username=accounts[networkId][0];
		String password=accounts[networkId][1];
		boolean hasDetails=username.length()>0 && password.length()>0;
		if(networkId==NETWORK_MSN) {
			if(username.indexOf('@')==-1) hasDetails=false;
		}
		return hasDetails;
	}

	/**
	 * Registers the room both in rooms and as a new tab, and lays the tabs out again. The caller
	 * gets the room's page, whose room field leads back to the Room.
	 */
	private TabPage createRoom(String recipient,Network network,String screenName) {
		Room room=new Room(recipient,network,screenName);
		rooms.addElement(room);
		tabs.add(room.page,null);
		tabs.layout();
		return room.page;
	}

	/**
	 * A conference is matched on its id and a one-to-one room on its recipient, always within the
	 * same Network object. The result is null when nothing matches.
	 */
	private TabPage findRoom(Network network,String recipient) {
		TabPage panel=null;
		Enumeration enumeration=rooms.elements();
		while(enumeration.hasMoreElements()) {
			Room room=(Room)enumeration.nextElement();
			if(network==room.network && (room.id==null?room.recipient:room.id).equals(recipient)) {
				panel=room.page;
				break;
			}
		}
		return panel;
	}

	/**
	 * The two soft keys (-6 left, -7 right) are handled here and never reach the focus. Every path
	 * returns false.
	 */
	public final boolean keyPressed(int keyCode,int gameAction) {
		if(keyCode==-6) {
			softKeyPressed(0);
			return false;
		} else if(keyCode==-7) {
			softKeyPressed(2);
			return false;
		}

		// Focus moves, tab switching and the '1' shortcut run only when the focused element's
		// keyPressed returns true.
		if(focus==null || !focus.keyPressed(keyCode,gameAction)) {
			return false;
		}
		// up or down: move the focus to the next focusable item
		if(gameAction==Canvas.UP || gameAction==Canvas.DOWN) {
			Element candidate=focus;
			// Walks previous or next until it finds an element that is both focusable and visible.
			// Coming back round to the starting focus also stops the walk.
			while(true) {
				candidate=gameAction==Canvas.UP?candidate.previous(null):candidate.next(null);
				if(candidate==focus || (candidate.focusable && candidate.visible)) {
					break;
				}
			}
			if(candidate!=null) {
				setFocus(candidate);
			}
		}
		// left or right: let the tabs switch
		if((gameAction==Canvas.LEFT || gameAction==Canvas.RIGHT) && screens[currentScreen].root instanceof Tabs && popups.size()==0) {
			screens[currentScreen].root.keyPressed(keyCode,gameAction);
		}
		// On the chat screen, with no popup, the '1' key jumps to the first tab.
		if(keyCode==Canvas.KEY_NUM1 && currentScreen==SCREEN_TABS && tabs!=null && popups.size()==0) {
			tabs.show((TabPage)tabs.pages.firstElement());
		}
		return false;
	}

	/**
	 * Moves focus and keeps the previous item in previousFocus. The soft keys are refreshed even when
	 * focus does not change.
	 */
	public final void setFocus(Element moveTo) {
		// Both the old and the new element get changed(), so each can update its look once focused
		// is set.
		if(moveTo!=null && moveTo!=focus) {
			if(focus!=null) {
				focus.focused=false;
				focus.changed();
			}
			previousFocus=focus;
			focus=moveTo;
			focus.focused=true;
			focus.changed();
		}
		updateSoftKeys();
	}

	/**
	 * The same text returns early, which keeps a scrolling title from restarting. The visible band
	 * runs from 32 to width minus 32: with width 176 it is 112 wide, so a title 60 wide is centred
	 * at x 58.
	 */
	private void setTitle(String title) {
		if(title==null || title.equals(this.title)) return;
		this.title=title;
		
		titleText=new Markup(title).runs(false);
		titleLeft=32;
		titleRight=MainCanvas.width-32;
		
		titleY=2;
		titleWidth=Util.width(titleText);
		titleHeight=Util.lineHeight()+4;
		// center a title that fits, otherwise start scrolling it
		if(titleWidth<titleRight-titleLeft) {
			titleX=titleLeft+((titleRight-titleLeft-titleWidth)>>1);
		} else {
			// A title at least as wide as the band starts at titleRight, and paint slides it left
			// from titleScrollStart.
			titleScrollStart=MainCanvas.time;
		}
		titleScrolling=false;
	}

	/**
	 * With logging on, each message is printed, then appended to the log screen with the free and
	 * total heap, and becomes that screen's saved focus, so the log opens on the newest line.
	 */
	public final void log(String message) {
		if(logEnabled) {
			System.gc();
			System.out.println(message);
			ScrollPanel panel=(ScrollPanel)screens[SCREEN_LOG].root;
			panel.setWidth(MainCanvas.width);
			ChatLine text=new ChatLine("",message+" ("+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory()+")",this);
			panel.add(text);
			screens[SCREEN_LOG].focus=text;
		}
	}
	/**
	 * With signOut true, every network is signed out locally before the message is shown.
	 */
	public final void notice(String message,boolean signOut) {
		if(signOut) {
			for(int i=0;i<NETWORK_NAMES.length;i++) {
				if(networks[i]!=null) signOut(NETWORK_NAMES[i]);
			}
		}
		// The dialog's name "updatemessage" makes any button simply close it.
		Dialog dialog=new Dialog("updatemessage",message,0,this,null);
		showMessage(dialog);
	}
	public final void progress(String networkName,String status) {
		int id=getNetworkIndex(networkName);
		Network network=networks[id];
		// Progress text is kept only while the network is still signing in, in state 1.
		if(network.state==1) {
			network.statusMessage=status;
		}
	}

	public final void signOut(String networkName) {
		int id=getNetworkIndex(networkName);
		Network network=networks[id];
		if(tabs!=null) {
			// remove network rooms
			boolean remove=false;
			// The enumeration restarts after each removal, because the page list changes
			// underneath it. The loop ends after a full pass that removes nothing.
			while(!remove) {
				remove=true;
				Enumeration enumeration=tabs.pages.elements();
				while(enumeration.hasMoreElements()) {
					TabPage panel=(TabPage)enumeration.nextElement();
					Object obj=panel.room;
					if(obj instanceof Room) {
						Room room=(Room)obj;
						if(room.network==network) {
							rooms.removeElement(room);
							tabs.remove(panel);
							remove=false;
							break;
						}
					}
				}
			}
			if(contactList!=null) {
				contactList.clearNetwork(network);
				// Focus falls back to the first contact list entry, once the list has been built.
				if(contactList.items.size()>0) contactList.focus=(Element)contactList.items.firstElement();
				if(tabs.current==contactList && popups.size()==0 && currentScreen==SCREEN_TABS) {
					setFocus(contactList.focus);
				}
			}
		}
		network.setState(3);
		boolean ended=true;
		// ended stays true only when every non-null network is in state 3. For example, index 0 in
		// state 3 and index 1 in state 2 keep the connection open.
		for(int i=0;i<networks.length;i++) {
			if(networks[i]==null || networks[i].state==3) continue;
			ended=false;
			break;
		}
		// close(false) is followed by dropping the reference, so the next sign-in builds a new
		// connection.
		if(ended && connection!=null) {
			connection.close(false);
			connection=null;
		}
	}

	public final void connectionLost() {
		// Each present network is signed out locally. The last signOut also closes and drops the
		// connection.
		for(int i=0;i<networks.length;i++) {
			if(networks[i]==null) continue;
			signOut(networks[i].name);
		}
		Dialog dialog=new Dialog("connectionlost",Util.text("connectionlost"),0,this,null);
		showMessage(dialog);
	}
	public final void fallBackToHttp() {
		for(int i=0;i<networks.length;i++) {
			if(networks[i]==null) continue;
			signOut(networks[i].name);
		}
		// Once the networks are signed out the connection is null, so a new one is built in mode
		// 1, and a type 1 event repeats the whole sign-in with it. That request goes to the
		// privacy screen instead while the disclaimer has not been accepted.
		connection=new GatewayConnection(1,this);
		handle(new Event(this,1,null));
	}
	public final void incoming() {
		// Keeps the incoming arrow visible for 1000 time units after the last traffic.
		incomingUntil=MainCanvas.time+1000;
	}
	public final void outgoing() {
		outgoingUntil=MainCanvas.time+1000;
	}
	/**
	 * Dispatches one network event. Unknown networks and networks whose accepting flag is false
	 * are ignored. The exit, sign-out and cancel paths clear accepting so that late events are
	 * dropped.
	 */
	public final void event(int type,String origin,String networkName,Hashtable params) {
		// Names are matched loosely by getNetworkIndex, so a network id such as "msn" also finds
		// index NETWORK_MSN.
		int id=getNetworkIndex(networkName);
		if(id<0) {
			log("Unable to parse emf, unknown network: "+networkName+"\n");
			return;
		}
		Network network=networks[id];
		if(!network.accepting) {
			log("Ignoring message "+type+" for network "+networkName+" because network is has been closed!");
			return;
		}
		switch(type){
		case 0:
			// Event type 0 marks the network online (state 2), which changes its row's soft keys.
			network.setState(2);
			updateSoftKeys();
			break;
		case 1:	// disconnected
			{
				signOut(networkName);
				String msg=(String)params.get("reason");
				Dialog dialog=new Dialog("disconnected",Util.text("disconnected")+"\n"+Util.text("network")+": "+NETWORK_NAMES[id]+"\n"+(msg!=null?msg:""),0,this,network);
				showMessage(dialog);
			}
			break;
		case 2:	// groups, buddies and status
			{
				Contact buddy=null;
				boolean rebuild=false,reselect=false;
				String action=(String)params.get("action");
				// An update without a user renames the own account. With a user, the contact's row
				// is removed and then rebuilt below with the new values.
				if(action.equals("update")) {
					String passport=(String)params.get("user");
					if(passport==null) {
						nickname=(String)params.get("screen");
						((EditField)((Tabs)screens[SCREEN_SETTINGS].root).get("nick")).setValue(nickname);
					} else {
						buddy=network.findContact(passport);
						if(buddy!=null) {
							contactList.removeContact(buddy);
							rebuild=true;
							// Because && binds tighter than ||, reselect holds when the focus was
							// the row, or when a popup is open and the row was the focus before
							// it.
							reselect=focus==buddy.row || popups.size()>0 && previousFocus==buddy.row;
						}
					}
				} else if(action.equals("add")) {
					buddy=new Contact();
					rebuild=true;
				} else if(action.equals("del")) {
					String passport=(String)params.get("user");
					if(passport!=null) {
						buddy=network.findContact(passport);
					}
					// The index is taken before removal. When the removed row was the last child
					// it is moved back one: with children a, b, c, deleting c leaves index 2
					// against size 2, so the focus goes to b. With no child left, index -1 gives
					// the focus to the parent.
					if(buddy!=null && buddy.row.parent.children!=null) {
						int index=buddy.row.parent.children.indexOf(buddy.row);
						contactList.removeContact(buddy);
						if(previousFocus==buddy.row || focus==buddy.row) {
							if(index>=buddy.row.parent.children.size()) {
								index--;
							}
							if(index>=0) {
								setFocus((TreeRow)buddy.row.parent.children.elementAt(index));
							} else {
								setFocus(buddy.row.parent);
							}
						}
					}
				} else if(action.equals("new")) {
					// Asks the user with a yes/no dialog. The answer is sent through
					// answerAddRequest in handle, where type 8 means yes.
					buddy=new Contact();
					buddy.network=network;
					buddy.id=(String)params.get("user");
					buddy.name=(String)params.get("screen");
					Dialog dialog=new Dialog("new","User "+params.get("user")+" wants to add you to his contact list? Do you accept this request?",1,this,buddy);
					showMessage(dialog);
				}
				// A missing "screen" keeps the name the Contact already has, and a missing
				// "blocked" or "status" keeps those values too.
				if(rebuild) {
					buddy.network=network;
					buddy.id=(String)params.get("user");
					if(params.get("screen")!=null) {
						buddy.name=(String)params.get("screen");
					}
					String blockedInd=(String)params.get("blocked");
					if(blockedInd!=null) {
						buddy.blocked=blockedInd.equals("true");
					}
					String buddyStatus=(String)params.get("status");
					if(buddyStatus!=null) {
						buddy.setStatus(buddyStatus);
					}
					// The group is looked up in turn: the given id, then the default group ""
					// unless the id was exactly "", then a newly created default group. With group
					// "" and no default group, it goes straight to creating one.
					String groupId=(String)params.get("group");
					if(groupId!=null) {
						buddy.group=network.findGroup(groupId);
					}
					if(buddy.group==null) {
						if(groupId==null || groupId.length()!=0) {
							buddy.group=network.findGroup("");
						}
						if(buddy.group==null) {
							buddy.group=new Group(network,"","Default");
							contactList.addGroup(buddy.group,0);
						}
					}
					// create=true builds a new row, also for updates, since their old row was
					// removed above.
					contactList.addContact(buddy,true);
				}
				if(reselect) {
					// expand all parent branches of the buddy
					TreeRow row=buddy.row.parent;
					while(row!=null) {
						row.folded=false;
						row=row.parent;
					}
					contactList.scheduleRebuild();
					// While a popup is open, only previousFocus is updated, so focus is not taken
					// from the popup.
					if(popups.size()>0) {
						previousFocus=buddy.row;
					} else {
						setFocus(buddy.row);
					}
				}
			}
			break;
		case 3:	// message
			{
				String from=(String)params.get("from");
				// dont show messages that we send in multi protocol!
				if(!from.toLowerCase().equals(network.user)) {
					// Messages from the own account are skipped. network.user holds the lowercased
					// username.
					Contact user=network.findContact(from);
					TabPage panel=null;
					String room=(String)params.get("room");
					if(room!=null) {
						panel=findRoom(network,room);
					}
					if(panel==null) {
						panel=findRoom(network,from);
					}
					if(panel==null) {
						// A new room is keyed by the "room" parameter when present and by the
						// sender otherwise. It is labelled with the contact's name, or with the
						// raw sender when the sender is not in the list.
						panel=createRoom(room!=null?room:from,network,user==null?from:user.name);
					}
					String title=user==null?from:user.name;
					// Names longer than 10 characters are cut: "abcdefghijkl" is shown as
					// "abcdefghij...".
					if(title.length()>10) {
						title=title.substring(0,10)+"...";
					}
					addMessage(panel,"`cf06000`"+title+": `c0` ",(String)params.get("msg"));
					SoundPlayer.getInstance().play(messageSound,1);
					// A message into a background tab marks it unread and stars the sender once
					// for each message. The star count goes back down when that tab is shown.
					if(panel!=tabs.current && user!=null) {
						panel.unread=true;
						panel.starred.addElement(user);
						user.markUnread(true);
					}
				}
			}
			break;
		case 15:
			{
				// Gateway messages of type 15 appear as a plain OK dialog.
				Dialog dialog = new Dialog("system",(String)params.get("message"),0,this,null);
				showMessage(dialog);
			}
			break;
		case 16:
			{
				String from=(String)params.get("user");
				// The own account is matched exactly against the stored username, not lowercased.
				// Its message fills the settings field, and any other sender's message is stored
				// on that contact when known.
				if(from.equals(accounts[NETWORK_MSN][0])) {
					personalMessage=GatewayConnection.decode((String)params.get("msg"));
					((EditField)((Tabs)screens[SCREEN_SETTINGS].root).get("msg")).setValue(personalMessage);
				} else {
					Contact user=network.findContact(from);
					if(user!=null) {
						user.personalMessage=GatewayConnection.decode((String)params.get("msg"));
					}
				}
				updateSoftKeys();
			}
			break;
		case 10:
			{
				String userId=(String)params.get("user");
				Contact buddy=network.findContact(userId);
				String original=(String)params.get("original");
				TabPage panel=null;
				String originId=(String)params.get("room");
				if(originId!=null) {
					panel=findRoom(network,originId);
				}
				if(panel==null) {
					panel=createRoom(originId!=null?originId:original,network,buddy==null?original:buddy.name);
				}
				if(panel!=null) {
					Room room=(Room)panel.room;
					boolean reset=false;
					// When the text box is aimed at this buddy or this room, it is re-aimed at the
					// room's key, so the next line goes to the room that just changed.
					if(textBox.contact!=null) {
						reset=textBox.contact.id.equals(buddy==null?original:buddy.id);
					} else if(textBox.roomId!=null) {
						reset=textBox.roomId.equals(room.id==null?room.recipient:room.id);
					}
					String msg=null;
					String action=(String)params.get("action");
					if(action.equals("joined")) {
						room.joined(userId,originId);
						msg=(buddy==null?userId:buddy.name)+" joined the room.";
						// Once someone joins, the room no longer counts as started on this device.
						room.startedHere=false;
					} else if(action.equals("left")) {
						msg=(buddy==null?userId:buddy.name)+" left the room.";
						room.left((String)params.get("user"),originId);
					}
					if(room.id!=null) {
						log("Room "+room.id+" now has "+room.participants.size()+" participants.");
					} else {
						log("Room "+room.recipient+" now has "+room.participants.size()+" participants. Room.id = Room.orignal");
					}
					if(reset) {
						textBox.contact=null;
						textBox.roomId=(room.id!=null?room.id:room.recipient);
						textBox.network=network;
					}
					if(msg!=null) {
						addMessage(room.page,"`c808080`",msg);
					}
				}
			}
			break;
		case 12:
			{
				TabPage panel=null;
				String from=(String)params.get("from");
				Contact buddy=network.findContact(from);
				String roomId=(String)params.get("room");
				if(roomId!=null) {
					panel=findRoom(network,roomId);
				}
				if(panel==null) {
					panel=findRoom(network,from);
				}
				if(panel==null) {
					panel=createRoom(roomId!=null?roomId:from,network,buddy==null?from:buddy.name);
				}
				addMessage(panel,"`c808080`",(buddy==null?from:buddy.name)+" sent a nudge.");
				// The vibration scales with the level: level 6 gives 1500 times 6 divided by 10,
				// or 900.
				int duration=(1500*vibraLevel)/10;
				SoundPlayer.getInstance().play(buzzSound,1);
				SoundPlayer.getInstance().vibrate(duration,100);
			}
			break;
		case 13:
			{
				String action=(String)params.get("action");
				if(action.equals("add")) {
					String name=(String)params.get("name");
					String groupId=(String)params.get("id");
					// A group added without an id uses its name as the id. Such groups get row
					// kind 1.
					if(groupId==null || groupId.length()==0) {
						groupId=name;
					}
					Group grp=new Group(network,groupId,name);
					contactList.addGroup(grp,1);
				}
			}
			break;
		case 17:
			{
				// The network is put into the parameters so that the invitation dialog's handler
				// can read it back together with the room.
				params.put("network",network);
				String from=(String)params.get("user");
				Contact user=network.findContact(from);
				if(user!=null) {
					from=user.name;
				}
				Dialog dialog=new Dialog("invitation",from+":\n"+params.get("msg"),1,this,params);
				showMessage(dialog);
			}
			break;
		case 5:
			{
				// The error code line is added only when the gateway sent one.
				String msg="Error: "+params.get("error")+"\n"+Util.text("network")+": "+network.name;
				if(params.get("code")!=null) {
					msg+="\nCode: "+params.get("code");
				}
				Dialog dialog=new Dialog("error",msg,0,this,null);
				showMessage(dialog);
			}
			break;
		}
	}

	/**
	 * The match is case-insensitive substring either way round: "msn" and "MSN Messenger" both
	 * give 0, while "" and a name that matches neither way give -1.
	 */
	private int getNetworkIndex(String name) {
		if(name.length()>0) {
			String name_lower=name.toLowerCase();
			for(int i=0;i<NETWORK_NAMES.length;i++) {
				String networkName=NETWORK_NAMES[i].toLowerCase();
				if(networkName.indexOf(name_lower)<0 && name_lower.indexOf(networkName)<0) continue;
				return i;
			}
		}
		return -1;
	}

	private void addMessage(TabPage panel,String prefix,String message) {
		ChatLine text=new ChatLine("",message,this);
		text.prefix=prefix;
		text.refresh();
		Room room=(Room)panel.room;
		// New lines are followed only when the page had no focus or was focused on its last line,
		// so reading older lines is not interrupted.
		boolean lastItem=panel.focus==null || panel.focus==room.lines.lastElement();
		// While the participants view is shown, the line goes straight into room.lines with the
		// page as its container, so it appears when the lines come back.
		if(panel.items==room.lines) {
			panel.add(text);
		} else {
			room.lines.addElement(text);
			text.container=panel;
		}
		if(lastItem) {
			panel.focus=text;
			if(panel==tabs.current) {
				screens[SCREEN_TABS].focus=text;
				if(currentScreen==SCREEN_TABS && popups.size()==0 && panel.items==room.lines) {
					setFocus(text);
				}
			}
		}
		// keep at most 30 messages per chat
		if(room.lines.size()>30) {
			boolean selected=panel.focus==room.lines.firstElement();
			room.lines.removeElementAt(0);
			if(selected) {
				panel.focus=(Element)room.lines.firstElement();
				if(panel==tabs.current) {
					screens[SCREEN_TABS].focus=panel.focus;
					if(currentScreen==SCREEN_TABS && popups.size()==0 && panel.items==room.lines) {
						setFocus((Element)room.lines.firstElement());
					}
				}
			}
		}
		panel.layout();
		// While the user is writing, emoticons or quick text for this room, the new line is also
		// shown as the text box's ticker.
		if(currentScreen==SCREEN_EDIT_TEXT || currentScreen==SCREEN_EMOTICONS || currentScreen==SCREEN_QUICK_TEXT) {
			boolean equal=false;
			if(textBox.roomId!=null) {
				equal = (room.id==null && room.recipient.equals(textBox.roomId)) | (room.id!=null && room.id.equals(textBox.roomId));
			} else {
				equal = room.recipient.equals(textBox.contact.id);
			}
			if(equal) {
				textBox.showLine(message);
			}
		}
	}

	public final void handle(Event evt) {
		// A null source means the ChatTextBox: 2 sends, 3 opens emoticons, 4 opens quick text and
		// 5 cancels.
		if(evt.source==null) {
			if(evt.type==2) {	// message send
				showScreen(SCREEN_TABS);
				String text=(String)evt.data;
				TabPage panel=null;
				// A line of only spaces is not sent, but the box is still cleared and the focus
				// restored.
				if(text.trim().length()>0) {
					if(textBox.roomId!=null) {
						panel=findRoom(textBox.network,textBox.roomId);
					}
					if(panel==null) {
						panel=findRoom(textBox.network,textBox.contact.id);
					}
					if(panel==null) {
						panel=createRoom(textBox.contact.id,textBox.contact.network,textBox.contact.name);
					}

					connection.sendMessage((Room)panel.room,text);

					// The own line is not added here. paint adds it on the next frame.
					pendingMessage=text;
					pendingChat=panel;
					tabs.show(panel);
				}
				textBox.setString("");				
				
				setFocus(tabs.current.focus);
			} else if(evt.type==3) {
				showScreen(SCREEN_EMOTICONS);
			} else if(evt.type==4) {	// quick text
				showScreen(SCREEN_QUICK_TEXT);
			} else if(evt.type==5) {	// close TextBox
				textBox.setString("");				
				// Cancelling on a tab with no lines removes that tab and returns to the first tab.
				if(tabs.current.items.size()==0) {
					rooms.removeElement(tabs.current.room);
					tabs.remove(tabs.current);
					tabs.show((TabPage)tabs.pages.firstElement());
				}
				showScreen(SCREEN_TABS);
			}
		} else if(evt.source==this) {
			if(evt.type==3) {
				popPopup(true);
				Dialog dialog=new Dialog("exit","Are you sure you want to sign out of Chatwell?",1,this,null);
				showMessage(dialog);
			} else if(evt.type==4) {
				// Action 4 is the select key of a menu popup, which fires the focused menu entry.
				focus.keyPressed(0,Canvas.FIRE);
			} else if(evt.type==5) {	// cancel dialog
				popPopup(false);
			} else if(evt.type!=8 && evt.type!=9 && evt.type!=6 && evt.type!=7) {	// 6 to 9 are the dialog buttons
				if(evt.type==2) {	// edit account
					// The network comes from the event's data when present, otherwise from the
					// focused element's name, and finally from the previously focused element's
					// name.
					int id=evt.data!=null?getNetworkIndex((String)evt.data):getNetworkIndex(focus.name);
					if(id<0) {
						id=getNetworkIndex(previousFocus.name);
					}
					if(id==NETWORK_MSN && accounts[NETWORK_MSN][0].length()==0) {
						((EditField)screens[SCREEN_ACCOUNT_MSN].root.find("username")).setValue("@hotmail.com");
					} else {
						((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("username")).setValue(accounts[id][0]);
					}
					((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("password")).setValue(accounts[id][1]);
					showScreen(SCREEN_ACCOUNT_MSN+id);
				} else if(evt.type==10) {	// account details confirmed
					// Relies on the account screens following the network order.
					int id=currentScreen-SCREEN_ACCOUNT_MSN;
					String username=((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("username")).getValue();
					String password=((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("password")).getValue();
					// The outcome is chosen in order. Incomplete details unchecked the network and
					// warn. Changed details on a live network ask to switch accounts. A live
					// network, or an edit started from the network screen, just returns. Otherwise
					// the user is asked whether to sign in now.
					boolean changed=!(username.equals(accounts[id][0]) && password.equals(accounts[id][1]));
					previousUsername=accounts[id][0];
					previousPassword=accounts[id][1];
					accounts[id][0]=username;
					accounts[id][1]=password;
					saveSettings();
					if(!hasAccountDetails(id)) {
						((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find(NETWORK_NAMES[id])).setChecked(false);
						showMessage(new Dialog("details","Not all details were filled out.",2,this,null));
					} else if(changed && networks[id]!=null && networks[id].state!=3) {
						showMessage(new Dialog("accountchange","Confirm account change? You will be logged off the previous account.",1,this,networks[id]));
					} else if(networks[id]!=null && networks[id].state!=3 || previousScreen==SCREEN_SELECT_NETWORKS) {
						showScreen(previousScreen);
					} else {
						showMessage(new Dialog("signin","Would you like to sign in?",1,this,new Integer(id)));
					}
				} else if(evt.type==11) {	// account details cancelled
					int id=currentScreen-SCREEN_ACCOUNT_MSN;
					if(!hasAccountDetails(id)) {
						((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find(NETWORK_NAMES[id])).setChecked(false);
					}
					showScreen(previousScreen);
				} else if(evt.type==1) {	// sign in
					if(!disclaimerShown) {
						((ScrollText)screens[SCREEN_PRIVACY].root.find("scroll")).setText("By signing in you agree to our terms: \n\n `c2a4e90`www.chatwell.example/terms.php");
						showScreen(SCREEN_PRIVACY);
					} else {
						Tabs menu=(Tabs)screens[SCREEN_SETTINGS].root;
						String statusText=((ChoiceField)screens[SCREEN_SELECT_NETWORKS].root.find("status")).display.text;
						userStatus=GatewayConnection.statusIndex(statusText);
						((ChoiceField)menu.get("status")).select(statusText);
						((ChoiceField)screens[SCREEN_SELECT_NETWORKS].root.find("status")).select(statusText);
						tabs=(Tabs)screens[SCREEN_TABS].root;
						// Each sign-in builds a new tree with the saved sort and display choices
						// and clears the tabs, so earlier rooms are gone.
						contactList=new ContactTree("contacts",this);
						contactList.arrange(((ChoiceField)menu.get("sortby")).options.selected,((ChoiceField)menu.get("showby")).options.selected);
						tabs.clear();
						tabs.add(contactList,null);
						focus=null;
						try {
							if(connection==null) {
								boolean socket=true;
								if(socketSelectable) {
									socket=((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find("socket")).checked;
								}
								// Mode 2 is the socket choice. Mode 1 is the one fallBackToHttp
								// uses.
								connection=new GatewayConnection(socket?2:1,this);
							}
							contactList.focus=null;
							for(int i=0;i<NETWORK_NAMES.length;i++) {
								if(((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find(NETWORK_NAMES[i])).checked) {
									networks[i]=new Network(NETWORK_NAMES[i],NETWORK_COLORS[i],NETWORK_IDS[i]);
									contactList.addNetwork(networks[i]);
									networks[i].setState(1);
									connection.signIn(accounts[i][0],accounts[i][1],NETWORK_NAMES[i],userStatus);
									// The ping schedule restarts PING_INTERVAL after sign-in.
									nextPing=MainCanvas.time+PING_INTERVAL;
									setTitle("Connecting...");
									// The lowercased username is what event type 3 compares
									// senders with to skip the user's own messages.
									networks[i].user=accounts[i][0].toLowerCase();
									networks[i].accepting=true;
									if(contactList.focus==null) {
										// The first network signed in becomes the tree's focus.
										contactList.focus=networks[i].row;
									}
								}
							}
						} catch(Exception e) {
							log("Error loggin in: "+e.getMessage());
						}
						// The tabs screen's focus is set before showScreen, so that showScreen
						// lands on that network row.
						screens[SCREEN_TABS].focus=contactList.focus;
						showScreen(SCREEN_TABS);
						saveSettings();
					}
				} else if(evt.type==12) {	// cancel connecting
					// The focused row's name is the network name, because addNetwork names each
					// row after its network.
					connection.signOut(networks[getNetworkIndex(focus.name)]);
					networks[getNetworkIndex(focus.name)].accepting=false;
					signOut(focus.name);
				} else if(evt.type==14) {	// sign out of one network
					popPopup(true);
					TreeRow row=(TreeRow)focus;
					// The sign-out menu appears on network and group rows, so the network is taken
					// from either.
					Network network=row.item instanceof Group?((Group)row.item).network:(Network)row.item;
					showMessage(new Dialog("signout","Are you sure you want to sign out of "+network.name+"?",1,this,network));
				} else if(evt.type==23) {	// write a message
					TabPage panel=tabs.current;
					Room room=(Room)panel.room;
					// The text box is aimed at the room's key: its id for a conference, its
					// recipient otherwise.
					String roomId=room.id==null?room.recipient:room.id;
					textBox.roomId=roomId;
					textBox.contact=null;
					textBox.network=room.network;
					if(panel.items.size()>0) {
						// The last line is shown as the ticker. This assumes every item on a chat
						// page is a ChatLine.
						TextElement last=(ChatLine)panel.items.lastElement();
						textBox.showLine(last.text);
					} else {
						textBox.showLine("");
					}
					((EmoticonPicker)screens[SCREEN_EMOTICONS].root).setNetwork(getNetworkIndex(room.network.name));
					showScreen(SCREEN_EDIT_TEXT);
				} else if(evt.type==13) {	// open settings
					Tabs menu=(Tabs)screens[SCREEN_SETTINGS].root;
					// Settings open on whatever was focused in the current settings tab.
					screens[SCREEN_SETTINGS].focus=menu.current.focus;
					showScreen(SCREEN_SETTINGS);
				} else if(evt.type==15) {	// expand or collapse
					((TreeRow)focus).folded=!((TreeRow)focus).folded;
					contactList.scheduleRebuild();
				} else if(evt.type==17) {
					showScreen(previousScreen);
				} else if(evt.type==16) {	// emoticon chosen
					// When the picker was not opened from the text box, the emoticon is sent at
					// once as a line, through the same path as the text box's send.
					String text=((EmoticonPicker)focus).chosen();
					if(previousScreen==SCREEN_EDIT_TEXT) {
						textBox.insertAtCaret(text);
						showScreen(previousScreen);
					} else {
						handle(new Event(null,2,text));
					}
				} else if(evt.type==20) {
					showScreen(previousScreen);
				} else if(evt.type==19) {	// close settings
					Tabs menu=(Tabs)screens[SCREEN_SETTINGS].root;
					// Re-arranging may rebuild the tree, so the focus is reset to its first item.
					contactList.arrange(((ChoiceField)menu.get("sortby")).options.selected,((ChoiceField)menu.get("showby")).options.selected);
					contactList.focus=(Element)contactList.items.firstElement();
					screens[SCREEN_TABS].focus=contactList.focus;
					if(personalMessage!=((EditField)menu.get("msg")).getValue()) {
						personalMessage=((EditField)menu.get("msg")).getValue();
						if(networks[NETWORK_MSN]!=null && connection!=null) {
							connection.setPersonalMessage(networks[NETWORK_MSN],personalMessage);
						}
					}
					if(nickname!=((EditField)menu.get("nick")).getValue()) {
						nickname=((EditField)menu.get("nick")).getValue();
						if(networks[NETWORK_MSN]!=null && connection!=null) {
							connection.setNickname(networks[NETWORK_MSN],nickname);
						}
					}
					String statusText=((ChoiceField)menu.get("status")).display.text;
					int newStatus=GatewayConnection.statusIndex(statusText);
					if(userStatus!=newStatus) {
						userStatus=newStatus;
						((ChoiceField)screens[SCREEN_SELECT_NETWORKS].root.find("status")).select(statusText);
						// The status message is taken from the first network that exists,
						// whichever it is.
						String statusMessage="";
						for(int i=0;i<NETWORK_NAMES.length;i++) {
							if(networks[i]!=null) {
								statusMessage=networks[i].statusMessage;
								break;
							}
						}
						if(connection!=null) {
							connection.setStatus(statusMessage,userStatus);
						}
					}
					soundLevel=((LevelBar)menu.get("sound")).level;
					if(!SoundPlayer.getInstance().canVibrate) {
						vibraLevel=0;
					} else {
						vibraLevel=((LevelBar)menu.get("vibra")).level;
					}
					SoundPlayer.setEnabled(soundLevel!=0);
					SoundPlayer.getInstance().volume=100*soundLevel/10;
					saveSettings();
					showScreen(SCREEN_TABS);
				} else if(evt.type==21) {	// add buddy
					boolean valid=true;
					EditField idField=(EditField)screens[SCREEN_ADD_BUDDY].root.find("new_id_msn");
					if(idField.visible) {
						// The network with the visible id field (index NETWORK_MSN) also requires
						// an '@'. Invalid input keeps the screen and shows a dialog.
						if(idField.getValue().indexOf('@')<0) {
							valid=false;
						}
					} else {
						idField=(EditField)screens[SCREEN_ADD_BUDDY].root.find("new_id_other");
					}
					String buddyId=idField.getValue();
					if(valid) {
						ChoiceField group=(ChoiceField)screens[SCREEN_ADD_BUDDY].root.find("buddygroup");
						Network network=(Network)group.data;
						// The group choice is sent only when visible, and "" otherwise.
						connection.addBuddy(network,buddyId,group.visible?group.display.text:"");
						showScreen(previousScreen);
					} else {
						showMessage(new Dialog("invalidbuddy","Invalid entry.",0,this,null));
					}
				} else if(evt.type==22) {
					showScreen(previousScreen);
				} else if(evt.type==25) {
					showScreen(previousScreen);
				} else if(evt.type==24) {	// quick text chosen
					String text=((TextElement)focus).text;
					if(previousScreen==SCREEN_EDIT_TEXT) {
						textBox.insertAtCaret(text);
						showScreen(previousScreen);
					} else {
						handle(new Event(null,2,text));
					}
				} else if(evt.type==26) {	// view profile
					Contact buddy=(Contact)evt.extra;
					TextElement text=(ScrollText)screens[SCREEN_PROFILE].root.find("scroll");
					StringBuffer buffer=new StringBuffer();
					// Each label and value gets its own colour markup, with the colour converted
					// to hex text.
					buffer.append("`c"+Integer.toString(16406528,16)+"`"+"Display name\n");
					buffer.append("`c"+Integer.toString(2631720,16)+"`"+buddy.name+"\n");
					buffer.append("`c"+Integer.toString(16406528,16)+"`"+"Passport\n");
					buffer.append("`c"+Integer.toString(2631720,16)+"`"+buddy.id+"\n");
					buffer.append("`c"+Integer.toString(16406528,16)+"`"+"Status\n");
					buffer.append("`c"+Integer.toString(2631720,16)+"`"+buddy.statusText());
					text.setText(buffer.toString());
					showScreen(SCREEN_PROFILE);
				} else if(evt.type==27) {
					showScreen(previousScreen);
				} else if(evt.type==29) {	// insert emoticon
					// The text box is aimed at the current room before the picker opens, so
					// sending from the picker reaches that room.
					Room room=(Room)tabs.current.room;
					String roomId=room.id==null?room.recipient:room.id;
					textBox.roomId=roomId;
					textBox.contact=null;
					textBox.network=room.network;
					popPopup(false);
					((EmoticonPicker)screens[SCREEN_EMOTICONS].root).setNetwork(getNetworkIndex(room.network.name));
					showScreen(SCREEN_EMOTICONS);
				} else if(evt.type==40) {	// insert quick text
					Room room=(Room)tabs.current.room;
					String roomId=room.id==null?room.recipient:room.id;
					textBox.roomId=roomId;
					textBox.contact=null;
					textBox.network=room.network;
					popPopup(false);
					showScreen(SCREEN_QUICK_TEXT);
				} else if(evt.type==30) {	// send nudge
					popPopup(false);
					Room room=(Room)tabs.current.room;
					// The nudge goes out at once, and a grey note records it in the chat.
					connection.nudge(room);
					addMessage(tabs.current,"`c808080`","You sent a nudge.");
				} else if(evt.type==32) {	// close chat
					popPopup(false);
					// The gateway is told first, and then the room and its tab are dropped
					// locally.
					connection.closeChat((Room)tabs.current.room);
					rooms.removeElement(tabs.current.room);
					tabs.remove(tabs.current);
				} else if(evt.type==33) {	// open the add buddy screen
					popPopup(false);
					TreeRow row=(TreeRow)focus;
					Network network;
					if(row.item instanceof Contact) {
						network=((Contact)row.item).network;
					} else if(row.item instanceof Group) {
						network=((Group)row.item).network;
					} else {
						network=(Network)row.item;
					}
					EditField msnField=(EditField)screens[SCREEN_ADD_BUDDY].root.find("new_id_msn");
					msnField.setValue("");
					EditField otherField=(EditField)screens[SCREEN_ADD_BUDDY].root.find("new_id_other");
					otherField.setValue("");
					ChoiceField group=(ChoiceField)screens[SCREEN_ADD_BUDDY].root.find("buddygroup");
					// Index NETWORK_MSN uses its own id field and no group choice. The other
					// networks list their user groups, skipping ids that start with "__" and the
					// empty default id, and show the choice only when at least one is listed.
					if(network.colour==1802420) {
						group.visible=false;
						msnField.visible=true;
						otherField.visible=false;
						screens[SCREEN_ADD_BUDDY].focus=msnField;
					} else {
						msnField.visible=false;
						otherField.visible=true;
						group.visible=false;
						screens[SCREEN_ADD_BUDDY].focus=otherField;
						group.options.items.removeAllElements();
						Enumeration enumeration=network.groups.elements();
						while(enumeration.hasMoreElements()) {
							Group grp=(Group)enumeration.nextElement();
							if(!grp.id.startsWith("__") && grp.id.length()>0) {
								group.options.add(grp.name);
							}
						}
						if(group.options.items.size()>0) {
							group.select(0);
							group.visible=true;
						}
					}
					// The network is stored on the group field, so action 21 knows where to add
					// the buddy.
					group.data=network;
					showScreen(SCREEN_ADD_BUDDY);
				} else if(evt.type==34) {	// delete buddy
					popPopup(false);
					Contact buddy=(Contact)evt.extra;
					showMessage(new Dialog("delete","Confirm delete "+buddy.id+"?",1,this,buddy));
				} else if(evt.type==35) {	// block or unblock buddy
					popPopup(false);
					Contact buddy=(Contact)evt.extra;
					// The flag is flipped locally before it is sent, so the row and menu label
					// update at once.
					buddy.blocked=!buddy.blocked;
					connection.block(buddy);
					buddy.updateRow();
					updateSoftKeys();
				} else if(evt.type==31) {	// open the invite screen
					// The screen is shown first, so currentScreen and previousScreen are already
					// switched when the list is filled below.
					showScreen(SCREEN_INVITE);
					Room room=null;
					Contact buddy=null;
					Network network;
					if(tabs.current.room instanceof Room) {
						room=(Room)tabs.current.room;
						network=room.network;
					} else {
						// From the contacts tab, the buddy is the row focused on the screen just
						// left.
						buddy=(Contact)((TreeRow)screens[previousScreen].focus).item;
						network=buddy.network;
					}
					Element list=screens[currentScreen].root;
					list.removeAll();
					Enumeration groups=network.groups.elements();
					while(groups.hasMoreElements()) {
						Enumeration members=((Group)groups.nextElement()).contacts.elements();
						while(members.hasMoreElements()) {
							Contact member=(Contact)members.nextElement();
							boolean show=true;
							// Offline contacts are never listed. In a one-to-one room the partner
							// is pre-checked, and in a conference the current participants are
							// left out.
							if(member.getStatus()==7) {
								show=false;
							}
							boolean selected=false;
							if(room!=null) {
								if(room.id==null && room.recipient.equals(member.id)) {
									selected=true;
								}
								if(room.id!=null && room.participants.contains(member.id)) {
									show=false;
								}
							}
							if(show) {
								CheckBox checkBox=new CheckBox("",member.name,this);
								checkBox.data=member;
								list.add(checkBox);
								if(member==buddy || selected) {
									checkBox.setChecked(true);
								}
							}
						}
					}
					if(list.items.size()==0) {
						TextElement text=new TextElement("","There are no buddies to invite to this chat.",null);
						text.setAlign(1);
						text.padX=8;
						list.add(text);
					}
					list.layout();
					screens[SCREEN_INVITE].focus=(Element)list.items.firstElement();
					setFocus(screens[SCREEN_INVITE].focus);
				} else if(evt.type==37) {
					showScreen(previousScreen);
				} else if(evt.type==36) {	// send the invitations
					Element list=screens[SCREEN_INVITE].root;
					TabPage panel=null;
					boolean multiple=false;
					String roomId;
					Network network;
					// With no conference yet, the first checked buddy sets the network and room
					// id. Index NETWORK_YAHOO invites everyone in one call, under buddy id plus
					// "-" plus a counter, so "bob" becomes "bob-1" and the next one "bob-2".
					if(!(tabs.current.room instanceof Room) || ((Room)tabs.current.room).id==null) {
						Contact buddy=null;
						Enumeration enumeration=list.items.elements();
						while(enumeration.hasMoreElements()) {
							Element item=(Element)enumeration.nextElement();
							if(item instanceof CheckBox && ((CheckBox)item).checked) {
								buddy=(Contact)((CheckBox)item).data;
								break;
							}
						}
						network=buddy.network;
						roomId=buddy.id;
						if(buddy.network.name.equals(NETWORK_NAMES[NETWORK_YAHOO])) {
							multiple=true;
							roomId=roomId+"-"+conferenceCounter;
							conferenceCounter++;
						} else if(buddy.network.name.equals(NETWORK_NAMES[NETWORK_AIM])) {
							roomId="Chat ";
							int number=random.nextInt();
							// Builds 11 characters from the random number by appending number%10
							// masked with 0xf and then dividing by 10. For 123 this gives "Chat
							// 32100000000".
							for(int i=0;i<11;i++) {
								roomId=roomId+(number%10&0xf);
								number/=10;
							}
						}
						// No local room is created for MSN, so no "Inviting" lines are shown
						// there.
						if(!buddy.network.name.equals(NETWORK_NAMES[NETWORK_MSN])) {
							panel=createRoom(roomId,buddy.network,buddy.name);
							tabs.show(panel);
							((Room)panel.room).startedHere=true;
						}
					} else {
						panel=tabs.current;
						Room room=(Room)panel.room;
						roomId=room.id;
						multiple=room.network.name.equals(NETWORK_NAMES[NETWORK_YAHOO]);
						network=room.network;
					}
					String ids="";
					Enumeration enumeration=list.items.elements();
					while(enumeration.hasMoreElements()) {
						Element item=(Element)enumeration.nextElement();
						if(item instanceof CheckBox && ((CheckBox)item).checked) {
							Contact buddy=(Contact)((CheckBox)item).data;
							if(panel!=null) {
								addMessage(panel,"`c808080`","Inviting "+buddy.name+"...");
							}
							// Batched ids are joined with commas, and the trailing one is cut
							// below: "a,b," is sent as "a,b". The other networks get one call per
							// buddy.
							if(multiple) {
								ids=ids+buddy.id+",";
							} else {
								connection.invite(network,roomId,buddy.id,"Join my conference");
							}
						}
					}
					if(multiple) {
						connection.invite(network,roomId,ids.substring(0,ids.length()-1),"Join my conference");
					}
					showScreen(previousScreen);
				} else if(evt.type==38) {
					showScreen(SCREEN_LOG);
				} else if(evt.type==39) {
					showScreen(previousScreen);
				} else if(evt.type==41) {	// view participants
					popPopup(false);
					TabPage panel=tabs.current;
					Room room=(Room)panel.room;
					TextElement text=(ScrollText)room.participantsView.firstElement();
					StringBuffer buffer=new StringBuffer("`c"+Integer.toString(2631720,16)+"`"+"All active participants in this chat session:\n\n");
					Enumeration enumeration=room.participants.elements();
					while(enumeration.hasMoreElements()) {
						String participant=(String)enumeration.nextElement();
						Contact buddy=room.network.findContact(participant);
						buffer.append(buddy==null?participant:buddy.name);
						buffer.append("\n");
					}
					text.setText(buffer.toString());
					// The page's item list is swapped to the participants view. updateSoftKeys
					// recognises this swap and offers only Back.
					panel.items=room.participantsView;
					tabs.layout();
					setFocus(text);
					// The view is reset to its top.
					panel.scroll=0;
					panel.scrollTarget=0;
				} else if(evt.type==42) {	// back from the participants
					TabPage panel=tabs.current;
					panel.items=((Room)panel.room).lines;
					tabs.layout();
					setFocus(panel.focus);
				} else if(evt.type==44) {
					showScreen(previousScreen);
				} else if(evt.type==43) {	// terms accepted
					disclaimerShown=true;
					saveSettings();
					// Accepting the terms saves the flag and repeats the sign-in request.
					handle(new Event(this,1,null));
				} else if(evt.type==45) {	// about
					StringBuffer buffer=new StringBuffer();
					buffer.append("`i/splash_bottom`\n\n");
					buffer.append(MainCanvas.instance.version);
					buffer.append("\n\n`c"+Integer.toHexString(2631720)+"`");
					buffer.append("Developed by Chatwell\n");
					buffer.append("www.chatwell.example\n");
					buffer.append("info@chatwell.example");
					TextElement text=(ScrollText)screens[SCREEN_ABOUT].root.find("text");
					text.setText(buffer.toString());
					// The about text is set and laid out before showScreen, so the screen opens on
					// it.
					screens[SCREEN_ABOUT].focus=text;
					screens[SCREEN_ABOUT].root.layout();
					showScreen(SCREEN_ABOUT);
				}
			} else {
				// Dialog buttons are routed by the top popup's name: 8 is yes, 9 no, 6 OK and 7
				// cancel. Names not listed here just close.
				Screen top=(Screen)popups.firstElement();
				// Only OK on the incomplete-details warning leaves the account screen. Cancel
				// falls through to the final branch and only closes the dialog.
				if(top.root.name.equals("details") && evt.type==6) {
					showScreen(previousScreen);	//back
				} else if(top.root.name.equals("updatemessage")) {
					popPopup(false);
				} else if(top.root.name.equals("delete")) {
					popPopup(false);
					if(evt.type==8) {
						Contact buddy=(Contact)((Dialog)top.root).data;
						connection.deleteBuddy(buddy);
						contactList.removeContact(buddy);
						// The focus moves to the contact's group row, because its own row is gone.
						setFocus(buddy.group.row);
					}
				} else if(top.root.name.equals("new")) {
					popPopup(false);
					Contact buddy=(Contact)((Dialog)top.root).data;
					connection.answerAddRequest(buddy.network,buddy.id,evt.type==8);
				} else if(top.root.name.equals("exit")) {
					popPopup(false);
					if(evt.type==8) {
						// Confirming the exit loads the splash, stops each network accepting
						// events and asks it to sign out. It pings twice and closes the
						// connection, then starts the 3000 wait and the 10000 deadline that paint
						// checks.
						progress=new ImageStrip("connecting",3);
						signOutText=new Markup("Signing out...").runs(false);
						Util.clearImages();
						splashImage=Util.image("/splash_top");
						if(connection!=null) {
							for(int i=0;i<NETWORK_NAMES.length;i++) {
								if(networks[i]==null) continue;
								connection.signOut(networks[i]);
								networks[i].accepting=false;
							}
							connection.ping();
							connection.ping();
							connection.close(false);
							connection=null;
						}
						exitTime=MainCanvas.time+3000;
						exitDeadline=MainCanvas.time+10000;
					}
				} else if(top.root.name.equals("signout")) {
					popPopup(false);
					if(evt.type==8) {
						Network network=(Network)((Dialog)top.root).data;
						connection.signOut(network);
						// accepting is cleared before the local signOut, so late events for this
						// network are dropped.
						network.accepting=false;
						signOut(network.name);
					}
				} else if(top.root.name.equals("invitation")) {
					popPopup(false);
					Hashtable params=(Hashtable)((Dialog)top.root).data;
					Network network=(Network)params.get("network");
					String room=(String)params.get("room");
					if(evt.type==8) {
						connection.acceptInvitation(network,room);
					} else {
						connection.declineInvitation(network,room);
					}
				} else if(top.root.name.equals("accountchange")) {
					popPopup(false);
					showScreen(previousScreen);
					Network network=(Network)((Dialog)top.root).data;
					int id=getNetworkIndex(network.name);
					if(evt.type==8) {
						connection.signOut(network);
						signOut(network.name);
						// The local signOut may have closed and dropped the connection, so it is
						// rebuilt before the new sign-in.
						if(connection==null) {
							boolean socket=true;
							if(socketSelectable) {
								socket=((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find("socket")).checked;
							}
							connection=new GatewayConnection(socket?2:1,this);
						}
						connection.signIn(accounts[id][0],accounts[id][1],network.name,userStatus);
						network.accepting=true;
						network.user=accounts[id][0].toLowerCase();
						network.setState(1);
						network.row.folded=true;
					} else {
						// Declining restores the old credentials, both in the account form and in
						// the saved settings.
						accounts[id][0]=previousUsername;
						accounts[id][1]=previousPassword;
						((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("username")).setValue(accounts[id][0]);
						((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("password")).setValue(accounts[id][1]);
						saveSettings();
					}
				} else if(top.root.name.equals("signin")) {
					popPopup(false);
					int id=(Integer)((Dialog)top.root).data;
					if(evt.type==8) {
						// The screen is left first. The network is created and added to the tree
						// only on its first sign-in.
						showScreen(previousScreen);
						if(connection==null) {
							boolean socket=true;
							if(socketSelectable) {
								socket=((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find("socket")).checked;
							}
							connection=new GatewayConnection(socket?2:1,this);
						}
						if(networks[id]==null) {
							networks[id]=new Network(NETWORK_NAMES[id],NETWORK_COLORS[id],NETWORK_IDS[id]);
							contactList.addNetwork(networks[id]);
						}
						networks[id].setState(1);
						connection.signIn(accounts[id][0],accounts[id][1],NETWORK_NAMES[id],userStatus);
						networks[id].accepting=true;
						networks[id].user=accounts[id][0].toLowerCase();
						if(contactList.focus==null) {
							contactList.focus=networks[id].row;
						}
						saveSettings();
					}
				} else {
					popPopup(false);
				}
			}
		} else if(evt.source instanceof EditField && evt.type==2) {
			// Taps on fields, level bars and check boxes move the focus only when the element is
			// focusable.
			if(evt.source.focusable) {
				setFocus(evt.source);
			}
		} else if(evt.source instanceof LevelBar && evt.type==1) {
			if(evt.source.focusable) {
				setFocus(evt.source);
			}
		} else if(evt.source instanceof CheckBox && evt.type==1) {
			if(evt.source.focusable) {
				setFocus(evt.source);
			}
			if(currentScreen==SCREEN_SELECT_NETWORKS) {
				int id=getNetworkIndex(evt.source.name);
				// Checking a network that lacks account details opens its account editor right
				// away.
				if(id>=0 && !hasAccountDetails(id)) {
					handle(new Event(this,2,evt.source.name));
				}
			}
			updateSoftKeys();
		} else if(evt.source instanceof EditField) {
			if(evt.type==1 && currentScreen==SCREEN_ADD_BUDDY) {
				updateSoftKeys();
			}
		} else if(evt.source==contactList) {
			// Type 1 is the tree reporting a finished rebuild, after which the focused row's keys
			// may have changed.
			if(evt.type==1) {
				updateSoftKeys();
			} else if(evt.type==2) {
				TreeRow row = (TreeRow)evt.data;
				setFocus(row);
				if(row.item instanceof Contact && ((Contact)row.item).getStatus()!=7) {	// not offline
					TabPage panel=null;
					Contact buddy=(Contact)row.item;
					Enumeration enumeration=rooms.elements();
					while(enumeration.hasMoreElements()) {
						Room room=(Room)enumeration.nextElement();
						// Reuses a one-to-one room, or a room whose only participant is this
						// buddy, of the buddy's network. Otherwise a new chat is started in the text box.
						if(buddy.network==room.network && ((room.id==null && buddy.id.equals(room.recipient)) || (room.participants.size()==1 && buddy.id.equals(room.participants.firstElement()))) ) {
							panel=room.page;
						}
					}

					if(panel!=null) {
							tabs.show(panel);
					} else {
							textBox.contact=buddy;
							textBox.roomId=null;
							textBox.network=buddy.network;
							textBox.showLine("");
							((EmoticonPicker)screens[SCREEN_EMOTICONS].root).setNetwork(getNetworkIndex(buddy.network.name));
							showScreen(SCREEN_EDIT_TEXT);
					}
				} else if(row.item instanceof Network && ((Network)row.item).state==3) {
					Network network=(Network)row.item;
					int id=getNetworkIndex(network.name);
					if(connection==null) {
						boolean socket=true;
						if(socketSelectable) {
							socket=((CheckBox)screens[SCREEN_SELECT_NETWORKS].root.find("socket")).checked;
						}
						connection=new GatewayConnection(socket?2:1,this);
					}
					connection.signIn(accounts[id][0],accounts[id][1],network.name,userStatus);
					network.user=accounts[id][0].toLowerCase();
					network.accepting=true;
					network.setState(1);
					updateSoftKeys();
				}
			} else if(evt.type==3) {
				setFocus((Element)evt.data);
			}
		} else if(evt.source instanceof Tabs) {
			if(evt.type==1) {
				TabPage panel=(TabPage)evt.data;
				// Showing a tab clears its unread flag and unstars each contact it had starred.
				panel.unread=false;
				setFocus(panel.focus);
				if(tabs!=null) {
					Object obj=panel.room;
					if(obj instanceof Room) {
						Room room=(Room)obj;
						Enumeration enumeration=panel.starred.elements();
						while(enumeration.hasMoreElements()) {
							Contact buddy=(Contact)enumeration.nextElement();
							buddy.markUnread(false);
						}
						panel.starred.removeAllElements();
						// The title shows the personal message of the chat partner, or "" when the
						// partner is not in the list.
						Contact buddy=room.network.findContact(room.recipient);
						setTitle(buddy==null?"":buddy.personalMessage);
					}
				}
			}
		} else if(evt.source instanceof EmoticonPicker) {
			// Any event from the emoticon picker is treated as choosing the focused emoticon.
			handle(new Event(this,16,null));
		} else if(evt.source instanceof TextElement) {
			// A pointer press on a chat line (type 11) focuses it.
			if(evt.source instanceof ChatLine && evt.type==11) {
				setFocus(evt.source);
			}
			if(evt.type==1) {
				if(currentScreen==SCREEN_QUICK_TEXT) {
					handle(new Event(this,24,null));
				} else if(evt.source.name.equals("about")) {
					handle(new Event(this,45,null));
				} else if(evt.source.name.equals("change")) {
					Tabs menu=(Tabs)screens[SCREEN_SETTINGS].root;
					// The current settings tab's name selects the network whose account is edited.
					int id=getNetworkIndex(menu.current.name);
					if(id==NETWORK_MSN && accounts[id][0].length()==0) {
						((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("username")).setValue("@hotmail.com");
					} else {
						((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("username")).setValue(accounts[id][0]);
					}
					((EditField)screens[SCREEN_ACCOUNT_MSN+id].root.find("password")).setValue(accounts[id][1]);
					showScreen(SCREEN_ACCOUNT_MSN+id);
				} else if((evt.source instanceof ChatLine) && currentScreen==SCREEN_TABS) {
					// Activating a chat line opens the text box, but only on a tab that holds a
					// Room.
					if(tabs.current.room instanceof Room) {
						handle(new Event(this,23,null));
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {
		// signing out: show the splash until the connection is closed or the time is up
		if(exitTime!=-1) {
			g.setColor(0x00FFFFFF);
			g.fillRect(0,0,MainCanvas.width,MainCanvas.height);
			// The splash is centred 20 pixels above the middle. The text and the progress strip
			// follow, each 10 pixels further down.
			int top=((MainCanvas.height-splashImage.getHeight())>>1)-20;
			g.drawImage(splashImage,(MainCanvas.width-splashImage.getWidth())>>1,top,Graphics.TOP | Graphics.LEFT);
			top+=splashImage.getHeight()+10;
			Util.draw(g,signOutText,MainCanvas.width>>1,top,true,false);
			top+=Util.lineHeight()+10;
			progress.draw(g,(MainCanvas.width-progress.width())>>1,top,Graphics.TOP | Graphics.LEFT);
			// Once the connection has closed and 3000 has passed, or when the 10000 deadline is
			// reached, settings are saved and MainCanvas.exiting is set, which prevents a second
			// save.
			if((((connection==null || connection.closed) && MainCanvas.time>exitTime) || MainCanvas.time>exitDeadline) && !MainCanvas.exiting) {
				saveSettings();
				MainCanvas.exiting=true;
			}

			return;
		}
		int counter=0;
		// At most five received lines are handled per frame, so a burst of traffic does not stall
		// drawing.
		while(connection!=null && counter++<5) {
			String incoming=connection.nextLine();
			if(incoming==null) break;
			connection.parse(incoming);
		}
		if(pendingMessage!=null) {
			addMessage(pendingChat,"`c008090`I say: `c0`",pendingMessage);
			pendingChat=null;
			pendingMessage=null;
		}
		// Advancing from the old nextPing, not from now, keeps pings on a fixed schedule.
		if(connection!=null && MainCanvas.time>=nextPing) {
			connection.ping();
			nextPing+=PING_INTERVAL;
		}
		try {
			g.setColor(0x2A4E90);
			g.fillRect(0,MainCanvas.height-bottomBarHeight,MainCanvas.width,bottomBarHeight);
			for(int i=0;i<softKeyText.length;i++) {
				if(softKeyText[i]==null) continue;
				Util.draw(g,softKeyText[i],softKeyX[i],softKeyY,false,false);
			}
			// The title band is shaded from the bottom row up, 3 brighter per row from 220 and
			// capped at 255.
			int shade=220;
			for(int i=titleHeight;i>=0;i--) {
				g.setColor(shade,shade,shade);
				shade+=3;
				if(shade>255) shade=255;
				g.drawLine(0,i,MainCanvas.width,i);
			}
			g.setColor(0xCCCCCC);
			g.drawLine(0,titleHeight-1,MainCanvas.width,titleHeight-1);
			if(outgoingUntil>MainCanvas.time) {
				g.drawImage(outgoingImage,2,2,Graphics.TOP | Graphics.LEFT);
			}
			if(incomingUntil>MainCanvas.time) {
				g.drawImage(incomingImage,2,9,Graphics.TOP | Graphics.LEFT);
			}
			if(titleText!=null) {
				// scroll a title that is too wide
				if(titleWidth>=titleRight-titleLeft) {
					// The title moves one pixel left per 64 time units from titleRight. When its
					// right end passes titleLeft, it restarts from the right.
					int toRight=titleScrollStart-MainCanvas.time;
					titleX=titleRight+(toRight>>6);
					if(titleX+titleWidth<titleLeft) {
						titleScrollStart=MainCanvas.time;
					}
				}
				Util.textColour=0x666666;
				// The title is clipped to its band, and then the clip is set to the area between
				// the bars for the panel and popups.
				g.setClip(titleLeft,0,titleRight-titleLeft,titleHeight);
				Util.draw(g,titleText,titleX,titleY,false,false);
				g.setClip(0,titleHeight,MainCanvas.width,MainCanvas.height-titleHeight-bottomBarHeight);
			}

			currentPanel.paint(g);
			// Popups are drawn from the bottom of the stack up, each clipped to the area between the
			// bars.
			Screen popup;
			// Drawing starts at the bottom of the stack, so the top popup ends up above the
			// others.
			for(int i=popups.size()-1;i>=0;i--) {
				popup=(Screen)popups.elementAt(i);
				g.setClip(0,titleHeight,MainCanvas.width,MainCanvas.height-titleHeight-bottomBarHeight);
				popup.root.paint(g);
			}
		} catch(Exception e) {
			log("General error: "+e.getMessage());
			e.printStackTrace();
		}
	}
}
