/*
 * Implements every non-map screen of the game in one class that switches on screenType: a logo,
 * the title menu, a loading screen that downloads and installs level data on its own worker
 * thread, the in-game menu, and the status, equipment, skill, bag and shop screens. The engine
 * calls update for input and paint for drawing on whichever screen is current, and screens are
 * pushed and popped with setScreen. Static helpers draw framed boxes, wrapped text, and the
 * soft-key, arrow and cursor sprites. They also run a queue of scripted actions (dialogs, walks,
 * fades, level changes) through processActions and paintActions. Items move around as packed ints
 * with the id in bits 24-31 and, below it, either a quality and three bonus fields or a stack
 * count; the screens edit copies of the engine's attribute and item arrays until a confirm writes
 * them back.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import midlet.TrialMidlet;

/**
 * Runnable so that a loading screen (type 3) can be its own worker thread body; updateLoading
 * starts that thread on the screen's first update.
 */
public final class GameScreen implements Runnable
{
  /**
   * The single small system font used for all text; every layout measure below, such as the line
   * pitch of font height plus 2 and the column widths, is taken from it.
   */
  public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  /**
   * One label per attribute index 0-9 of GameEngine.att. equipOrUseItem indexes it with every att
   * index, so att must not grow past ten entries.
   */
  public static final String[] ATTR_NAMES = {
    "\u97e7\u529b", "\u67d4\u529b", "\u7075\u6c14", "\u5bb9\u8c8c", "\u751f\u547d",
    "\u5185\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u547d\u4e2d", "\u95ea\u8eb2"
  };
  /**
   * Lines per page of a speaker dialog (action 1), set by the static block.
   */
  public static byte dialogLines;
  /**
   * Minimum box height of a speaker dialog, so that a last page holding a single line keeps the
   * two-line size.
   */
  public static short dialogHeight;
  /**
   * Lines per page of centred notice and choice boxes (actions 2 and 8).
   */
  public static byte pageLines;
  /**
   * The two tabs of the in-game menu. Index 0 of each row is the tab label, 1 to 4 are entries,
   * and the trailing null ends the row for updateMenu's wraparound and paintMenu's loop.
   * onMenuSelect receives tab*10 + entry, so the first tab yields codes 1 to 4 and the second
   * yields 11 to 14.
   */
  private static final String[][] MENU_ITEMS = {
    {
      "\u4eba\u7269", "1. \u6728\u5170\u5c5e\u6027", "2. \u5973\u513f\u88c5\u5907", "3. \u6280\u80fd\u4f7f\u7528",
      "4. \u7ee3\u82b1\u8377\u5305", null
    },
    {
      "\u529f\u80fd", "1. \u4fdd    \u5b58", "2. \u9009    \u9879", "3. \u5e2e    \u52a9",
      "4. \u9000    \u51fa", null
    }
  };
  /**
   * Title-screen entries, shown one at a time; the arrow keys cycle them and updateSplash switches
   * on the index 0 to 5 in this order.
   */
  private static final String[] MAIN_MENU_LABELS = {
    "< \u5947\u5973\u6728\u5170 >",
    "< \u5f81\u7a0b\u56de\u5fc6 >",
    "< \u6e38\u620f\u8bbe\u7f6e >",
    "< \u5e2e        \u52a9 >",
    "< \u5173        \u4e8e >",
    "< \u9000\u51fa\u6c5f\u6e56 >"
  };
  /**
   * ITEM_NAMES, PRICES, ITEM_DESCRIPTIONS, ITEM_VALUES and ITEM_TYPES are parallel tables
   * indexed by the item id in bits 24-31. All hold 27 entries, and id 0 is the empty slot (type
   * -1, price 0). Types 0 to 3 are equipment slots, 4 restores hp, 5 restores energy, and 6
   * restores a percentage of both.
   */
  public static final String[] ITEM_NAMES = {
    "", "\u8102\u7c89\u5305", "\u8349\u836f\u7bb1", "\u4e07\u7075\u6c34", "\u7626\u8eab\u6c64", "\u9a6c\u5976\u9152", "\u795e\u9a7c\u8349",
    "\u7075\u829d\u8349", "\u7389\u7c2a", "\u85e4\u76d4", "\u94a2\u76d4", "\u9ec4\u91d1\u76d4", "\u7ea2\u5e03\u515c", "\u5e14\u5e1b", "\u4e1d\u7ef8\u888d",
    "\u9501\u5b50\u7532", "\u51e4\u7fbd\u91d1\u7532", "\u7fd8\u5934\u5c65", "\u7ee3\u82b1\u978b", "\u4e91\u7eb9\u9774", "\u795e\u884c\u9774", "\u51e4\u7fbd\u9774",
    "\u7389\u7af9\u67aa", "\u9752\u94dc\u957f\u77db", "\u503e\u57ce\u78a7\u5251", "\u503e\u56fd\u78a7\u5200", "\u51e4\u821e\u91d1\u67aa"
  };
  /**
   * Base prices indexed by item id. The shop charges the engine's per-row shopPrices instead, so
   * these only feed getItemPrice for selling.
   */
  public static final short[] PRICES = {
    0, 10, 20, 100, 10, 20, 100, 200, 60, 160, 500, 1800, 60, 160, 500, 1800, 4000,
    60, 160, 500, 1800, 4000, 60, 160, 500, 1800, 4000
  };
  public static final String[] ITEM_DESCRIPTIONS = {
    "", "\u5973\u5b69\u5b50\u7528\u7684\u8102\u7c89\u5305\uff0c\u6062\u590d5\u70b9\u751f\u547d",
    "\u5185\u88c5\u4e2d\u7ea7\u8349\u836f\uff0c\u6062\u590d20\u70b9\u751f\u547d", "\u975e\u5e38\u73cd\u8d35\u7684\u836f\u6c34\uff0c\u6062\u590d40\u70b9\u751f\u547d",
    "\u5973\u5b69\u5b50\u4fdd\u6301\u8eab\u6750\u7684\u79d8\u65b9\uff0c\u6062\u590d5\u70b9\u5185\u529b", "\u6ecb\u8865\u996e\u54c1\uff0c\u6062\u590d20\u70b9\u5185\u529b",
    "\u795e\u9a7c\u98df\u7269\uff0c\u6062\u590d40\u70b9\u5185\u529b", "\u53ef\u9047\u4e0d\u53ef\u6c42\u7684\u4ed9\u836f\uff0c\u6062\u590d6\u6210\u5185\u529b\u548c\u751f\u547d",
    "\u666e\u901a\u7684\u9970\u7269", "\u85e4\u6761\u7f16\u5236\u7684\u5934\u76d4", "\u7cbe\u94a2\u5236\u6210\u7684\u5934\u76d4", "\u9ec4\u91d1\u6253\u9020\u7684\u5934\u76d4",
    "\u5973\u5b69\u8d34\u8eab\u8863\u670d", "\u666e\u901a\u8d28\u5730\u8863\u670d", "\u5929\u8695\u4e1d\u7eba\u7ec7\u800c\u6210", "\u4e1d\u7ebf\u4e32\u8d77\u5c0f\u7247\u62a4\u7532\u5236\u6210",
    "\u63d2\u6709\u51e4\u7fbd\u7684\u73cd\u7a00\u91d1\u7532", "\u7fd8\u5934\u7684\u666e\u901a\u978b\u5b50", "\u7ee3\u4e0a\u82b1\u7eb9\u7684\u7cbe\u81f4\u5e03\u978b",
    "\u5e26\u6709\u4e0a\u53e4\u82b1\u7eb9\u7684\u6218\u9774", "\u9632\u62a4\u5f88\u5f3a\u4f46\u4ecd\u80fd\u5feb\u901f\u884c\u8d70\u7684\u7cbe\u81f4\u6218\u9774",
    "\u636e\u8bf4\u662f\u7528\u51e4\u7fbd\u505a\u7684", "\u7af9\u5b50\u524a\u523b\u800c\u6210", "\u9752\u94dc\u6253\u9020\u7684\u957f\u77db\uff0c\u4e0d\u8fc7\u6280\u672f\u597d\u50cf\u5df2\u7ecf\u6709\u70b9\u8fc7\u65f6\u4e86",
    "\u503e\u57ce\u503e\u56fd\u7684\u5973\u5b69\u5584\u7528\u4e4b\u5251", "\u503e\u57ce\u503e\u56fd\u7684\u5973\u5b69\u5584\u7528\u4e4b\u5200", "\u5973\u7528\u67aa\u4e2d\u6781\u54c1\uff0c\u65e0\u4eba\u80fd\u654c"
  };
  /**
   * Per-id strength. For types 0 to 3 it is the fixed amount applyEquipmentStats adds (to stat 6
   * for type 1, to stat 7 otherwise); for types 4 and 5 it is the points restored; for type 6 it
   * is the percentage of both maximums restored.
   */
  public static final byte[] ITEM_VALUES = {
    0, 5, 20, 40, 5, 20, 40, 60,
    1, 3, 6, 12, 1, 3, 6, 12, 20,
    1, 3, 6, 12, 20, 1, 5, 12, 23, 40
  };
  /**
   * A type of 0 to 3 is also the equipment slot: GameEngine.eq, equipSlots and applyItemBonus are
   * all indexed by it.
   */
  public static final byte[] ITEM_TYPES = {
    -1, 4, 4, 4, 5, 5, 5, 6,
    0, 0, 0, 0, 2, 2, 2, 2, 2,
    3, 3, 3, 3, 3, 1, 1, 1, 1, 1
  };
  /**
   * Text colour per quality nibble (bits 20-23) of equipment; index 0 also serves every
   * non-equipment item and the empty slot.
   */
  public static final int[] QUALITY_COLORS = {
    0xFFFFFF, 0x00FF00, 0x33CCFF, 0xCC99CC, 0xFF0066, 0xFFCC00
  };
  /**
   * One row per quality 0 to 5. Column 2 is the percentage that describeItem shows for a type 1
   * item of non-zero quality.
   */
  public static final byte[][] QUALITY_TABLE = {
    {0, 0, 0}, {1, 2, 3}, {2, 4, 6}, {4, 7, 9}, {7, 10, 12}, {10, 16, 15}
  };
  /**
   * Maps a settings row to the setting it edits. Here row and setting coincide, so paintSettings
   * and updateSettings switch on the values 0 to 3.
   */
  private static final byte[] SETTING_INDICES = { 0, 1, 2, 3 };
  /**
   * Indexed by skill id, as stored in skillIds, QUICK_SKILL_A and QUICK_SKILL_B.
   */
  public static final String[] SKILL_NAMES = {
    "\u957f\u67aa\u4e03\u4e8c", "\u7389\u6307\u51b0\u5f26", "\u51e4\u821e\u5929\u4e0b", "\u5929\u5973\u6563\u82b1", "\u5029\u5973\u5e7d\u9b42",
    "\u5973\u513f\u7c89\u5986", "\u9e1f\u8bed\u82b1\u9999", "\u9f99\u51e4\u540c\u7fd4", "\u5c65\u971c\u51b0\u81f3"
  };
  public static final String[] SKILL_DESCRIPTIONS = {
    "\u4ee5\u6c14\u5fa1\u5251\uff0c\u5377\u8d77\u5982\u7194\u7089\u822c\u7684\u70ed\u6d6a\u3002",
    "\u96c6\u4e2d\u5185\u529b\uff0c\u53d1\u51fa\u5288\u7a7a\u5251\u6c14\u3002",
    "\u5076\u5c14\u7528\u7528\u6697\u5668\u4e5f\u4e0d\u7b97\u8fdd\u89c4\u54e6\u3002",
    "\u594b\u8d77\u7cbe\u795e\uff0c\u6a2a\u626b\u5343\u94a7\u3002",
    "\u51e0\u4e4e\u5931\u4f20\u7684\u7edd\u9876\u8f7b\u529f\uff0c\u5927\u5e45\u63d0\u9ad8\u901f\u5ea6\u3002",
    "\u5c11\u6797\u7edd\u5b66\uff0c\u8fd0\u529f\u65f6\u5200\u67aa\u4e0d\u5165\u3002",
    "\u534a\u5165\u9b54\u9053\u7684\u5fc3\u6cd5\uff0c\u51ed\u5185\u529b\u63d0\u9ad8\u653b\u51fb\u529b\u3002",
    "\u4ee5\u5185\u529b\u7597\u4f24\u7684\u5fc3\u6cd5\u3002",
    "\u4ee5\u5185\u529b\u5c01\u5370\u654c\u4eba\u3002"
  };
  /**
   * Tile that fills frames, loaded by drawFrame on first use. While it is null, frames are plain
   * outlines and paintMenu uses its unframed layout.
   */
  public static Image gridImage = null;
  /**
   * Skill id bound to each quick key, written by updateSkills on confirm. It is -1 when no skill
   * is bound, which never matches an id 0 to 11. The skills screen shows the two keys as <7> and
   * <9>.
   */
  public static byte QUICK_SKILL_A;
  public static byte QUICK_SKILL_B;
  /**
   * Index k of the option picked in the most recent choice action (type 8), recorded when key code
   * 12 + k is pressed.
   */
  public static int LAST_CHOICE;
  /**
   * Saved preferences. The settings overlay edits instance copies and writes them here on confirm.
   * run() also forces prefMusic off while loading and restores it afterwards.
   */
  public static boolean prefMusic = true;
  public static boolean prefSound = true;
  public static boolean prefVibration = true;
  public static byte prefDifficulty;
  /**
   * Scripted actions, each an Object array whose element 0 is a Byte type code. Only the head
   * runs: processActions advances it once per update and paintActions draws it. enqueueAction
   * appends an Integer 0 as its working state.
   */
  public static Vector actionQueue = new Vector();
  /**
   * Session value written first in each download request. It is replaced by the int that opens the
   * server's reply, once that reply has parsed.
   */
  public static int sessionId;
  /**
   * Data address resolved by the first download and cached for the rest of the run; each request
   * appends the level number to it.
   */
  public static String serverAddress;
  /**
   * Optional User-Agent header sent on every connection; null sends none.
   */
  public static String userAgent;
  /**
   * When non-null, openConnection sends requests to this host and passes the real host in the
   * X-Online-Host header.
   */
  public static String proxyHost;
  public static Random random = new Random( System.currentTimeMillis() );
  /**
   * Sprite strip shared by the soft keys, scroll arrows and cursor; each is drawn by clipping a
   * window of it. It is loaded on first use.
   */
  public static Image buttonsImage;
  /**
   * Title background, kept across title-screen instances and released by releaseResources.
   */
  private static Image splashBackground;

  static
  {
    // The speaker dialog shows two lines per page.
    dialogLines = 2;
    // Box height for dialogLines lines, using drawTextBox's sum: the line heights, 2 pixels
    // between lines, and 4 pixels of padding at top and bottom. With a 12-pixel font: 24 + 2 + 8 =
    // 34.
    dialogHeight = ( short ) ( dialogLines * font.getHeight() + ( dialogLines - 1 ) * 2 + 4 + 4 );
    // Lines that fit at a pitch of font height plus 2 after 8 pixels of padding; the +2 is there
    // because the last line needs no gap after it. Example: a 208-pixel screen and a 12-pixel font
    // give 202 / 14 = 14.
    pageLines = ( byte ) ( ( GameEngine.screenHeight - 4 - 4 + 2 ) / ( font.getHeight() + 2 ) );
  }

  /**
   * Screen kind: 0 logo, 1 title, 3 loading, 4 in-game menu, 5 status, 6 equipment, 7 skills, 8
   * bag, 9 shop. The constructor, update, paint, isOpaque and releaseResources all switch on it.
   */
  public byte screenType;
  private Image logoImage;
  private Image backgroundImage;
  private Image selectionImage;
  private Image pressImage;
  /**
   * Cursor row, with a meaning that depends on screenType: title entry, menu entry counted from 1,
   * list row, stat, equipment slot, skill row, or the buy/sell choice in the shop.
   */
  private int selectedIndex;
  /**
   * Tab index on the in-game menu; on the bag screen, the row of the use/drop option list.
   */
  private int menuY;
  /**
   * First row shown in scrolled lists. moveSelection and removeSelectedItem keep selectedIndex
   * between scrollOffset and scrollOffset + visibleRows - 1.
   */
  private int scrollOffset;
  /**
   * Counts title-screen updates while key 21 is held down; above 50 it opens the clear-data
   * prompt.
   */
  private int holdCounter;
  private int visibleRows;
  private long startTime;
  /**
   * Set by onMenuSelect. From then on the menu paints nothing and closes on its next update.
   */
  private boolean entryChosen;
  public boolean confirmDelete;
  public boolean showHelp;
  public boolean confirmClear;
  /**
   * Notice flag. While it is set, screens draw a message box and accept only the key that
   * dismisses it.
   */
  private boolean hasError;
  /**
   * Set by the worker thread at each loading stage and on error; read and cleared by updateLoading
   * on the UI side.
   */
  private boolean stateChanged;
  public boolean confirmExit;
  public boolean noSaveData;
  public boolean settingsOpen = false;
  public byte difficulty;
  public int settingsCursor;
  /**
   * Working copies for the settings overlay (see openSettingsScreen). musicEnabled and
   * soundEnabled also serve other roles: openHelp stores help versus about in musicEnabled,
   * startReload sets musicEnabled to select run's reload mode, and run keeps the saved music
   * preference in soundEnabled.
   */
  public boolean musicEnabled;
  public boolean soundEnabled;
  public boolean vibrationEnabled;
  /**
   * Level data parsed by parsePackage and handed to GameEngine.install; syncWithServer clears all
   * four after every attempt.
   */
  private byte[] mapBytes;
  private String[] mapNames;
  private Object[] mapData;
  private byte[] mapInfo;
  /**
   * Unspent points on the status screen. They are spent and refunded while editing and written to
   * GameEngine.freePoints on confirm.
   */
  private short points;
  /**
   * Experience needed for the next level, from calcExp.
   */
  private short experience;
  /**
   * Working copy of GameEngine.att that the status and equipment screens edit; only a confirm
   * copies it back.
   */
  private short[] stats;
  /**
   * Number of rows the list shows: the shop stock length in buy mode, otherwise the packed bag
   * count.
   */
  private int itemCount;
  /**
   * Shop mode: true lists shopItems for buying, false lists the bag for selling.
   */
  private boolean buyMode;
  /**
   * On the shop screen, the buy/sell chooser is showing; on the bag screen, the use/drop options
   * are showing.
   */
  private boolean itemMenuOpen;
  /**
   * The bag screen is showing the result box built from statusText and detailText.
   */
  private boolean itemActionDone;
  /**
   * Loading stage shown by paintLoading: 0 downloading (the only stage that can be cancelled), 1
   * installing, 2 loading.
   */
  private int loadState;
  /**
   * Current worker thread. The thread compares this field with itself and quits quietly once they
   * no longer match; that is how cancellation works.
   */
  private Thread worker;
  private String errorMessage;
  private String statusText;
  private String detailText;
  /**
   * Shop stock as packed items, parallel to GameEngine.shopItemIds and shopPrices.
   */
  private int[] shopItems;
  /**
   * For each equipment slot 0 to 3, the index into equipmentItems of the item chosen for that
   * slot, or -1 for none.
   */
  private int[] equipSlots;
  /**
   * Equipment screen pool: entries 0 to 3 are the gear worn when the screen opened, and entries 4
   * to 19 are a copy of the 16 bag slots.
   */
  private int[] equipmentItems;
  private byte[] quickKeys;
  /**
   * Ids of the skills the hero has, in ascending order.
   */
  private int[] skillIds;
  private String message;
  private GameEngine engine;
  public String[] helpText;
  /**
   * Logo screen step: 0 shows the logo, 1 shows the loading line before the blocking loads.
   */
  private byte logoPhase = 0;

  /**
   * Sets the shared defaults, then prepares the state of the chosen screen type. A type with no
   * branch here, such as 3, keeps only the defaults.
   */
  public GameScreen( byte screenId )
  {
    showHelp = false;
    confirmDelete = false;
    noSaveData = false;
    confirmClear = false;
    holdCounter = 0;
    errorMessage = "";
    scrollOffset = 0;
    visibleRows = 7;
    detailText = "";
    statusText = "";
    buyMode = true;
    message = "";
    screenType = screenId;
    // The engine instance is captured once here; updateMenu, updateSplash and updateLogo use this
    // field.
    engine = GameEngine.engine;

    if ( screenId == 0 ) // logo
    {
      try
      {
        logoImage = Image.createImage( "/logo.png" );
      }
      catch ( Exception ignored )
      {
      }
      // updateLogo measures both of its phases from this moment.
      startTime = System.currentTimeMillis();
      return;
    }

    if ( screenId == 1 ) // title screen
    {
      // Every new title screen resets the game state held by GameEngine.
      GameEngine.resetGame();
      try
      {
        if ( splashBackground == null )
          splashBackground = Image.createImage( "/splash.png" );
        pressImage = Image.createImage( "/press5.png" );
      }
      catch ( Exception ignored )
      {
      }
      return;
    }

    if ( screenId == 4 ) // menu
    {
      // Row 0 of each MENU_ITEMS tab is its label, so the first selectable entry is 1.
      selectedIndex = 1;

      return;
    }

    if ( screenId == 5 ) // status
    {
      // Refreshes derived stats 4 to 9 in the engine's own array before copying it, so the copy
      // starts out consistent.
      applyEquipmentStats( GameEngine.att, GameEngine.eq );
      stats = new short[ GameEngine.att.length ];
      System.arraycopy( GameEngine.att, 0, stats, 0, GameEngine.att.length );
      points = GameEngine.freePoints;
      experience = calcExp( GameEngine.level );
      return;
    }

    if ( screenId == 6 ) // equipment
    {
      applyEquipmentStats( GameEngine.att, GameEngine.eq );
      stats = new short[ GameEngine.att.length ];
      System.arraycopy( GameEngine.att, 0, stats, 0, GameEngine.att.length );
      // Slots 0 to 3 hold the worn gear in slot order and 4 to 19 hold the bag. equipSlots
      // therefore starts as 0 to 3, with each slot pointing at its own worn item.
      equipmentItems = new int[ 20 ];
      equipmentItems[ 0 ] = GameEngine.eq[ 0 ];
      equipmentItems[ 1 ] = GameEngine.eq[ 1 ];
      equipmentItems[ 2 ] = GameEngine.eq[ 2 ];
      equipmentItems[ 3 ] = GameEngine.eq[ 3 ];
      System.arraycopy( GameEngine.inventory, 0, equipmentItems, 4, 16 );
      equipSlots = new int[]
      {
        0, 1, 2, 3
      };
      // Rederives the copy's stats from the first four pool entries, which are the worn gear.
      applyEquipmentStats( stats, equipmentItems );

      return;
    }

    if ( screenId == 7 ) // skills
    {
      int numSkills = 0;
      // Skill ids 0 to 11 are tested into a full-size buffer, which is then trimmed to the number
      // found.
      skillIds = new int[ 12 ];
      for ( int skill = 0; skill < 12; skill++ )
      {
        if ( GameEngine.hasSkill( ( byte ) skill ) )
        {
          skillIds[ numSkills++ ] = skill;
        }
      }
      int[] tmpSkills = new int[ numSkills ];
      System.arraycopy( skillIds, 0, tmpSkills, 0, numSkills );
      skillIds = tmpSkills;

      quickKeys = new byte[ skillIds.length ];

      // quickKeys mirrors skillIds: 0 is unbound, 1 is bound to QUICK_SKILL_A, and 2 to
      // QUICK_SKILL_B.
      for ( int entry = 0; entry < skillIds.length; entry++ )
      {
        if ( QUICK_SKILL_A == skillIds[ entry ] )
        {
          quickKeys[ entry ] = 1;
        }
        else if ( QUICK_SKILL_B == skillIds[ entry ] )
        {
          quickKeys[ entry ] = 2;
        }
      }
      // Rows that fit in the full-height frame: 8 pixels of padding and a pitch of font height
      // plus 2.
      visibleRows = ( GameEngine.screenHeight - 8 ) / ( font.getHeight() + 2 );
      return;
    }

    if ( screenId == 8 ) // inventory
    {
      applyEquipmentStats( GameEngine.att, GameEngine.eq );
      // The bag is packed first, so that entries 0 to itemCount - 1 are exactly the rows shown.
      itemCount = compactInventory();
      visibleRows = ( GameEngine.screenHeight - 8 ) / ( font.getHeight() + 2 );
      return;
    }

    if ( screenId == 9 ) // shop
    {
      visibleRows = ( GameEngine.screenHeight - 8 ) / ( font.getHeight() + 2 );
      shopItems = new int[ GameEngine.shopItemIds.length ];

      for ( int entry = 0; entry < GameEngine.shopItemIds.length; entry++ )
      {
        byte itemType;
        // Equipment gets random bonuses at the shop's quality. Anything else is stored as its id
        // alone, with count bits 0 until makeStack sets them on purchase.
        if ( ( itemType = ITEM_TYPES[ GameEngine.shopItemIds[ entry ] ] ) >= 0 && itemType <= 3 )
        {
          shopItems[ entry ] = generateItem( GameEngine.shopItemIds[ entry ], GameEngine.shopQualities[ entry ] );
        }
        else
        {
          shopItems[ entry ] = ( GameEngine.shopItemIds[ entry ] << 24 );
        }
      }
      // The shop opens on the buy/sell chooser.
      itemMenuOpen = true;
      return;
    }
  }

  /**
   * Even-index bytes are XORed into the high byte and odd-index bytes into the low byte; a
   * trailing odd byte goes to the high byte. A package that carries its own check value XORs to
   * zero, which parsePackage requires. Example: {0x12, 0x34, 0x12, 0x34} gives 0.
   */
  public static final short checksum( byte[] data )
  {
    byte high = 0;
    byte low = 0;

    for ( int i = 0; i < data.length; i += 2 )
    {
      if ( i < data.length - 1 )
      {
        high ^= data[ i ];
        low ^= data[ ( i + 1 ) ];
      }
      else
      {
        high ^= data[ i ];
      }
    }
    // The cast drops the high byte's sign-extended bits, and masking the low byte stops its sign
    // from filling the upper half.
    return ( short ) (high << 8 | low & 0xFF);
  }

  /**
   * Buys shop row selectedIndex. A consumable joins an existing stack of the same id, or else
   * takes the first free slot with count 1; equipment always takes a free slot. Money is deducted
   * only after the item is placed; each failure sets hasError with a message and returns early.
   */
  private void buyItem()
  {
    int item;
    byte itemId = ( byte ) ( ( item = this.shopItems[ this.selectedIndex ] ) >> 24 & 0xFF );
    byte itemKind = getItemType( item );
    // The price charged is the engine's per-row shop price, not PRICES.
    int price = GameEngine.shopPrices[ this.selectedIndex ];

    if ( GameEngine.money < price )
    {
      hasError = true;
      message = "\u91d1\u94b1\u4e0d\u8db3\u3002";

      return;
    }
    if ( ( itemKind < 0 ) || ( itemKind > 3 ) )
    {
      int slot;
      // All 16 slots are searched for a stack with the same id; a stack already at 99 blocks the
      // purchase.
      for ( slot = 0; slot < 16; slot++ )
      {
        int owned;

        if ( ( byte ) ( ( owned = GameEngine.inventory[ slot ] ) >> 24 & 0xFF ) != itemId )
        {
          continue;
        }
        int count;
        if ( ( count = getItemCount( owned ) ) >= 99 )
        {
          this.hasError = true;
          this.message = "\u7269\u54c1\u5df2\u8fbe\u5230\u6700\u5927\u6570\u91cf\u3002";

          return;
        }
        // makeStack keeps only the id byte and writes the new count, so a stack of 4 becomes 5.
        GameEngine.inventory[ slot ] = makeStack( owned, count + 1 );

        break;
      }

      // slot reaches 16 only when the loop found no stack of this id.
      if ( slot == 16 )
      {
        int freeSlot;

        // compactInventory returns the number of slots in use, which after packing is also the
        // first free slot; 16 means the bag is full.
        if ( ( freeSlot = compactInventory() ) == 16 )
        {
          this.hasError = true;
          this.message = "\u7269\u54c1\u5df2\u6ee1\u3002";
          return;
        }
        GameEngine.inventory[ freeSlot ] = makeStack( item, 1 );
      }
    }
    else
    {
      int freeSlot;

      if ( ( freeSlot = compactInventory() ) == 16 )
      {
        hasError = true;
        message = "\u7269\u54c1\u5df2\u6ee1\u3002";

        return;
      }

      // The rolled item the player saw goes into the bag, and the shop row is rerolled at the same
      // quality (bits 20-23), so each purchase of that row yields a new set of bonuses.
      int itemNew = generateItem( itemId, ( byte ) ( item >> 20 & 0xF ) );

      GameEngine.inventory[ freeSlot ] = item;
      this.shopItems[ this.selectedIndex ] = itemNew;
    }
    GameEngine.money -= price;
  }

  /**
   * Recomputes derived stats 4 to 9 from base stats 0 to 3, then adds what each of the four worn
   * items gives. Example: base stats 10, 5, 6 and 5 give stat 4 = 40 + 11 = 51, stat 5 = 15, stat
   * 6 = 15, stat 7 = 5 + 9 = 14, stat 8 = 6 + 2 = 8 and stat 9 = 6 before equipment.
   */
  public static final void applyEquipmentStats( short[] pAtt, int[] pEq )
  {
    pAtt[ 4 ] = ( short ) (pAtt[ 0 ] * 4 + ( pAtt[ 1 ] + pAtt[ 2 ] ));
    pAtt[ 5 ] = ( short ) (15 + ( pAtt[ 3 ] - 5 ) * 2);
    pAtt[ 6 ] = ( short ) (pAtt[ 1 ] * 3);
    pAtt[ 7 ] = ( short ) (pAtt[ 1 ] + pAtt[ 2 ] * 3 / 2);
    pAtt[ 8 ] = ( short ) (pAtt[ 2 ] + pAtt[ 1 ] / 2);
    pAtt[ 9 ] = pAtt[ 2 ];

    // Slot 1 adds its fixed value to stat 6 and its third bonus (bits 2-7) to stat 8; every other
    // slot adds to stats 7 and 9 instead. An empty slot holds id 0, whose value and bonus bits are
    // 0. The first two bonus fields belong in the base stats, where applyItemBonus adds them.
    for ( int slot = 0; slot < 4; slot++ )
    {
      int itemId = pEq[ slot ] >> 24 & 0xFF;
      if ( slot == 1 )
      {
        pAtt[ 6 ] = ( short ) (pAtt[ 6 ] + ITEM_VALUES[ itemId ]);
        pAtt[ 8 ] = ( short ) (pAtt[ 8 ] + (pEq[ slot ] >> 2 & 0x3F));
      }
      else
      {
        pAtt[ 7 ] = ( short ) (pAtt[ 7 ] + ITEM_VALUES[ itemId ]);
        pAtt[ 9 ] = ( short ) (pAtt[ 9 ] + (pEq[ slot ] >> 2 & 0x3F));
      }
    }
  }

  /**
   * Adds (remove false) or removes (remove true) the first two bonus fields of item on the base
   * stats. Slot 1 changes stats 1 and 2; any other slot changes stats 0 and 3. Derived stats stay
   * stale until applyEquipmentStats runs, and item 0 changes nothing.
   */
  public static final void applyItemBonus( int slot, int item, boolean remove, short[] pAtt )
  {
    if ( item != 0 )
    {
      if ( slot == 1 )
      {
        pAtt[ 1 ] = ( short ) (pAtt[ 1 ] + (item >> 14 & 0x3F) * (remove ? -1 : 1));
        pAtt[ 2 ] = ( short ) (pAtt[ 2 ] + (item >> 8 & 0x3F) * (remove ? -1 : 1));
      }
      else
      {
        pAtt[ 0 ] = ( short ) (pAtt[ 0 ] + (item >> 14 & 0x3F) * (remove ? -1 : 1));
        pAtt[ 3 ] = ( short ) (pAtt[ 3 ] + (item >> 8 & 0x3F) * (remove ? -1 : 1));
      }
    }
  }

  /**
   * Moves selectedIndex through count entries with wraparound and shifts scrollOffset just enough
   * to keep it inside the visibleRows window. Example: with 20 entries and 7 rows, up from 0 selects
   * 19 and scrolls to 13. Returns true when a key was used.
   */
  private boolean moveSelection( int count )
  {
    if ( GameEngine.engine.pressed( 0, true ) )
    {
      this.selectedIndex -= 1;
      if ( this.selectedIndex < 0 )
      {
        this.selectedIndex = ( count - 1 );
      }
      if ( this.selectedIndex < this.scrollOffset )
      {
        this.scrollOffset = this.selectedIndex;
      }
      else if ( this.selectedIndex >= this.scrollOffset + this.visibleRows )
      {
        this.scrollOffset = ( this.selectedIndex - this.visibleRows + 1 );
      }

      return true;
    }
    if ( GameEngine.engine.pressed( 1, true ) )
    {
      this.selectedIndex += 1;
      if ( this.selectedIndex >= count )
      {
        this.selectedIndex = 0;
      }
      if ( this.selectedIndex < this.scrollOffset )
      {
        this.scrollOffset = this.selectedIndex;
      }
      else if ( this.selectedIndex >= this.scrollOffset + this.visibleRows )
      {
        this.scrollOffset = ( this.selectedIndex - this.visibleRows + 1 );
      }
      return true;
    }
    return false;
  }

  /**
   * Wrapping selection over count entries without scrolling. horizontal also accepts codes 2 and
   * 3, and settings moves settingsCursor instead of selectedIndex.
   */
  public final boolean handleDirectionalInput( boolean horizontal, int count, boolean settings )
  {
    int index = settings ? this.settingsCursor : this.selectedIndex;
    if ( ( GameEngine.engine.pressed( 0, true ) ) || ( ( horizontal ) && ( GameEngine.engine.pressed( 2, true ) ) ) )
    {
      index--;
      if ( index < 0 )
      {
        index = count - 1;
      }
      if ( settings )
      {
        this.settingsCursor = index;
      }
      else
      {
        this.selectedIndex = index;
      }
      return true;
    }
    if ( ( GameEngine.engine.pressed( 1, true ) ) || ( ( horizontal ) && ( GameEngine.engine.pressed( 3, true ) ) ) )
    {
      index++;
      if ( index >= count )
      {
        index = 0;
      }
      if ( settings )
      {
        this.settingsCursor = index;
      }
      else
      {
        this.selectedIndex = index;
      }
      return true;
    }
    return false;
  }

  /**
   * Drops the images and working arrays this screen type holds so they can be collected once it is
   * left. Types 7 and 9 keep theirs.
   */
  public final void releaseResources()
  {
    switch ( screenType )
    {
      case 0:
        logoImage = null;
        return;
      case 1:
        splashBackground = null;
        pressImage = null;
        return;
      case 3:
        worker = null;
        return;
      case 4:
        backgroundImage = null;
        selectionImage = null;
        return;
      case 5:
        stats = null;
        return;
      case 6:
        stats = null;
        equipSlots = null;
        equipmentItems = null;
        return;
      case 7:
        return;
      case 8:
        detailText = null;
        break;
      default:
        break;
    }
  }

  /**
   * Runs on the worker thread. The level is appended to the data URL; installedLevel is posted
   * before levelInfo when the installed level's info is present. Returns false after storing a
   * message in errorMessage and setting hasError. Returns true on success, and also when the
   * worker was cancelled, which run() then detects itself.
   */
  private boolean syncWithServer( short level, short installedLevel, byte[] levelInfo )
  {
    try
    {
      // The address is resolved only on the first call, from the response header when present and
      // otherwise from the trimmed body. A 302 reply is accepted as well as 200.
      if ( serverAddress == null )
      {
        HttpConnection connection = openConnection( "http://wans.example:7000/wans/resolve2?an=APP_ID&mt=NK-40&pt=http" );
        try
        {
          connection.setRequestMethod( "GET" );
          int code;
          if ( ( code = connection.getResponseCode() ) == 200 || code == 302 )
          {
            serverAddress = connection.getHeaderField( "wansaddr" );
            if ( serverAddress == null )
            {
              DataInputStream in;
              byte[] data = readAll( ( in = connection.openDataInputStream() ) );
              in.close();
              serverAddress = new String( data, "UTF-8" ).trim();
            }
          }
        }
        finally
        {
          try
          {
            connection.close();
          }
          catch ( Throwable ignored )
          {
          }
        }
      }
      if ( serverAddress == null )
      {
        throw new Exception( "\u670d\u52a1\u5668\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002" );
      }
      if ( worker != Thread.currentThread() )
      {
        return true;
      }
      // The level number is appended directly to the resolved address, followed by a fixed version
      // parameter.
      HttpConnection connection = openConnection( serverAddress + level + "&version=202" );
      try
      {
        connection.setRequestMethod( "POST" );
        DataOutputStream out;
        ( out = connection.openDataOutputStream() ).writeInt( sessionId );
        // Body: int sessionId, then installedLevel as a short followed by the info bytes, or the
        // short -1 when there is no info.
        if ( levelInfo != null )
        {
          out.writeShort( installedLevel );
          out.write( levelInfo );
        }
        else
        {
          out.writeShort( -1 );
        }
        out.close();
        int responseCode;
        if ( ( responseCode = connection.getResponseCode() ) < 200 || responseCode >= 300 )
        {
          throw new Exception( "\u670d\u52a1\u5668\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002" );
        }
        DataInputStream stream;
        // The reply starts with the new session int; everything after it is the level package.
        int newSessionId = ( stream = connection.openDataInputStream() ).readInt();
        byte[] responseData = readAll( stream );
        stream.close();
        parsePackage( responseData );
        // The new session is kept only after the package has parsed, so a bad reply leaves the old
        // session in place.
        sessionId = newSessionId;
        GameEngine.writeState();
        // A cancelled worker stops before installing. Only the current worker moves the screen to
        // stage 1 and installs, and a failed install becomes an error message.
        if ( worker == Thread.currentThread() )
        {
          this.loadState = 1;
          this.stateChanged = true;
          if ( !GameEngine.install( this.mapBytes, this.mapNames, this.mapData, this.mapInfo ) )
          {
            throw new Exception( "\u6570\u636e\u5b89\u88c5\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u5b58\u50a8\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u5220\u9664\u90e8\u5206\u7a0b\u5e8f\u540e\u518d\u8bd5\u3002" );
          }
        }
      }
      finally
      {
        // Cleared whether or not install ran, so this screen never keeps the parsed level data.
        this.mapBytes = null;
        this.mapNames = null;
        this.mapData = null;
        this.mapInfo = null;
        try
        {
          connection.close();
        }
        catch ( Throwable ignored )
        {
        }
      }
      return true;
    }
    catch ( IOException ioe )
    {
      // An IOException gets the fixed busy message. Other exceptions carry their own text, such as
      // the server's message or the format error from parsePackage.
      this.errorMessage = "\u670d\u52a1\u5668\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002";
      this.hasError = true;
      this.stateChanged = true;
      return false;
    }
    catch ( Exception e )
    {
      this.errorMessage = e.getMessage();
      this.hasError = true;
      this.stateChanged = true;
      return false;
    }
  }

  /**
   * Draws the current screen by type; type 2 and unknown types draw nothing.
   */
  public final void paint( Graphics g )
  {
    switch ( screenType )
    {
      case 0:
        paintLogo( g );

        return;
      case 1:
        paintSplash( g );

        return;
      case 3:
        paintLoading( g );

        return;
      case 4:
        paintMenu( g );

        return;
      case 5:
        paintStatus( g );

        return;
      case 6:
        paintEquipment( g );

        return;
      case 7:
        paintSkills( g );

        return;
      case 8:
        paintItems( g );

        return;
      case 9:
        paintShop( g );

        return;
    }
  }

  /**
   * Draws a two-pixel border, grey outside and black inside, then tiles gridImage over the
   * interior, clipped to it. Example: a 100 by 40 frame at (x, y) fills x+2 to x+97 and y+2 to
   * y+37. The caller's clip is restored at the end.
   */
  public static final void drawFrame( Graphics g, int x, int y, int w, int h, boolean bold )
  {
    if ( gridImage == null )
    {
      try
      {
        gridImage = Image.createImage( "/grid.png" );
      }
      catch ( Exception ignored )
      {
      }
    }
    g.setColor( 6710886 );
    g.drawRect( x, y, w - 1, h - 1 );
    g.setColor( 0 );
    g.drawRect( x + 1, y + 1, w - 3, h - 3 );
    if ( gridImage == null )
    {
      return;
    }
    // The clip is saved because clipRect can only narrow it; setClip at the end undoes the
    // narrowing.
    int j1 = g.getClipX();
    int k1 = g.getClipY();
    int l1 = g.getClipWidth();
    int i2 = g.getClipHeight();
    g.clipRect( x + 2, y + 2, w - 4, h - 4 );
    for ( int j2 = x + 2; j2 < x + w - 2; j2 += gridImage.getWidth() )
    {
      for ( int k2 = y + 2; k2 < y + h - 2; k2 += gridImage.getHeight() )
      {
        g.drawImage( gridImage, j2, k2, Graphics.TOP | Graphics.LEFT );
      }
    }
    g.setClip( j1, k1, l1, i2 );
  }

  /**
   * Draws sprite markers in the bottom corners: the left one when left is non-null, the right one
   * when right is non-null; the label text itself is not drawn. Each marker is a 9 by 9 window of
   * buttonsImage. The left window shows columns 0-8 of the strip; the right one shows columns
   * 9-17, because the strip is drawn 18 pixels in from the right edge.
   */
  public static final void drawSoftKeys( Graphics g, String left, String right )
  {
    if ( buttonsImage == null )
    {
      try
      {
        buttonsImage = Image.createImage( "/buttons.png" );
      }
      catch ( Exception ignored )
      {
      }
      if ( buttonsImage == null )
      {
        return;
      }
    }
    int l = g.getClipX();
    int i1 = g.getClipY();
    int j1 = g.getClipWidth();
    int k1 = g.getClipHeight();
    if ( left != null )
    {
      g.setClip( 0, GameEngine.screenHeight - 9, 9, 9 );
      g.drawImage( buttonsImage, 0, GameEngine.screenHeight - 9, Graphics.TOP | Graphics.LEFT );
    }
    if ( right != null )
    {
      g.setClip( GameEngine.screenWidth - 9, GameEngine.screenHeight - 9, 9, 9 );
      g.drawImage( buttonsImage, GameEngine.screenWidth - 18, GameEngine.screenHeight - 9, Graphics.TOP | Graphics.LEFT );
    }
    g.setClip( l, i1, j1, k1 );
  }

  /**
   * Draws the shop. While the chooser is open it draws only the chooser; otherwise it draws the
   * money line, the item list on the left, and the selected item's description and price on the
   * right.
   */
  public final void paintShop( Graphics g )
  {
    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
    g.setFont( font );
    if ( this.itemMenuOpen )
    {
      drawOptionList( g, new String[]
      {
        "\u4e70\u5165", "\u5356\u51fa"
      }, 5, this.selectedIndex );
      drawSoftKeys( g, "\u786e\u8ba4", "\u8fd4\u56de" );

      return;
    }
    drawFrame( g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, false );
    if ( this.itemCount == 0 )
    {
      String s = "\u6ca1\u6709\u9053\u5177\u3002";
      drawShadowText( g, s, ( GameEngine.screenWidth - font.stringWidth( s ) ) / 2, ( GameEngine.screenHeight - font.getHeight() ) / 2, 16777011 );

      drawSoftKeys( g, null, "\u8fd4\u56de" );

      return;
    }
    // i is the line pitch; j is the divider x, sized to fit a sample name with a count; k is where
    // the description column starts; l is the y of the rule under the money line.
    int i = font.getHeight() + 2;
    int j = font.stringWidth( "\u7389\u9732\u4e3899" ) + 8;
    int k = j + 4;
    int l = i + 4;
    drawShadowText( g, "\u91d1" + GameEngine.money, 4, 4, 16777011 );
    g.setColor( 13408716 );
    g.drawLine( j, 4, j, GameEngine.screenHeight - 4 );
    g.drawLine( 4, l, j, l );

    // The selected entry comes from the shop stock in buy mode and from the bag in sell mode. The
    // price shown is the shop's row price when buying and getItemPrice when selling.
    int j1 = this.buyMode ? this.shopItems[ this.selectedIndex ] : GameEngine.inventory[ this.selectedIndex ];
    String text = getItemDescription( j1 );
    int color = getItemColor( j1 );
    int l1 = this.buyMode ? GameEngine.shopPrices[ this.selectedIndex ] : getItemPrice( j1 );

    String[] desc = wrapText( text + "\n" + "\u4ef7\u683c\uff1a" + l1, font, GameEngine.screenWidth - 2 - k );
    for ( int l2 = 0; l2 < desc.length; l2++ )
    {
      drawShadowText( g, desc[ l2 ], k, 4 + i * l2, color );
    }

    for ( int i2 = this.scrollOffset; ( i2 < this.itemCount ) && ( i2 < this.scrollOffset + this.visibleRows ); i2++ )
    {
      int itemRef = this.buyMode ? this.shopItems[ i2 ] : GameEngine.inventory[ i2 ];
      String name = getItemName( itemRef );
      int cnt;
      if ( ( cnt = getItemCount( itemRef ) ) > 1 )
      {
        // A stack of more than one shows its count after the name.
        name = name + cnt;
      }

      drawShadowText( g, name, 4, l + 4 + (i2 - this.scrollOffset) * i, getItemColor( itemRef ));
      if ( i2 == this.selectedIndex )
      {
        int cursorX = 6 + font.stringWidth( name );
        int cursorY = l + 4 + (i2 - this.scrollOffset) * i + (font.getHeight() - 10) / 2;
        // Cursor bob: frameTime / 100 modulo 10, minus 5, gives -5 to 4, and its absolute value 0
        // to 5 is added to x. Example: frameTime 1230 gives 12 % 10 - 5 = -3, an offset of 3.
        long anim = GameEngine.engine.frameTime / 100L % 10L - 5L;
        drawCursor( g, ( int ) ( cursorX + ( anim > 0L ? anim : -anim ) ), cursorY );
      }
    }
    // Scroll arrows appear only when there are rows above or below the visible window.
    boolean up = this.scrollOffset > 0;
    boolean down = this.scrollOffset + this.visibleRows < this.itemCount;
    if ( up || down )
    {
      drawScrollArrows( g, j - 10, GameEngine.screenHeight - 16, up, down );
    }

    if ( this.hasError )
    {
      showMessageBox( g, "\u63d0\u793a", this.message, false );
      drawSoftKeys( g, null, "\u8fd4\u56de" );
      return;
    }
    drawSoftKeys( g, this.buyMode ? "\u4e70\u5165" : "\u5356\u51fa", "\u8fd4\u56de" );
  }

  /**
   * Draws the status screen from the working stats: level, experience against calcExp's threshold,
   * money, age, the editable base stats 0 to 3 with the selected one highlighted, and the derived
   * stats 4 to 9 in a right-hand column.
   */
  public final void paintStatus( Graphics g )
  {
    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );

    drawFrame( g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, false );
    g.setFont( font );

    int topAreaHeight = (font.getHeight() + 2);
    int charWidth = font.stringWidth( "\u7ea7<99>" ) + 4;
    String hp = "\u547d " + GameEngine.hp + "/" + this.stats[ 4 ];
    String energy = "\u6c14 " + GameEngine.energy + "/" + this.stats[ 5 ];
    int stringWidth = font.stringWidth( hp );
    int i = font.stringWidth( energy );
    int j = stringWidth > i ? stringWidth : i;
    // The right column is centred in the space its widest line leaves over; ss is the x of its
    // divider.
    int columnStartX = (GameEngine.screenWidth - charWidth - j - 8) / 2;
    int ss = GameEngine.screenWidth - columnStartX - j - 5;
    int labelWidth = font.stringWidth( "\u547d" );

    drawShadowText( g, "\u6728\u5170 " + GameEngine.level + "\u7ea7", 4, 4, 16777011 );

    String text = "\u7ecf\u9a8c " + GameEngine.experience + "/" + this.experience;
    drawShadowText( g, text, GameEngine.screenWidth - 4 - font.stringWidth( text ), 4, 16777011 );
    text = "\u91d1\u94b1 " + GameEngine.money;
    drawShadowText( g, text, GameEngine.screenWidth - 4 - font.stringWidth( text ), font.getHeight() + 6, 16777011 );
    // Age is derived from level as 16 + level / 2, so level 5 shows 18.
    text = "\u5e74\u9f84 " + (16 + GameEngine.level / 2);
    drawShadowText( g, text, 4, font.getHeight() + 6, 16777011 );

    g.setColor( 13408716 );
    g.drawLine( 4, 4 + topAreaHeight * 2, GameEngine.screenWidth - 4, 4 + topAreaHeight * 2 );
    g.drawLine( ss, 4 + topAreaHeight * 2, ss, GameEngine.screenHeight - 4 );

    drawShadowText( g, "\u70b9\u6570 " + this.points, 4, 8 + topAreaHeight * 2, 16777011 );

    drawShadowText( g, "\u97e7", 4, 10 + topAreaHeight * 3, 16777011 );
    drawShadowText( g, "<" + this.stats[ 0 ] + ">", 8 + labelWidth, 10 + topAreaHeight * 3, this.selectedIndex == 0 ? 16724736 : 16777011 );
    drawShadowText( g, "\u67d4", 4, 10 + topAreaHeight * 4, 16777011 );
    drawShadowText( g, "<" + this.stats[ 1 ] + ">", 8 + labelWidth, 10 + topAreaHeight * 4, this.selectedIndex == 1 ? 16724736 : 16777011 );
    drawShadowText( g, "\u7075", 4, 10 + topAreaHeight * 5, 16777011 );
    drawShadowText( g, "<" + this.stats[ 2 ] + ">", 8 + labelWidth, 10 + topAreaHeight * 5, this.selectedIndex == 2 ? 16724736 : 16777011 );
    drawShadowText( g, "\u8c8c", 4, 10 + topAreaHeight * 6, 16777011 );
    drawShadowText( g, "<" + this.stats[ 3 ] + ">", 8 + labelWidth, 10 + topAreaHeight * 6, this.selectedIndex == 3 ? 16724736 : 16777011 );
    drawShadowText( g, "\u547d " + GameEngine.hp + "/" + this.stats[ 4 ], ss + columnStartX + 1, 8 + topAreaHeight * 2, 16777011 );
    drawShadowText( g, "\u6c14 " + GameEngine.energy + "/" + this.stats[ 5 ], ss + columnStartX + 1, 8 + topAreaHeight * 3, 16777011 );
    drawShadowText( g, "\u653b " + this.stats[ 6 ], ss + columnStartX + 1, 8 + topAreaHeight * 4, 16777011 );
    drawShadowText( g, "\u9632 " + this.stats[ 7 ], ss + columnStartX + 1, 8 + topAreaHeight * 5, 16777011 );
    drawShadowText( g, "\u51c6 " + this.stats[ 8 ], ss + columnStartX + 1, 8 + topAreaHeight * 6, 16777011 );
    drawShadowText( g, "\u95ea " + this.stats[ 9 ], ss + columnStartX + 1, 8 + topAreaHeight * 7, 16777011 );

    drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
  }

  /**
   * Draws the four slots in a cross: slots 0 and 3 centred, slot 1 at the left edge and slot 2
   * right-aligned. Each shows a slot label and the chosen item's name in its quality colour. Below
   * a divider come the selected slot's item bonuses and the working base and derived stats.
   */
  public final void paintEquipment( Graphics g )
  {
    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
    drawFrame( g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, false );
    g.setFont( font );

    int topAreaHeight;
    topAreaHeight = font.getHeight() + 2;
    // ss is the y of the divider, leaving room for four text lines beneath it; l spaces the four
    // slot rows evenly above it.
    int ss = GameEngine.screenHeight - 8 - 4 * topAreaHeight;
    int i = ss + 4;
    int j = GameEngine.screenWidth - font.stringWidth( "\u653b 155    \u653b 155" ) - 4;
    int k = j + ( GameEngine.screenWidth - 4 - j ) / 2;
    int l = ( ss - 8 - 4 * font.getHeight() ) / 3;
    for ( int i1 = 0; i1 < 4; i1++ )
    {
      String s1 = getEquipName( i1 );
      int color = getEquipColor( i1 );
      // One label character per slot, taken in slot order.
      char c = "\u5934\u624b\u8eab\u811a".charAt( i1 );
      int stringWidth = 4;
      if ( ( i1 == 0 ) || ( i1 == 3 ) )
      {
        stringWidth = GameEngine.screenWidth / 2 - font.stringWidth( c + " < " + s1 + " >" ) / 2;
      }
      else if ( i1 == 2 )
      {
        stringWidth = GameEngine.screenWidth - font.stringWidth( c + " < " + s1 + " >" ) - 4;
      }

      int j2 = 4 + i1 * (l + font.getHeight());

      drawShadowText( g, c + " < ", stringWidth, j2, i1 == this.selectedIndex ? 16724736 : 16777011 );
      stringWidth += font.stringWidth( c + " < " );

      drawShadowText( g, s1, stringWidth, j2, color );
      drawShadowText( g, " >", stringWidth + font.stringWidth( s1 ), j2, i1 == this.selectedIndex ? 16724736 : 16777011 );
    }

    g.setColor( 13408716 );
    g.drawLine( 4, ss, GameEngine.screenWidth - 4, ss );
    g.drawLine( j, ss, j, GameEngine.screenHeight - 4 );
    g.drawLine( k, ss, k, GameEngine.screenHeight - 4 );

    // An empty slot shows no description.
    int j1 = getEquipItem( this.selectedIndex );
    int k1 = getEquipColor( this.selectedIndex );
    if ( j1 != 0 )
    {
      String s3 = describeItem( j1, false, false );
      String[] desc = wrapText( s3, font, j - 8 );
      for ( int k2 = 0; k2 < desc.length; k2++ )
      {
        drawShadowText( g, desc[ k2 ], 4, i + topAreaHeight * k2, k1 );
      }
    }

    drawShadowText( g, "\u97e7 " + this.stats[ 0 ], j + 4, i, 16777011 );
    drawShadowText( g, "\u67d4 " + this.stats[ 1 ], j + 4, i + topAreaHeight, 16777011 );
    drawShadowText( g, "\u7075 " + this.stats[ 2 ], j + 4, i + topAreaHeight * 2, 16777011 );
    drawShadowText( g, "\u8c8c " + this.stats[ 3 ], j + 4, i + topAreaHeight * 3, 16777011 );

    drawShadowText( g, "\u653b " + this.stats[ 6 ], k + 4, i, 16777011 );
    drawShadowText( g, "\u9632 " + this.stats[ 7 ], k + 4, i + topAreaHeight, 16777011 );
    drawShadowText( g, "\u51c6 " + this.stats[ 8 ], k + 4, i + topAreaHeight * 2, 16777011 );
    drawShadowText( g, "\u95ea " + this.stats[ 9 ], k + 4, i + topAreaHeight * 3, 16777011 );

    if ( this.hasError )
    {
      showMessageBox( g, "\u7269\u54c1\u5df2\u6ee1", "\u7269\u54c1\u5df2\u6ee1\uff0c\u65e0\u6cd5\u5378\u4e0b\u88c5\u5907\u3002", false );
      drawSoftKeys( g, "\u786e\u8ba4", null );

      return;
    }

    drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
  }

  /**
   * Draws the bag list and the selected item's description. The use/drop options and the result
   * box are drawn over them when they are open.
   */
  public final void paintItems( Graphics g )
  {
    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );

    drawFrame( g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, false );
    g.setFont( font );

    int i;
    if ( this.itemCount != 0 )
    {
      i = font.getHeight() + 2;
      int j = font.stringWidth( "\u7389\u9732\u4e3899" ) + 8;
      int k = j + 4;
      g.setColor( 13408716 );
      g.drawLine( j, 4, j, GameEngine.screenHeight - 4 );

      int selectedItem = GameEngine.inventory[ this.selectedIndex ];
      String text = getItemDescription( selectedItem );
      int color = getItemColor( selectedItem );

      String[] desc = wrapText( text, font, GameEngine.screenWidth - 2 - k );
      for ( int k2 = 0; k2 < desc.length; k2++ )
      {
        drawShadowText( g, desc[ k2 ], k, 4 + i * k2, color );
      }

      for ( int j2 = this.scrollOffset; ( j2 < this.itemCount ) && ( j2 < this.scrollOffset + this.visibleRows ); j2++ )
      {
        int i1 = GameEngine.inventory[ j2 ];
        String s = getItemName( i1 );
        int l1;
        if ( ( l1 = getItemCount( i1 ) ) > 1 )
        {
          s = s + l1;
        }
        drawShadowText( g, s, 4, 4 + (j2 - this.scrollOffset) * i, getItemColor( i1 ));
        // The cursor is hidden while the option list is open.
        if ( ( j2 != this.selectedIndex ) || (this.itemMenuOpen) )
        {
          continue;
        }
        int cursorX = 4 + font.stringWidth( s ) - 5;
        int cursorY = 4 + (j2 - this.scrollOffset) * i + (font.getHeight() - 10) / 2;
        long anim = GameEngine.engine.frameTime / 100L % 10L - 5L;

        drawCursor( g, ( int ) ( cursorX + ( anim > 0L ? anim : -anim ) ), cursorY );
      }
      boolean flag = this.scrollOffset > 0;
      boolean flag1 = this.scrollOffset + this.visibleRows < this.itemCount;
      if ( flag || flag1 )
      {
        drawScrollArrows( g, j - 10, GameEngine.screenHeight - 16, flag, flag1 );
      }

      if ( this.itemMenuOpen )
      {
        // The first option reads as equip for types 0 to 3 and as use otherwise; menuY chooses
        // between it and drop.
        byte byte0 = getItemType( selectedItem );
        drawOptionList( g, new String[]
        {
          ( ( byte0 >= 0 ) && ( byte0 <= 3 ) ) ? "\u88c5\u5907" : "\u4f7f\u7528", "\u4e22\u5f03"
        }, 5, this.menuY );

        if ( !this.itemActionDone )
        {
          drawSoftKeys( g, "\u786e\u8ba4", "\u8fd4\u56de" );
        }
      }
      else if ( !this.itemActionDone )
      {
        drawSoftKeys( g, "\u64cd\u4f5c", "\u8fd4\u56de" );
      }

    }
    else
    {
      drawShadowText( g, "\u6ca1\u6709\u9053\u5177\u3002", ( GameEngine.screenWidth - font.stringWidth( "\u6ca1\u6709\u9053\u5177\u3002" ) ) / 2, ( GameEngine.screenHeight - font.getHeight() ) / 2, 16777011 );
      if ( !this.itemActionDone )
      {
        drawSoftKeys( g, null, "\u8fd4\u56de" );
      }
    }
    // The result box is drawn last so that it covers everything else, and it offers only confirm.
    if ( this.itemActionDone )
    {
      showMessageBox( g, this.statusText, this.detailText, false );
      drawSoftKeys( g, "\u786e\u8ba4", null );
    }
  }

  /**
   * Draws the learned skills on the left, the selected skill's description on the right, and its
   * quick-key binding at the bottom right. hasError adds the duplicate-binding notice.
   */
  public final void paintSkills( Graphics g )
  {
    int i;
    int j;
    int k;
    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );

    drawFrame( g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight, false );
    g.setFont( font );
    if ( this.skillIds.length == 0 )
    {
      drawShadowText( g, "\u6ca1\u6709\u6280\u80fd\u3002", ( GameEngine.screenWidth - font.stringWidth( "\u6ca1\u6709\u6280\u80fd\u3002" ) ) / 2, ( GameEngine.screenHeight - font.getHeight() ) / 2, 16777011 );

      drawSoftKeys( g, null, "\u8fd4\u56de" );

      return;
    }
    int topAreaHeight = font.getHeight() + 2;
    i = font.stringWidth( "\u843d\u65e5\u6d6e\u4e91" ) + 8;
    j = i + 4;
    // k is the y of the rule above the hot-key line, one line up from the bottom.
    k = GameEngine.screenHeight - 2 - topAreaHeight - 4;
    int ss = k + 4;
    for ( int i2 = this.scrollOffset; ( i2 < this.skillIds.length ) && ( i2 < this.scrollOffset + this.visibleRows ); i2++ )
    {
      drawShadowText( g, SKILL_NAMES[this.skillIds[i2]], 4, 4 + (i2 - this.scrollOffset) * topAreaHeight, i2 == this.selectedIndex ? 16724736 : 16777011 );

    }

    g.setColor( 13408716 );
    g.drawLine( i, 4, i, GameEngine.screenHeight - 4 );
    g.drawLine( i, k, GameEngine.screenWidth - 4, k );

    String desc = SKILL_DESCRIPTIONS[this.skillIds[this.selectedIndex]];
    String[] parts = wrapText( desc, font, GameEngine.screenWidth - 4 - j );
    for ( int k2 = 0; k2 < parts.length; k2++ )
    {
      drawShadowText( g, parts[ k2 ], j, 4 + topAreaHeight * k2, 16777011 );

    }

    String s = "";
    // Values 1 and 2 stand for QUICK_SKILL_A and QUICK_SKILL_B, shown with <7> and <9>; any other
    // value shows the unbound label.
    int j2 = this.quickKeys[this.selectedIndex];
    if ( j2 == 1 )
    {
      s = "\u70ed\u952e  <7>";
    }
    else if ( j2 == 2 )
    {
      s = "\u70ed\u952e  <9>";
    }
    else
    {
      s = "\u70ed\u952e  <\u65e0>";
    }
    drawShadowText( g, s, j, ss, 16724736 );

    boolean flag = this.scrollOffset > 0;
    boolean flag1 = this.scrollOffset + this.visibleRows < this.skillIds.length;
    if ( flag || flag1 )
    {
      drawScrollArrows( g, i - 10, GameEngine.screenHeight - 16, flag, flag1 );
    }

    if ( this.hasError )
    {
      showMessageBox( g, "\u63d0\u793a", "\u6709\u91cd\u590d\u70ed\u952e\uff0c\u8bf7\u68c0\u67e5\u3002", false );
      drawSoftKeys( g, "\u786e\u8ba4", null );

      return;
    }
    drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
  }

  /**
   * Draws the in-game menu. An open overlay takes over the whole paint; otherwise it draws the tab
   * bar along the top and the selected tab's entries in a column beneath that tab. Nothing is
   * drawn once an entry has been chosen.
   */
  public final void paintMenu( Graphics g )
  {
    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
    if ( this.settingsOpen )
    {
      paintSettings( g );
      return;
    }
    if ( this.showHelp )
    {
      paintHelp( g );
      return;
    }
    if ( this.confirmExit )
    {
      showMessageBox( g, "\u9000\u51fa\u6e38\u620f", "\u6b64\u64cd\u4f5c\u5c06\u9000\u51fa\u6e38\u620f\u64cd\u4f5c\u754c\u9762\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", false );
      drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
      return;
    }
    if ( entryChosen )
    {
      return;
    }
    int x = 0;
    int y = 0;
    int l = 0;
    if ( backgroundImage != null )
    {
      g.drawImage( backgroundImage, x, y, Graphics.TOP | Graphics.LEFT );
      DirectGraphics dg=DirectUtils.getDirectGraphics(g);
      // The top bar is the background image followed by a horizontally mirrored copy of it, which
      // doubles its width.
      dg.drawImage(backgroundImage, x+backgroundImage.getWidth(), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL );

    }
    else if ( gridImage != null )
    {
      drawFrame( g, x, y, GameEngine.screenWidth, font.getHeight() + 8, false );
      y+=2;
    }
    g.setFont( font );
    for ( int i1 = 0; i1 < MENU_ITEMS.length; i1++ )
    {
      drawShadowText( g, MENU_ITEMS[ i1 ][ 0 ], x + 2, y + 2, i1 == this.menuY ? 16746496 : 16777215 );
      // l records the selected tab's x, so its entries drop down beneath that tab.
      if ( i1 == this.menuY )
      {
        l = x;
      }
      x += font.stringWidth( MENU_ITEMS[ i1 ][ 0 ] + 5 );
    }
    int j1;
    if ( backgroundImage != null )
    {
      j1 = y + backgroundImage.getHeight();
    }
    else
    {
      j1 = y + font.getHeight() + 8;
    }
    String[] l2 = MENU_ITEMS[ this.menuY ];
    int i2 = font.stringWidth( l2[ 1 ] );
    // Entries run from index 1 up to the null that ends each MENU_ITEMS row.
    for ( int j2 = 1; (j2) < l2.length && l2[ j2 ] != null; j2++ )
    {
      if ( selectionImage != null )
      {
        g.drawImage( selectionImage, l, j1, Graphics.TOP | Graphics.LEFT );
        drawShadowText( g, l2[j2], l + 12, j1 + 2, j2 == this.selectedIndex ? 16746496 : 16777215 );
      }
      else
      {
        if ( gridImage != null )
        {
          drawFrame( g, l, j1, i2 + 16, font.getHeight() + 6, false );
          drawShadowText( g, l2[j2], l + 8, j1 + 3, j2 == this.selectedIndex ? 16746496 : 16777215 );
        }
        else
        {
          drawShadowText( g, l2[j2], l + 12, j1 + 2, j2 == this.selectedIndex ? 16746496 : 16777215 );
        }
      }
      if ( selectionImage != null )
      {
        j1 += selectionImage.getHeight();
      }
      else
      {
        j1 += font.getHeight() + 8;
      }
    }
    drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
  }

  /**
   * Draws the cursor sprite: a 12 by 10 window at (x, y) showing columns 36 to 47 of buttonsImage,
   * since the strip is drawn 36 pixels to the left.
   */
  public static final void drawCursor( Graphics g, int x, int y )
  {
    if ( buttonsImage == null )
    {
      try
      {
        buttonsImage = Image.createImage( "/buttons.png" );
      }
      catch ( Exception ignored )
      {
      }
      if ( buttonsImage == null )
      {
        return;
      }
    }
    int i1 = g.getClipX();
    int j1 = g.getClipY();
    int k1 = g.getClipWidth();
    int l1 = g.getClipHeight();
    g.setClip( x, y, 12, 10 );
    g.drawImage( buttonsImage, x - 36, y, Graphics.TOP | Graphics.LEFT );

    g.setClip( i1, j1, k1, l1 );
  }

  /**
   * Draws the help or about text, chosen by the flag openHelp stored in musicEnabled. It shows one
   * page of visibleRows lines starting at scrollOffset, with page arrows.
   */
  public final void paintHelp( Graphics g )
  {
    int x = 0;
    int y = 0;
    int j = GameEngine.screenWidth - x - x;
    int k = GameEngine.screenHeight - y - y;
    drawFrame( g, x, y, j, k, true );
    y += 4;
    g.setFont( font );
    drawShadowText( g, this.musicEnabled ? "\u5e2e\u52a9" : "\u5173\u4e8e", GameEngine.screenWidth / 2 - font.stringWidth( "\u5e2e\u52a9" ) / 2, y, 16777011 );

    y += font.getHeight() + 2;

    g.setColor( 13408716 );
    g.drawLine( 4, y, GameEngine.screenWidth - 4 - x, y );
    y += 4;
    int j1 = 4;
    int k1 = y;
    for ( int l1 = this.scrollOffset; (l1 < this.scrollOffset + this.visibleRows) && ( l1 < this.helpText.length ); l1++ )
    {
      drawShadowText( g, this.helpText[l1], j1, k1, 16777011 );
      k1 += font.getHeight() + 2;
    }

    drawScrollArrows( g, GameEngine.screenWidth / 2 - 5, GameEngine.screenHeight - 16, this.scrollOffset > 0, this.scrollOffset + this.visibleRows < this.helpText.length );

    drawSoftKeys( g, null, "\u8fd4\u56de" );
  }

  /**
   * Shows a single message box on black. On error it shows the message with a confirm key;
   * otherwise it shows the message for loadState, and only stage 0 offers a cancel key.
   */
  public final void paintLoading( Graphics g )
  {
    int i = GameEngine.screenWidth;
    int j = GameEngine.screenHeight;

    g.setClip( 0, 0, i, j );
    g.setColor( 0 );
    g.fillRect( 0, 0, i, j );

    if ( this.hasError )
    {
      showMessageBox( g, "\u63d0\u793a", this.errorMessage, false );
      drawSoftKeys( g, "\u786e\u8ba4", null );

      return;
    }
    if ( this.loadState == 0 )
    {
      showMessageBox( g, "\u8bf7\u7a0d\u5019", "\u6b63\u5728\u4e0b\u8f7d\u6570\u636e...", false );
      drawSoftKeys( g, null, "\u53d6\u6d88" );

      return;
    }
    if ( this.loadState == 1 )
    {
      showMessageBox( g, "\u8bf7\u7a0d\u5019", "\u6b63\u5728\u4fdd\u5b58\u6570\u636e...", false );

      return;
    }
    showMessageBox( g, "\u8bf7\u7a0d\u5019", "\u6b63\u5728\u8f7d\u5165...", false );
  }

  public final void paintLogo( Graphics g )
  {
    // Phase 0 shows the logo on white; phase 1 shows a loading line on black while updateLogo runs
    // the blocking loads.
    if ( this.logoPhase == 0 )
    {
      g.setColor( 16777215 );
      g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
      if ( logoImage != null )
      {
        g.drawImage( logoImage, ( GameEngine.screenWidth - logoImage.getWidth() ) / 2, ( GameEngine.screenHeight - logoImage.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );

        return;
      }
    }
    else
    {
      g.setColor( 0 );
      g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
      g.setColor( 16711680 );
      g.setFont( font );
      g.drawString( "正在载入，请稍候...", GameEngine.screenWidth / 2, ( GameEngine.screenHeight - font.getHeight() ) / 2, Graphics.TOP | Graphics.HCENTER );
    }
  }

  /**
   * Draws the title: the splash image centred 20 pixels above the middle, the press image under
   * its right end, and the selected title entry near the bottom. Any open overlay or prompt is
   * drawn over this and decides the soft keys.
   */
  public final void paintSplash( Graphics g )
  {
    int y;
    int j = 0;
    g.setColor( 0 );
    g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
    if ( splashBackground != null )
    {
      y = ( GameEngine.screenHeight - splashBackground.getHeight() ) / 2 - 20;
      g.drawImage( splashBackground, ( GameEngine.screenWidth - splashBackground.getWidth() ) / 2, y, Graphics.TOP | Graphics.LEFT );
      if ( pressImage != null )
      {
        g.drawImage( pressImage, GameEngine.screenWidth - pressImage.getWidth() - 2, y + splashBackground.getHeight() + 1, Graphics.TOP | Graphics.LEFT );
      }
    }
    String first = MAIN_MENU_LABELS[ this.selectedIndex ];
    j = font.stringWidth( first );
    g.setFont( font );
    g.setColor( 16724736 );
    g.drawString( first, ( GameEngine.screenWidth - j ) / 2, GameEngine.screenHeight - 20, Graphics.TOP | Graphics.LEFT );
    if ( this.settingsOpen )
    {
      paintSettings( g );
      return;
    }
    if ( this.showHelp )
    {
      paintHelp( g );
      return;
    }
    if ( this.confirmDelete )
    {
      showMessageBox( g, "\u5947\u5973\u6728\u5170", "\u6b64\u64cd\u4f5c\u5c06\u5220\u9664\u6240\u6709\u5b58\u76d8\u6570\u636e\uff0c\u786e\u8ba4\uff1f", false );
      drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
      return;
    }
    if ( this.noSaveData )
    {
      showMessageBox( g, "\u5f81\u7a0b\u56de\u5fc6", "\u6ca1\u6709\u5b58\u76d8\u6570\u636e\uff01", false );
      drawSoftKeys( g, "\u786e\u8ba4", null );
      return;
    }
    if ( this.confirmClear )
    {
      showMessageBox( g, "\u6e05\u9664", "\u6b64\u64cd\u4f5c\u5c06\u5220\u9664\u4e0b\u8f7d\u6570\u636e\uff0c\u786e\u8ba4\uff1f", false );
      drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
      return;
    }
    drawSoftKeys( g, "\u786e\u8ba4", null );
  }

  /**
   * A centred box with a title, vertically centred unless bottomAligned, showing up to 100 lines
   * from the first.
   */
  public static final int showMessageBox( Graphics g, String title, String text, boolean bottomAligned )
  {
    return drawTextBox( g, title, text, bottomAligned, true, 0, 0, 0, 0, 100 );
  }

  // Returns the box's y position; if more lines remain, the next first line is packed into the upper 16 bits.
  public static final int drawTextBox( Graphics g, String title, String text, boolean bottomAligned, boolean centered, int contentPaddingLeft, int contentPaddingRight, int minHeight, int firstLine, int maxVisibleLines )
  {
    int stringWidth = 0;
    String splitLines[] = wrapText( text, font, GameEngine.screenWidth - 4 - 4 - contentPaddingLeft - contentPaddingRight );
    int maxVisibleLinesDynamic = (firstLine + maxVisibleLines) < (splitLines.length) ? maxVisibleLines : (splitLines.length - firstLine);
    if ( centered )
    {
      // box width follows the widest visible line and the title
      for ( int i12 = firstLine; i12 < (firstLine + maxVisibleLinesDynamic); i12++ )
      {
        int w = font.stringWidth( splitLines[i12] );
        if ( w > stringWidth )
        {
          stringWidth = w;
        }
      }
      if ( title != null )
      {
        int titleLen = font.stringWidth( title );
        if ( titleLen > stringWidth )
        {
          stringWidth = titleLen;
        }
      }
      stringWidth += contentPaddingLeft + contentPaddingRight + 4 + 4;
    }
    else
    {
      stringWidth = GameEngine.screenWidth;
    }
    // Height is the line heights, plus 2 pixels between lines, plus 4 pixels of padding above and
    // below. A title adds its own line, a 2-pixel gap and 4 pixels under its rule. minHeight then
    // raises the result, as the dialog does with dialogHeight.
    int heightPx = maxVisibleLinesDynamic * font.getHeight() + (maxVisibleLinesDynamic - 1) * 2 + 4 + 4;
    if ( title != null )
    {
      heightPx += font.getHeight() + 4 + 2;
    }
    if ( heightPx < minHeight )
    {
      heightPx = minHeight;
    }
    // An uncentred box spans the full width from x 0. A box sits flush with the bottom when
    // bottomAligned, and otherwise halfway between top and bottom.
    int boxX = centered ? (GameEngine.screenWidth - stringWidth) / 2 : 0;
    int boxY = GameEngine.screenHeight - heightPx;
    if ( !bottomAligned )
    {
      boxY /= 2;
    }
    // A null Graphics skips all drawing, so a call can be used just to measure and obtain the
    // returned position.
    if ( g != null )
    {
      drawFrame( g, boxX, boxY, stringWidth, heightPx, true );
    }
    int drawX = boxX + 4 + contentPaddingLeft;
    int drawY = boxY + 4;
    if ( g != null )
    {
      g.setFont( font );
    }
    if ( title != null )
    {
      if ( g != null )
      {
        // The title is centred on the screen, shifted by half the difference between the paddings,
        // so it stays over text that sits beside a portrait.
        drawShadowText( g, title, ( GameEngine.screenWidth + contentPaddingLeft - contentPaddingRight - font.stringWidth( title ) ) / 2, drawY, 16777011 );
      }
      drawY += font.getHeight() + 2;
      if ( g != null )
      {
        g.setColor( 13408716 );
        g.drawLine( drawX, drawY, boxX + stringWidth - contentPaddingRight - 4, drawY );
      }
      drawY += 4;
    }
    for ( int i15 = firstLine; i15 < (firstLine + maxVisibleLinesDynamic); i15++ )
    {
      if ( g != null )
      {
        drawShadowText( g, splitLines[i15], drawX, drawY, 16777011 );
      }
      drawY += font.getHeight() + 2;
    }

    if ( (firstLine + maxVisibleLinesDynamic) < (splitLines.length) )
    {
      return ( ( firstLine + maxVisibleLinesDynamic ) << 16 ) | boxY;
    }
    return boxY;
  }

  /**
   * Draws a centred frame of options with 10 pixels of padding, highlighting the selected option
   * and putting the bobbing cursor after it. The width is measured on options[0] only; both option
   * lists in this class use labels with the same number of characters.
   */
  public static final void drawOptionList( Graphics g, String options[], int spacing, int selectedIndex )
  {
    int totalTextHeight = options.length * font.getHeight() + (options.length - 1) * spacing;
    int maxTextWidth = font.stringWidth( options[0] );

    int boxX = (GameEngine.screenWidth - maxTextWidth - 20) / 2;
    int boxY = (GameEngine.screenHeight - totalTextHeight - 20) / 2;
    int boxWidth = maxTextWidth + 20;
    int boxHeight = totalTextHeight + 20;

    drawFrame( g, boxX, boxY, boxWidth, boxHeight, false );

    for ( int i = 0; i < options.length; i++ )
    {
      int yPos = (boxY + 10) + (i * (font.getHeight() + spacing));
      drawShadowText( g, options[i], boxX + 10, yPos, (selectedIndex == i) ? 16724736 : 16777011 );

      if ( i == selectedIndex )
      {
        int cursorX = boxX + 10 + font.stringWidth( options[i] ) + 2;
        int cursorY = yPos + (font.getHeight() - 10) / 2;

        long cursorAnim = GameEngine.engine.frameTime / 100L % 10L - 5L;
        if ( cursorAnim < 0L )
        {
          cursorAnim = -cursorAnim;
        }
        drawCursor( g, cursorX + (int) cursorAnim, cursorY );
      }
    }
  }

  /**
   * Draws up and down markers stacked at (x, y+2) and (x, y+9). Each is a 9 by 9 window of
   * buttonsImage, showing columns 18-26 for up and 27-35 for down.
   */
  public static final void drawScrollArrows( Graphics g, int x, int y, boolean showUp, boolean showDown )
  {
    if ( buttonsImage == null )
    {
      try
      {
        buttonsImage = Image.createImage( "/buttons.png" );
      }
      catch ( Exception ignored )
      {

      }
      if ( buttonsImage == null )
      {
        return;
      }
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if ( showUp )
    {
      g.setClip( x, y + 2, 9, 9 );
      g.drawImage( buttonsImage, x - 18, y + 2, Graphics.TOP | Graphics.LEFT );
    }
    if ( showDown )
    {
      g.setClip( x, y + 9, 9, 9 );
      g.drawImage( buttonsImage, x - 27, y + 9, Graphics.TOP | Graphics.LEFT );
    }
    g.setClip( clipX, clipY, clipW, clipH );
  }

  /**
   * Draws the four settings rows from the instance copies, highlighting the row at settingsCursor;
   * the box height fits a title and four rows.
   */
  public final void paintSettings( Graphics g )
  {
    int x = 0;
    int w = GameEngine.screenWidth - x - x;
    int h = 5 * font.getHeight() + 6 + 6 + 4 + 4;
    int y = (GameEngine.screenHeight - h) / 2;

    drawFrame( g, x, y, w, h, true );
    int i = x + 4;
    int j = y + 4;

    g.setFont( font );
    drawShadowText( g, "\u6e38\u620f\u8bbe\u7f6e", GameEngine.screenWidth / 2 - font.stringWidth( "\u6e38\u620f\u8bbe\u7f6e" ) / 2, j, 16777011 );

    j += font.getHeight() + 2;

    g.setColor( 13408716 );
    g.drawLine( 4, j, GameEngine.screenWidth - 4 - x, j );
    j += 4;
    for ( int i1 = 0; i1 < 4; i1++ )
    {
      int color = this.settingsCursor == i1 ? 16724736 : 16777011;
      byte byte0 = SETTING_INDICES[i1];
      String text = "";

      switch ( byte0 )
      {
        case 0:
          text = "\u97f3\u4e50\uff1a< " + (this.musicEnabled ? "\u5f00" : "\u5173") + " >";
          break;
        case 1:
          text = "\u97f3\u6548\uff1a< " + (this.soundEnabled ? "\u5f00" : "\u5173") + " >";
          break;
        case 2:
          text = "\u632f\u52a8\uff1a< " + (this.vibrationEnabled ? "\u5f00" : "\u5173") + " >";
          break;
        case 3:
          String s2 = "\u96be\u5ea6\uff1a< ";
          if ( this.difficulty == 0 )
          {
            s2 = s2 + "\u5165\u95e8\u7ea7";
          }
          else if ( this.difficulty == 1 )
          {
            s2 = s2 + "\u719f\u7ec3\u7ea7";
          }
          else if ( this.difficulty == 2 )
          {
            s2 = s2 + "\u4e13\u5bb6\u7ea7";
          }
          else if ( this.difficulty == 3 )
          {
            s2 = s2 + "\u9aa8\u7070\u7ea7";
          }
          text = s2 + " >";
          break;
        default:
          break;
      }
      drawShadowText( g, text, i + 15, j, color );
      j += font.getHeight() + 2;
    }

    drawSoftKeys( g, "\u786e\u8ba4", "\u53d6\u6d88" );
  }

  /**
   * A black copy is drawn one pixel down-right first, then the coloured text on top.
   */
  public static final void drawShadowText( Graphics g, String text, int x, int y, int textColor )
  {
    g.setColor( 0 );
    g.drawString( text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
    g.setColor( textColor );
    g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
  }

  /**
   * Removes bag slot selectedIndex by shifting every later slot down one and zeroing the last
   * slot, then keeps the selection and the scroll window valid.
   */
  private void removeSelectedItem()
  {
    for ( int i = this.selectedIndex + 1; i < GameEngine.inventory.length; i++ )
    {
      GameEngine.inventory[ i - 1 ] = GameEngine.inventory[ i ];
    }
    this.itemCount -= 1;
    GameEngine.inventory[ GameEngine.inventory.length - 1 ] = 0;
    // If the slot that slid into place is empty, the removed entry was the last row, so the
    // selection moves up one. Example: removing the only item of A, 0, ... leaves selectedIndex -1
    // and itemCount 0.
    if ( GameEngine.inventory[ this.selectedIndex ] == 0 )
    {
      this.selectedIndex -= 1;
    }
    if ( this.selectedIndex < this.scrollOffset )
    {
      this.scrollOffset = this.selectedIndex;
      return;
    }
    if ( this.selectedIndex >= this.scrollOffset + this.visibleRows )
    {
      this.scrollOffset = ( this.selectedIndex - this.visibleRows + 1 );
    }
  }

  /**
   * Advances the head of actionQueue by one update. It returns false only when the queue is empty;
   * true means an action used this update, even if it changed nothing. Each finished action is
   * removed and reported through finishAction.
   */
  public static final boolean processActions()
  {
    if ( actionQueue.size() == 0 )
    {
      return false;
    }

    // The head is read without removing it; each case removes it only once it has finished.
    Object[] action = (Object[]) actionQueue.elementAt( 0 );

    switch ( ( (Byte) action[0] ).byteValue() )
    {
      case 1:
      {
        // The state int keeps the next first line reported by drawTextBox during paint in bits
        // 16-23, and the first line now shown in bits 24-31. A confirm with nothing left (bits
        // 16-23 zero) ends the dialog; otherwise the next line moves into bits 24-31 and the next
        // paint shows the following page.
        int i = ( ( Integer ) action[ 4 ] ).intValue();
        if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
        {
          int j = i >> 16 & 0xFF;
          if ( j == 0 )
          {
            actionQueue.removeElementAt( 0 );
            GameEngine.engine.finishAction();
          }
          else
          {
            i = i & 0xFFFFFF | j << 24;
          }
        }
        else
        {
          GameEngine.engine.keyPending = false;
        }
        action[ 4 ] = new Integer( i );

        return true;
      }
      case 2:
      {
        // Timed notice. timeout is in seconds, or -1 for none, and the low 16 bits of the state
        // count updates. The notice ends once the count times speedFactor exceeds timeout * 1000;
        // paging works as in case 1. Example: timeout 2 with speedFactor 100 ends when the stored
        // count reaches 21.
        byte timeout = ( ( Byte ) action[ 2 ] ).byteValue();
        int k = ( ( Integer ) action[ 3 ] ).intValue();
        if ( timeout != -1 )
        {
          int l = k & 0xFFFF;
          if ( l * GameEngine.speedFactor > timeout * 1000 )
          {
            actionQueue.removeElementAt( 0 );
            GameEngine.engine.finishAction();

            return true;
          }
          k = k & 0xFFFF0000 | l + 1;
        }
        if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
        {
          int i1 = k >> 16 & 0xFF;
          if ( i1 == 0 )
          {
            actionQueue.removeElementAt( 0 );
            GameEngine.engine.finishAction();
          }
          else
          {
            k = k & 0xFFFFFF | i1 << 24;
          }
        }
        else
        {
          GameEngine.engine.keyPending = false;
        }

        action[ 3 ] = new Integer( k );

        return true;
      }
      case 3:
      {
        // Hero walk by a tile offset: the hero moves toward it on each update until moveHero
        // returns false, and then the action ends.
        int m1 = ( ( Byte ) action[ 1 ] ).byteValue() * GameEngine.engine.tileWidth;
        int n1 = ( ( Byte ) action[ 2 ] ).byteValue() * GameEngine.engine.tileHeight;

        if ( !GameEngine.engine.moveHero( m1, n1, false ) )
        {
          actionQueue.removeElementAt( 0 );
          GameEngine.engine.finishAction();
        }

        return true;
      }
      case 4:
      {
        // Sprite walk: {code, sprite, direction, distance in tiles, activates}. Type 2 sprites are
        // moved by the whole distance at once and finish in the same update.
        Sprite sprite1 = GameEngine.engine.sprites[ ( ( Byte ) action[ 1 ] ).byteValue() ];
        byte direction = ( ( Byte ) action[ 2 ] ).byteValue();
        byte distance = ( ( Byte ) action[ 3 ] ).byteValue();
        boolean activates = ( ( Boolean ) action[ 4 ] ).booleanValue();
        // j1 is the number of updates left, 0 before the first update.
        int j1 = ( ( Integer ) action[ 5 ] ).intValue();
        int k1 = distance * GameEngine.engine.tileWidth;
        int l1 = distance * GameEngine.engine.tileHeight;
        if ( sprite1.type == 2 )
        {
          switch ( direction )
          {
            case 0:
              sprite1.move( k1, -l1 );
              break;
            case 1:
              sprite1.move( k1, l1 );
              break;
            case 2:
              sprite1.move( -k1, l1 );
              break;
            case 3:
              sprite1.move( -k1, -l1 );
              break;
            default:
              break;
          }

          actionQueue.removeElementAt( 0 );
          GameEngine.engine.finishAction();

          return true;
        }
        if ( j1 == 0 )
        {
          // The count is set once to 1 + distance in pixels / speed and then counts down; the
          // pixel distance uses tileHeight for every direction. Example: 2 tiles of height 16 at
          // speed 4 give 9, so the sprite advances on 9 updates and the action ends on the 10th.
          j1 = 1 + l1 / sprite1.speed;
        }
        else
        {
          j1--;
        }
        action[ 5 ] = new Integer( j1 );
        if ( j1 > 0 )
        {
          sprite1.setDirection( direction, false );
          sprite1.advance();
          if ( activates )
          {
            GameEngine.engine.activate( sprite1, false );
          }
          return true;
        }

        actionQueue.removeElementAt( 0 );
        GameEngine.engine.finishAction();

        return true;
      }
      case 5:
      {
        Sprite sprite2 = GameEngine.engine.sprites[ ( ( Byte ) action[ 1 ] ).byteValue() ];
        int turns;
        // turns starts at the 0 that enqueueAction appended. Four quarter turns bring the sprite
        // back to its starting direction, and the fifth update ends the action.
        if ( ( turns = ( ( Integer ) action[ 2 ] ).intValue() ) < 4 )
        {
          // turn clockwise one step
          int i2;
          switch ( sprite2.direction )
          {
            case 0:
              i2 = 1;
              break;
            case 1:
              i2 = 2;
              break;
            case 3:
              i2 = 0;
              break;
            default:
              i2 = 3;
              break;
          }
          sprite2.setDirection( ( byte ) i2, true );
          action[ 2 ] = new Integer( turns + 1 );

          return true;
        }

        actionQueue.removeElementAt( 0 );
        GameEngine.engine.finishAction();

        return true;
      }
      case 6:
      {
        // Level transfer {code, header, column, row}. It leaves the queue at once, and the
        // header's level in bits 4-15 is compared with the current level. Example: header 0x0071
        // names level 7, with 1 in the low four bits.
        actionQueue.removeElementAt( 0 );
        GameEngine.engine.finishAction();

        short header = ( ( Short ) action[ 1 ] ).shortValue();
        int levelChanged = ( header >> 4 & 0xFFF ) != GameEngine.engine.currentLevel ? 1 : 0;
        byte column = ( ( Byte ) action[ 2 ] ).byteValue();
        byte row = ( ( Byte ) action[ 3 ] ).byteValue();
        GameEngine.engine.reloadTiles();
        // If the save fails on a level change, an error notice is queued and the method returns
        // before saveHeader changes or the hero is placed.
        if ( (levelChanged != 0) &&
                (!GameEngine.engine.saveAll()) )
        {
          enqueueAction( new Object[] {
            new Byte( ( byte ) 2 ),
            "存盘失败，存储空间可能不足。",
            new Byte( ( byte ) -1 ) } );

          return true;
        }
        GameEngine.saveHeader = header;

        Sprite sprite3 = GameEngine.engine.sprites[ 0 ];

        sprite3.setDirection( sprite3.direction, true );
        // The sprite's bottom edge lands on the bottom of the row, so a sprite taller than a
        // tile stands on that tile.
        GameEngine.engine.placeOnTile( sprite3, column, row );

        // Same level: a loading screen in the reload mode set by startReload. New level: the map
        // is unloaded, the screens are cleared, the title is set, and then a loading screen is set
        // that may download the level.
        if ( levelChanged == 0 )
        {
          GameScreen loading = new GameScreen( (byte) 3 );

          loading.startReload();

          GameEngine.engine.setScreen( loading, true );

          return true;
        }

        GameEngine.engine.unloadMap();

        GameEngine.engine.clearScreens();

        GameEngine.engine.setScreen( new GameScreen( (byte) 1 ), true );

        GameEngine.engine.setScreen( new GameScreen( (byte) 3 ), true );

        return true;
      }
      case 7:
      {
        Sprite sprite4 = GameEngine.engine.sprites[ ( ( Byte ) action[ 1 ] ).byteValue() ];
        // Runs activate on the sprite on each update until it returns false.
        if ( !GameEngine.engine.activate( sprite4, false ) )
        {
          actionQueue.removeElementAt( 0 );
          GameEngine.engine.finishAction();
        }
        return true;
      }
      case 8:
      {
        // Choice action: {code, text, option count}. Key code 12 + k, for k below the count,
        // records k in LAST_CHOICE and ends the action. Confirm only turns pages and never
        // closes it.
        byte count = ( ( Byte ) action[ 2 ] ).byteValue();

        for ( byte k3 = 0; k3 < count; k3++ )
        {
          if ( !GameEngine.engine.pressed( ( byte ) ( 12 + k3 ), true ) )
          {
            continue;
          }
          LAST_CHOICE = k3;

          actionQueue.removeElementAt( 0 );

          GameEngine.engine.finishAction();

          break;
        }

        int j3 = ( ( Integer ) action[ 3 ] ).intValue();
        if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
        {
          int l3 = j3 >> 16 & 0xFF;
          if ( l3 != 0 )
          {
            j3 = j3 & 0xFFFFFF | l3 << 24;
          }
        }
        else
        {
          GameEngine.engine.keyPending = false;
        }
        action[ 3 ] = new Integer( j3 );

        return true;
      }
      case 9:
      {
        // Flash: paintActions alternates black and white on the counter's parity. The test reads
        // the count before the increment, so the action ends on the seventh update.
        int counter = ( ( Integer ) action[ 1 ] ).intValue();

        action[ 1 ] = new Integer( counter + 1 );
        if ( counter > 5 )
        {
          actionQueue.removeElementAt( 0 );

          GameEngine.engine.finishAction();
        }
        return true;
      }
      case 10:
        // Opens the shop screen and leaves the queue; this case makes no finishAction call.
        actionQueue.removeElementAt( 0 );

        GameEngine.engine.setScreen( new GameScreen( (byte) 9 ), true );
        return true;
      case 11:
      {
        // Fade {code, darken}: the counter, 0 to 5, sets the alpha in paintActions. The action ends
        // on the sixth update.
        int counter = ( ( Integer ) action[ 2 ] ).intValue();

        action[ 2 ] = new Integer( counter + 1 );
        if ( counter >= 5 )
        {
          actionQueue.removeElementAt( 0 );

          GameEngine.engine.finishAction();
        }
        return true;
      }
      default:
        break;
    }
    return true;
  }

  /**
   * Handles the exit prompt: confirm clears the screen stack and returns to a new title screen,
   * and back closes the prompt.
   */
  public final void handleExitConfirm()
  {
    if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
    {
      this.confirmExit = false;
      GameEngine.engine.clearScreens();
      GameEngine.engine.setScreen( new GameScreen( (byte) 1), true);

      return;
    }
    if ( GameEngine.engine.pressed( 10, true ) )
    {
      this.confirmExit = false;
      return;
    }
    GameEngine.engine.keyPending = false;
  }

  /**
   * Breaks text into lines no wider than maxWidth. It splits at every newline (dropping a CR just
   * before it) and at the first character that would overflow a non-empty line. A line always gets
   * at least one character, so a glyph wider than maxWidth still appears. Example, with every
   * character 10 wide and maxWidth 20: abcd gives ab and cd.
   */
  public static final String[] wrapText( String text, Font font, int maxWidth )
  {
    Vector vec = new Vector();
    int previousLineBreak = 0;
    int currentLineStartX = 0;
    int l1 = text.length();
    for ( int i2 = 0; i2 < l1; i2++ )
    {
      char c;
      if ( ( c = text.charAt( i2 ) ) == '\n' )
      {
        if ( ( ( i2 > 0 ) && ( text.charAt( i2 - 1 ) == '\r' ) ) )
        {
          vec.addElement( text.substring( previousLineBreak, i2 - 1 ) );
        }
        else
        {
          vec.addElement( text.substring( previousLineBreak, i2 ) );
        }
        previousLineBreak = i2 + 1;
        currentLineStartX = 0;
      }
      else
      {
        int charWidth = font.charWidth( c );
        if ( ( currentLineStartX != 0 ) && ( currentLineStartX + charWidth > maxWidth ) )
        {
          // punctuation is not allowed to start a line, so the previous character moves along
          if ( ",.?:\"!;，。？：“”！；".indexOf( c ) >= 0 )
          {
            // Example with the same widths: in ab. the stop overflows, so a stands alone and b.
            // becomes the next line.
            i2--;
            charWidth = font.charWidth( text.charAt( i2 ) );
          }
          vec.addElement( text.substring( previousLineBreak, i2 ) );

          previousLineBreak = i2;
          currentLineStartX = charWidth;
        }
        else
        {
          currentLineStartX += charWidth;
        }
      }
    }
    // The tail is added only when it has width, so text ending in a newline gives no empty last
    // line and empty text gives no lines at all.
    if ( currentLineStartX > 0 )
    {
      vec.addElement( text.substring( previousLineBreak ) );
    }
    String[] resultStrings = new String[vec.size() ];

    vec.copyInto( resultStrings );

    return resultStrings;
  }

  /**
   * Returns false for the in-game menu, and for the shop while its buy/sell chooser is open; these
   * two states paint only part of the display.
   */
  public final boolean isOpaque()
  {
    switch ( screenType )
    {
      case 0:
        return true;
      case 1:
        return true;
      case 3:
        return true;
      case 4:
        return false;
      case 5:
        return true;
      case 6:
        return true;
      case 7:
        return true;
      case 8:
        return true;
      case 9:
        if ( !this.itemMenuOpen )
        {
          return true;
        }
        return false;
    }
    return true;
  }

  /**
   * Rolls an equipment item. A total bonus from the quality's range is split into three 6-bit
   * fields and packed as the id in bits 24-31, the quality in 20-23, and the fields in 14-19, 8-13
   * and 2-7.
   */
  public static final int generateItem( byte itemId, byte quality )
  {
    // Columns 0 and 1 of QUALITY_TABLE are the inclusive bounds of the total bonus, so quality 3
    // rolls 4 to 7 points. quality must be 0 to 5.
    int total = randomRange( QUALITY_TABLE[quality][0], QUALITY_TABLE[quality][1] );
    int weight0 = randomRange( 0, 99 );
    int weight1 = randomRange( 0, 99 );
    int weight2 = randomRange( 0, 99 );

    // The rolled total is split in proportion to three random weights. Integer division drops the
    // fractions, so the leftover below is at most 2. Example: total 7 with weights 10, 20 and
    // 40 gives 1, 2 and 4, with nothing left over.
    int first = (total * weight0) / (weight0 + weight1 + weight2);
    int second = (total * weight1) / (weight0 + weight1 + weight2);
    int third = (total * weight2) / (weight0 + weight1 + weight2);
    int leftover = total - (first + second + third);

    first += leftover / 3;
    second += leftover / 3;
    third += leftover / 3;
    // Example: total 5 with weights 30, 30 and 30 splits as 1, 1 and 1, leaving 2 over, so the
    // result is 2, 1 and 2.
    if ( (leftover = leftover % 3) == 1 )
    {
      second++;
    }
    else if ( leftover == 2 )
    {
      first++;
      third++;
    }
    // The masks keep each value inside its field. Table totals reach at most 16, well under the 63
    // a field can hold.
    return (itemId & 0xFF) << 24 | (quality & 0xF) << 20 | (first & 0x3F) << 14 | (second & 0x3F) << 8 | (third & 0x3F) << 2;
  }

  /**
   * Colour of the item chosen for a slot, or the quality-0 colour when the slot is empty.
   */
  private int getEquipColor( int slot )
  {
    if ( this.equipSlots[slot] == -1 || equipmentItems[equipSlots[slot]] == 0 )
    {
      return QUALITY_COLORS[0];
    }
    return getItemColor( this.equipmentItems[this.equipSlots[slot]] );
  }

  /**
   * Packed item chosen for a slot, or 0 when none is chosen.
   */
  private int getEquipItem( int slot )
  {
    if ( equipSlots[slot] == -1 )
    {
      return 0;
    }
    return this.equipmentItems[this.equipSlots[slot]];
  }

  private String getEquipName( int slot )
  {
    if ( this.equipSlots[slot] == -1 || equipmentItems[equipSlots[slot]] == 0 )
    {
      return "\u65e0";
    }
    return getItemName( equipmentItems[equipSlots[slot]] );
  }

  /**
   * Reads to the end of the stream in 256-byte chunks. Throws an IOException once 30000 bytes or
   * more have arrived.
   */
  public static final byte[] readAll( DataInputStream dataInputStream ) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] dataChunk = new byte[ 256 ];
    int totalBytesRead = 0;

    int bytesRead = 0;
    while ( (bytesRead = dataInputStream.read( dataChunk )) != -1 )
    {
      totalBytesRead += bytesRead;
      if ( totalBytesRead >= 30000 )
      {
        throw new IOException();
      }
      bos.write( dataChunk, 0, bytesRead );
    }
    byte[] outData = bos.toByteArray();
    bos.close();
    return outData;
  }

  /**
   * Opens an HTTP connection with the shared headers. With proxyHost set, the first seven
   * characters of url (the scheme part) are kept, the host up to the next slash is replaced by
   * proxyHost, and the original host goes in X-Online-Host. A url with no slash after its host is
   * opened directly.
   */
  public static final HttpConnection openConnection( String url ) throws IOException
  {
    String finalUrl = url;
    String host = null;
    int idx;

    // route through the proxy host, passing the real host in X-Online-Host
    if ( proxyHost != null && (idx = url.indexOf( '/', 7 )) >= 0 )
    {
      finalUrl = url.substring( 0, 7 ) + proxyHost + url.substring( idx );
      host = url.substring( 7, idx );
    }
    HttpConnection hc = (HttpConnection) Connector.open( finalUrl );
    if ( host != null )
    {
      hc.setRequestProperty( "X-Online-Host", host );
    }
    if ( userAgent != null )
    {
      hc.setRequestProperty( "User-Agent", userAgent );
    }
    hc.setRequestProperty( "Content-Language", "en-US" );
    hc.setRequestProperty( "Connection", "close" );
    return hc;
  }

  /**
   * Builds the stat text of an equipment item: the fixed value from ITEM_VALUES and the three
   * bonus fields, with one set of labels for type 1 and another for the other types. sameLine puts
   * them two to a line, giving two lines instead of four. showExtra adds the quality's percentage
   * for a type 1 item of non-zero quality.
   */
  public static final String describeItem( int item, boolean sameLine, boolean showExtra )
  {
    int itemId = item >> 24 & 0xFF;
    if ( ITEM_TYPES[itemId] == 1 )
    {
      String str = "\u653b+" + ITEM_VALUES[itemId];
      str = str + (sameLine ? "  " : "\n") + "\u67d4+" + (item >> 14 & 0x3F);
      str = str + "\n\u7075+" + (item >> 8 & 0x3F);
      str = str + (sameLine ? "  " : "\n") + "\u51c6+" + (item >> 2 & 0x3F);
      int quality;
      if ( showExtra && (quality = item >> 20 & 0xF) != 0 )
      {
        str += "\n" + "\u6124\u51fb+" + QUALITY_TABLE[quality][2] + "%";
      }
      return str;
    }
    String str = "\u9632+" + ITEM_VALUES[itemId];
    str = str + (sameLine ? "  " : "\n") + "\u97e7+" + (item >> 14 & 0x3F);
    str = str + "\n\u8c8c+" + (item >> 8 & 0x3F);
    str = str + (sameLine ? "  " : "\n") + "\u95ea+" + (item >> 2 & 0x3F);

    return str;
  }

  public static final int getItemCount( int item )
  {
    // Only types 4, 5 and 6 stack. Their count lives in bits 16-23, which overlap the quality and
    // bonus bits of equipment. Everything else counts as 1.
    byte itemType = ITEM_TYPES[( item >> 24) & 0xFF];
    if ( itemType < 4 || itemType > 6 )
    {
      return 1;
    }
    return item >> 16 & 0xFF;
  }

  /**
   * Quality colour for equipment; every other type, including the empty item, uses index 0.
   */
  public static final int getItemColor(int item)
  {
      byte itemType = ITEM_TYPES[(item >> 24) & 0xff];
      if(itemType >= 0 && itemType <= 3)
          return QUALITY_COLORS[(item >> 20) & 0xf];
      else
          return QUALITY_COLORS[0];
  }

  /**
   * Equipment descriptions gain two lines of stats from describeItem.
   */
  public static final String getItemDescription(int item)
  {
      int itemId = (item >> 24) & 0xff;
      byte itemCategory = ITEM_TYPES[itemId];
      String itemDescription = ITEM_DESCRIPTIONS[itemId];
      if(itemCategory >= 0 && itemCategory <= 3)
      {
          itemDescription = itemDescription + "\n";
          itemDescription = itemDescription + describeItem(item, true, true);
      }
      return itemDescription;
  }

  public static final String getItemName(int item)
  {
      return ITEM_NAMES[(item >> 24) & 0xff];
  }

  /**
   * Sale price: half of PRICES, after equipment adds a tenth of the base per quality step.
   * Example: base 500 at quality 3 gives 500 + 150 = 650, so it sells for 325; a consumable priced
   * 20 sells for 10.
   */
  public final int getItemPrice(int item)
  {
      byte itemCategory = getItemType(item);
      int itemBasePrice = PRICES[(item >> 24) & 0xff];
      if(itemCategory >= 0 && itemCategory <= 3)
          itemBasePrice += (itemBasePrice * ((item >> 20) & 0xf)) / 10;
      return itemBasePrice / 2;
  }

  public static final byte getItemType(int item)
  {
      return ITEM_TYPES[(item >> 24) & 0xff];
  }

  /**
   * Experience for the next level, 2L*L*L - 3L*L + 3L - 1: level 1 needs 1, level 2 needs 9 and
   * level 10 needs 1729. Level 25 gives 29449, while 26 would give 33201, past the short maximum
   * of 32767; levels above 25 therefore return the fixed 32000.
   */
  public static final short calcExp(short level)
  {
      if(level > 25)
          return 32000;
      return (short)((level * level * level) * 2 - 3 * (level * level) + 3 * level - 1);
  }

  /**
   * Pages the help text a full page at a time: up or left goes back, down or right goes forward.
   * Offsets therefore stay multiples of visibleRows. Back closes the overlay and drops the text.
   */
  public final void updateHelp()
  {
    if ( (GameEngine.engine.pressed( 0, true )) || (GameEngine.engine.pressed( 2, true )) )
    {
      if ( this.scrollOffset > 0 )
      {
        this.scrollOffset -= this.visibleRows;
      }
      return;
    }
    if ( (GameEngine.engine.pressed( 1, true )) || (GameEngine.engine.pressed( 3, true )) )
    {
      if ( this.scrollOffset + this.visibleRows < this.helpText.length )
      {
        this.scrollOffset += this.visibleRows;
      }
      return;
    }
    if ( GameEngine.engine.pressed( 10, true ) )
    {
      this.showHelp = false;

      this.helpText = null;
      return;
    }
    GameEngine.engine.keyPending = false;
  }

  /**
   * Wraps the help text (isHelp true) or the about text to the frame width and opens the overlay
   * at its first page. The flag is kept in musicEnabled for paintHelp's title.
   */
  public final void openHelp( boolean isHelp )
  {
    this.musicEnabled = isHelp;

    this.scrollOffset = 0;
    // Rows below the title and rule at a pitch of font height plus 2. Example: a 208-pixel screen
    // and a 12-pixel font give (208 - 8 - 12 - 10 + 2) / 14 = 12.
    this.visibleRows = (GameEngine.screenHeight - 4 - 4 - font.getHeight() - 10 + 2) / (2 + font.getHeight());

    this.helpText = wrapText( isHelp
            ? "\u6e38\u620f\u7b80\u4ecb\uff1a\u5c11\u5e74\u6728\u5170\u8fc7\u7740\u65e0\u5fe7\u65e0\u8651\u7684\u751f\u6d3b\u3002\u4e00\u5929\uff0c\u671d\u5ef7\u5f81\u5175\uff0c\u82b1\u6728\u5170\u4e4b\u7236\u88ab\u5f81\uff0c\u56e0\u7236\u75c5\u5f1f\u5e7c\uff0c\u82b1\u6728\u5170\u66ff\u7236\u4ece\u519b\uff0c\u8e0f\u4e0a\u4e86\u653b\u6253\u7a81\u53a5\u7684\u5f81\u7a0b\u3002\u6e38\u620f\u4e2d\u82b1\u6728\u5170\u5c06\u4ece\u5728\u5bb6\u7eba\u7ec7\u5e76\u62bd\u65f6\u95f4\u82e6\u7ec3\u6b66\u827a\u5f00\u59cb\uff0c\u5230\u5973\u626e\u7537\u88c5\u66ff\u7236\u4ece\u519b\u5341\u4e8c\u8f7d\uff0c\u8fd9\u5341\u4e8c\u5e74\u6728\u5170\u6709\u54ea\u4e9b\u5947\u9047\uff0c\u7ecf\u5386\u4e86\u600e\u6837\u7684\u574e\u5777\uff0c\u8ba9\u6211\u4eec\u4ece\u8fd9\u91cc\u5f00\u59cb...\n\n\u6e38\u620f\u89c4\u5219\uff1a\u8fd9\u662f\u4e00\u6b3e\u79bb\u7ebfRPG\u6e38\u620f\uff0c\u4f46\u662f\u9700\u8981\u73a9\u5bb6\u5728\u7ebf\u4e0b\u8f7d\u5730\u56fe\u3002\n\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n[1]\u952e-\u5feb\u901f\u8865\u5145\u547d\u503c\n[3]\u952e-\u5feb\u901f\u8865\u5145\u6c14\u503c\n[5]\u952e-\u666e\u901a\u653b\u51fb\n[7]\u952e-\u8bbe\u7f6e\u7684\u6280\u80fd\u5feb\u6377\u952e\n[9]\u952e-\u8bbe\u7f6e\u7684\u6280\u80fd\u5feb\u6377\u952e\n[2/4/6/8]-\u63a7\u5236\u4eba\u7269\u8d70\u52a8\n[\u5de6\u8f6f\u952e]-\u547c\u51fa\u83dc\u5355\u6216\u8005\u786e\u5b9a\n[\u53f3\u8f6f\u952e]-\u8fd4\u56de\n[\u65b9\u5411\u952e]-\u5728\u6e38\u620f\u4e2d\u63a7\u5236\u4eba\u7269\u8d70\u52a8\uff1b\u5728\u83dc\u5355\u754c\u9762\u4e2d\uff0c\u4e0a\u4e0b\u952e\u5207\u6362\u4e0d\u540c\u7684\u8bbe\u7f6e\u9879\uff0c\u5de6\u53f3\u952e\u8bbe\u7f6e\u4e0d\u540c\u7684\u503c\u3002\n\n\u6280\u5de7\u63d0\u793a\uff1a\n1\u3001\u97e7\u529b\u3001\u67d4\u529b\u3001\u7075\u6027\u3001\u5bb9\u8c8c\u4e3a\u57fa\u672c\u503c\uff0c\u5f53\u73a9\u5bb6\u88c5\u5907\u9053\u5177\u7684\u65f6\u5019\uff0c\u547d\u548c\u6c14\u589e\u52a0\u7684\u503c\u4f1a\u6839\u636e\u9053\u5177\u7684\u57fa\u672c\u503c\u81ea\u52a8\u7b97\u51fa\u3002\n2\u3001\u5c06\u5c5e\u6027\u4e2d\u7684\u70b9\u6570\u8bbe\u7f6e\u5230\u4e0d\u540c\u7684\u57fa\u672c\u503c\u4e0a\uff0c\u53ef\u4ee5\u5f71\u54cd\u547d\u3001\u6c14\u3001\u653b\u3001\u9632\u3001\u51c6\u3001\u95ea\u7684\u503c\u3002\n\n"
            : "EXAMPLE NET \u4e92\u8054\u7f51\u5728\u7ebf\u96c6\u56e2\n\u660e\u65e5\u5728\u7ebf \u4eca\u65e5\u518d\u73b0\n\u5317\u4eac\u5ba2\u670d\uff1a\n010-00000000\nservice@support.example\n\u5185\u5bb9\u63d0\u4f9b\uff1a\nSample\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n\u6e38\u620f\u7248\u672c\uff1aV1.0.0",
            font, GameEngine.screenWidth - 4 - 4);

    this.showHelp = true;
  }

  /**
   * Settings are edited on copies; updateSettings writes them back only on confirm.
   */
  public final void openSettingsScreen()
  {
    this.soundEnabled = prefSound;
    this.musicEnabled = prefMusic;
    this.vibrationEnabled = prefVibration;
    this.difficulty = prefDifficulty;

    this.settingsCursor = 0;

    this.settingsOpen = true;
  }

  /**
   * Routes input to the current screen type; type 2 and unknown types do nothing.
   */
  public final void update()
  {
    switch ( screenType )
    {
      case 0:
        updateLogo();

        return;
      case 1:
        updateSplash();

        return;
      case 3:
        updateLoading();

        return;
      case 4:
        updateMenu();

        return;
      case 5:
        updateStats();

        return;
      case 6:
        updateEquipment();

        return;
      case 7:
        updateSkills();

        return;
      case 8:
        updateItems();

        return;
      case 9:
        updateShop();
    }
  }

  /**
   * In the chooser, selection 0 lists the shop stock and 1 lists the packed bag, each from row 0,
   * and back closes the shop. In the list, up/down move, confirm buys or sells the row, and back
   * returns to the chooser. With an empty list or an open notice only back works: it returns to
   * the chooser when the list is empty, otherwise it closes the notice.
   */
  public final void updateShop()
  {
    if ( this.itemMenuOpen )
    {
      if ( handleDirectionalInput( false, 2, false ) )
      {
        return;
      }
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        this.itemMenuOpen = false;
        switch ( this.selectedIndex )
        {
          case 0:
            this.buyMode = true;
            this.itemCount = this.shopItems.length;
            break;
          case 1:
            this.buyMode = false;
            this.itemCount = compactInventory();
            break;
          default:
            break;
        }

        this.selectedIndex = 0;

        return;
      }
      if ( GameEngine.engine.pressed( 10, true ) )
      {
        GameEngine.engine.setScreen( null, true );
      }
      return;
    }
    if ( ( this.itemCount != 0 ) && ( !this.hasError ) )
    {
      if ( moveSelection( this.itemCount ) )
      {
        return;
      }
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        if ( this.buyMode )
        {
          buyItem();
        }
        else
        {
          sellItem();
        }
        return;
      }
      if ( GameEngine.engine.pressed( 10, true ) )
      {
        this.itemMenuOpen = true;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
      }
      return;
    }
    if ( GameEngine.engine.pressed( 10, true ) )
    {
      if ( this.itemCount == 0 )
      {
        this.itemMenuOpen = true;
        this.selectedIndex = 0;
        this.scrollOffset = 0;

        return;
      }
      this.hasError = false;

      return;
    }
    GameEngine.engine.keyPending = false;
  }

  /**
   * Up/down pick stats 0 to 3. Left refunds a point but never takes a stat below its value in
   * GameEngine.att, so only points added during this visit can be taken back; right spends a
   * point, up to 99. Each change rederives stats 4 to 9. Confirm writes the stats and the
   * remaining points back; back discards them.
   */
  public final void updateStats()
  {
    if ( !handleDirectionalInput( false, 4, false ) )
    {
      if ( GameEngine.engine.pressed( 2, true ) )
      {
        if ( this.stats[this.selectedIndex] > GameEngine.att[this.selectedIndex] )
        {
          this.stats[this.selectedIndex] -= 1;
          this.points += 1;
          applyEquipmentStats( this.stats, GameEngine.eq );

          return;
        }
      }
      else if ( GameEngine.engine.pressed( 3, true ) )
      {
        if ( ( this.points > 0 ) && (this.stats[this.selectedIndex] < 99) )
        {
          this.stats[this.selectedIndex] += 1;
          this.points -= 1;
          applyEquipmentStats( this.stats, GameEngine.eq );

          return;
        }
      }
      else if ( ( GameEngine.engine.pressed( 9, true ) ) || ( GameEngine.engine.pressed( 4, true ) ) )
      {
        System.arraycopy( this.stats, 0, GameEngine.att, 0, GameEngine.att.length );

        GameEngine.freePoints = this.points;

        GameEngine.engine.setScreen( null, true );

        return;

      }
      else if ( GameEngine.engine.pressed( 10, true ) )
      {
        GameEngine.engine.setScreen( null, true );

        return;
      }
      else
      {
        GameEngine.engine.keyPending = false;
      }
    }
  }

  /**
   * Left/right cycle the selected slot through the pool entries of that slot's type, passing
   * through empty between the last and the first. Each change takes the outgoing item's base
   * bonuses off the working stats and adds the incoming one's; refreshEquipStats then rederives
   * stats 4 to 9.
   */
  public final void updateEquipment()
  {
    if ( this.hasError )
    {
      if ( GameEngine.engine.pressed( 9, true ) )
      {
        this.hasError = false;

        return;
      }
      GameEngine.engine.keyPending = false;

      return;
    }
    if ( handleDirectionalInput( false, 4, false ) )
    {
      return;
    }
    if ( GameEngine.engine.pressed( 2, true ) )
    {
      int n;
      if ( ( ( n = this.equipSlots[this.selectedIndex]) != -1 ) && (this.equipmentItems[n] != 0) )
      {
        int l;
        // Left searches backward from the current entry; running off the front leaves the slot
        // empty.
        for ( l = n - 1; l >= 0; l-- )
        {
          int kind = this.equipmentItems[l] >> 24 & 0xFF;
          if ( ITEM_TYPES[kind] == this.selectedIndex )
          {
            this.equipSlots[this.selectedIndex] = l;
            applyItemBonus( this.selectedIndex, this.equipmentItems[n], true, this.stats );

            applyItemBonus( this.selectedIndex, this.equipmentItems[l], false, this.stats );

            break;
          }
        }

        if ( l < 0 )
        {
          this.equipSlots[this.selectedIndex] = -1;

          applyItemBonus( this.selectedIndex, this.equipmentItems[n], true, this.stats );
        }
      }
      else
      {
        // From an empty slot, left starts at the end of the pool and right starts at its
        // beginning.
        for ( int m = this.equipmentItems.length - 1; m >= 0; m-- )
        {
          int kind = this.equipmentItems[m] >> 24 & 0xFF;
          if ( ITEM_TYPES[kind] == this.selectedIndex )
          {
            this.equipSlots[this.selectedIndex] = m;
            applyItemBonus( this.selectedIndex, this.equipmentItems[m], false, this.stats );

            break;
          }
        }
      }
      refreshEquipStats();

      return;
    }
    if ( GameEngine.engine.pressed( 3, true ) )
    {
      int n;
      if ( ( ( n = this.equipSlots[this.selectedIndex]) != -1 ) && (this.equipmentItems[n] != 0) )
      {
        int l;
        for ( l = n + 1; l < this.equipmentItems.length; l++ )
        {
          int kind = this.equipmentItems[l] >> 24 & 0xFF;
          if ( ITEM_TYPES[kind] == this.selectedIndex )
          {
            this.equipSlots[this.selectedIndex] = l;
            applyItemBonus( this.selectedIndex, this.equipmentItems[n], true, this.stats );

            applyItemBonus( this.selectedIndex, this.equipmentItems[l], false, this.stats );
            break;
          }
        }

        if ( l >= this.equipmentItems.length )
        {
          this.equipSlots[this.selectedIndex] = -1;

          applyItemBonus( this.selectedIndex, this.equipmentItems[n], true, this.stats );
        }
      }
      else
      {
        for ( int m = 0; m < this.equipmentItems.length; m++ )
        {
          int kind = this.equipmentItems[m] >> 24 & 0xFF;
          if ( ITEM_TYPES[kind] == this.selectedIndex )
          {
            this.equipSlots[this.selectedIndex] = m;
            applyItemBonus( this.selectedIndex, this.equipmentItems[m], false, this.stats );

            break;
          }
        }
      }
      refreshEquipStats();

      return;
    }
    if ( ( GameEngine.engine.pressed( 9, true ) ) || ( GameEngine.engine.pressed( 4, true ) ) )
    {
      // every item not left in an equipment slot goes back to the bag
      int[] eqt = new int[16];
      int counter = 0;
      for ( int m = 0; m < this.equipmentItems.length; m++ )
      {
        if ( this.equipmentItems[m] == 0 )
        {
          continue;
        }
        int k = 0;
        for ( int l = 0; l < this.equipSlots.length; l++ )
        {
          if ( this.equipSlots[l] != m )
          {
            continue;
          }
          k = 1;

          break;
        }
        if ( k != 0 )
        {
          continue;
        }
        if ( counter < 16 )
        {
          eqt[counter] = this.equipmentItems[m];
        }
        counter++;
      }

      // More than 16 leftover items cannot fit in the bag, so the full-bag notice shows and
      // nothing is committed. Example: a full bag of 16 plus one unequipped item makes 17.
      if ( counter > 16 )
      {
        this.hasError = true;

        return;
      }
      // Commit: the working stats, the chosen gear for each slot, and the rebuilt bag replace the
      // engine's arrays.
      System.arraycopy( this.stats, 0, GameEngine.att, 0, GameEngine.att.length );

      for ( int n = 0; n < 4; n++ )
      {
        GameEngine.eq[n] = (this.equipSlots[n] == -1 ? 0 : this.equipmentItems[this.equipSlots[n]]);
      }
      GameEngine.inventory = eqt;

      GameEngine.engine.setScreen( null, true );

      return;
    }
    if ( GameEngine.engine.pressed( 10, true ) )
    {
      GameEngine.engine.setScreen( null, true );

      return;
    }
    GameEngine.engine.keyPending = false;
  }

  /**
   * In the option list, up/down wrap menuY over two rows, confirm runs equip/use (0) or drop (1),
   * and back closes it. The result box waits for confirm. Otherwise the list scrolls, confirm
   * opens the options on row 0, and back closes the bag.
   */
  public final void updateItems()
  {
    if ( this.itemMenuOpen )
    {
      if ( GameEngine.engine.pressed( 0, true ) )
      {
        this.menuY -= 1;
        if ( this.menuY >= 0 )
        {
          return;
        }
        this.menuY = 1;

        return;
      }
      if ( GameEngine.engine.pressed( 1, true ) )
      {
        this.menuY += 1;
        if ( this.menuY < 2 )
        {
          return;
        }
        this.menuY = 0;

        return;
      }
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        this.itemMenuOpen = false;
        switch ( this.menuY )
        {
          case 0:
            equipOrUseItem();
            break;
          case 1:
            removeSelectedItem();
            break;
          default:
            break;
        }
        return;
      }
      if ( GameEngine.engine.pressed( 10, true ) )
      {
        this.itemMenuOpen = false;
      }
      return;
    }
    if ( this.itemActionDone )
    {
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        this.itemActionDone = false;

        return;
      }
      GameEngine.engine.keyPending = false;

      return;
    }
    if ( this.itemCount == 0 )
    {
      if ( GameEngine.engine.pressed( 10, true ) )
      {
        GameEngine.engine.setScreen( null, true );

        return;
      }
      GameEngine.engine.keyPending = false;

      return;
    }
    if ( moveSelection( this.itemCount ) )
    {
      return;
    }
    if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
    {
      this.itemMenuOpen = true;
      this.menuY = 0;

      return;
    }
    if ( GameEngine.engine.pressed( 10, true ) )
    {
      GameEngine.engine.setScreen( null, true );
    }
  }

  /**
   * Left/right step the selected skill's binding through 0, 1 and 2 with wraparound. Confirm
   * accepts at most one skill per quick key: a second one sets hasError and keeps the screen open;
   * otherwise the bindings are written, with -1 for an unused key, and the screen closes.
   */
  public final void updateSkills()
  {
    int skillA = -1;
    int skillB = -1;

    if ( this.skillIds.length == 0 )
    {
      if ( GameEngine.engine.pressed( 10, true ) )
      {
        GameEngine.engine.setScreen( null, true );

        return;
      }
      GameEngine.engine.keyPending = false;

      return;
    }
    if ( this.hasError )
    {
      if ( GameEngine.engine.pressed( 9, true ) )
      {
        this.hasError = false;

        return;
      }
      GameEngine.engine.keyPending = false;

      return;
    }
    if ( moveSelection( this.skillIds.length ) )
    {
      return;
    }
    if ( GameEngine.engine.pressed( 2, true ) )
    {
      this.quickKeys[this.selectedIndex] -= 1;
      if ( this.quickKeys[this.selectedIndex] == -1 )
      {
        this.quickKeys[this.selectedIndex] = 2;

        return;
      }
    }
    else if ( GameEngine.engine.pressed( 3, true ) )
    {
      this.quickKeys[this.selectedIndex] += 1;
      if ( this.quickKeys[this.selectedIndex] == 3 )
      {
        this.quickKeys[this.selectedIndex] = 0;

        return;
      }
    }
    else
    {
      if ( ( GameEngine.engine.pressed( 9, true ) ) || ( GameEngine.engine.pressed( 4, true ) ) )
      {
        for ( int n = 0; n < this.quickKeys.length; n++ )
        {
          if ( this.quickKeys[n] == 1 )
          {
            if ( skillA != -1 )
            {
              this.hasError = true;

              break;
            }
            skillA = this.skillIds[n];
          }
          else
          {
            if ( this.quickKeys[n] != 2 )
            {
              continue;
            }
            if ( skillB != -1 )
            {
              this.hasError = true;

              break;
            }
            skillB = this.skillIds[n];
          }
        }

        if ( !this.hasError )
        {
          QUICK_SKILL_A = (byte) skillA;
          QUICK_SKILL_B = (byte) skillB;

          GameEngine.engine.setScreen( null, true );

          return;
        }

        return;
      }
      if ( GameEngine.engine.pressed( 10, true ) )
      {
        GameEngine.engine.setScreen( null, true );

        return;
      }
      GameEngine.engine.keyPending = false;
    }
  }

  public final void updateMenu()
  {
    // Overlays take the input first. entryChosen is checked after them, so when settings, help or
    // the exit prompt close, the next update also removes this menu.
    if ( this.settingsOpen )
    {
      updateSettings();
      return;
    }
    if ( this.showHelp )
    {
      updateHelp();
      return;
    }
    if ( this.confirmExit )
    {
      handleExitConfirm();
      return;
    }
    if ( this.entryChosen )
    {
      engine.setScreen( null, true );
      return;
    }
    // Keys 12 to 15 pick entries 1 to 4 of the current tab directly. Example: key 14 on the second
    // tab sends code 13.
    if ( engine.pressed( 12, true ) )
    {
      onMenuSelect( this.menuY * 10 + 1 );
      return;
    }
    if ( engine.pressed( 13, true ) )
    {
      onMenuSelect( this.menuY * 10 + 2 );
      return;
    }
    if ( engine.pressed( 14, true ) )
    {
      onMenuSelect( this.menuY * 10 + 3 );
      return;
    }
    if ( engine.pressed( 15, true ) )
    {
      onMenuSelect( this.menuY * 10 + 4 );
      return;
    }
    if ( engine.pressed( 0, true ) )
    {
      this.selectedIndex -= 1;
      if ( this.selectedIndex < 1 )
      {
        // Moving up from entry 1 wraps to the last non-null entry of the tab.
        for ( int entry = MENU_ITEMS[this.menuY].length - 1; entry > 0; entry-- )
        {
          if ( MENU_ITEMS[this.menuY][entry] != null )
          {
            this.selectedIndex = entry;

            return;
          }
        }
      }
      return;
    }
    if ( engine.pressed( 1, true ) )
    {
      this.selectedIndex += 1;
      // Moving down onto the null that ends the row wraps back to entry 1.
      if ( MENU_ITEMS[this.menuY][this.selectedIndex] == null )
      {
        this.selectedIndex = 1;
      }
      return;
    }
    // Changing tab always returns the selection to entry 1.
    if ( engine.pressed( 2, true ) )
    {
      this.menuY -= 1;
      this.selectedIndex = 1;
      if ( this.menuY < 0 )
      {
        this.menuY = MENU_ITEMS.length - 1;
      }
      return;
    }
    if ( engine.pressed( 3, true ) )
    {
      this.menuY += 1;
      this.selectedIndex = 1;
      if ( this.menuY >= MENU_ITEMS.length )
      {
        this.menuY = 0;
      }
      return;
    }
    if ( ( engine.pressed( 4, true ) ) || ( engine.pressed( 9, true ) ) )
    {
      onMenuSelect( this.menuY * 10 + this.selectedIndex );
      return;
    }
    if ( engine.pressed( 10, true ) )
    {
      engine.setScreen( null, true );

      return;
    }
    engine.keyPending = false;
  }

  /**
   * Starts the worker on the first update. While an error shows, confirm returns to a fresh title
   * screen; during the download stage, back abandons the worker and returns to the title.
   */
  public final void updateLoading()
  {
    if ( this.worker == null )
    {
      this.worker = new Thread( this );
      this.worker.start();
    }
    if ( this.hasError )
    {
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        GameEngine.engine.clearScreens();

        GameEngine.engine.setScreen( new GameScreen( (byte) 1), true);
        return;
      }
      // The worker sets stateChanged at each stage change and on errors; it is passed to keyPending
      // once and then cleared.
      GameEngine.engine.keyPending = this.stateChanged;
      this.stateChanged = false;
      return;
    }
    if ( ( this.loadState == 0 ) && ( GameEngine.engine.pressed( 10, true ) ) )
    {
      // Clearing worker makes the thread finish without restoring music or writing state, so
      // prefMusic is restored here from the copy run kept in soundEnabled.
      this.worker = null;

      GameEngine.engine.clearScreens();

      GameEngine.engine.setScreen( new GameScreen( (byte) 1), true);

      prefMusic = this.soundEnabled;

      GameEngine.engine.playSound( 0, 0 );

      return;
    }
    GameEngine.engine.keyPending = this.stateChanged;
    this.stateChanged = false;
  }

  /**
   * startTime is not reset at the phase change, so once phase 1 is set the 1500 ms test already
   * holds, and the loads run on the next update. The title screen is pushed before the loads
   * start.
   */
  public final void updateLogo()
  {
    if ( System.currentTimeMillis() - this.startTime > 2000L && logoPhase == 0 )
    {
      this.logoPhase = 1;
      return;
    }
    if ( System.currentTimeMillis() - this.startTime > 1500L && logoPhase == 1 )
    {
      engine.setScreen( new GameScreen( (byte) 1), true);
      try
      {
        // Failures in these loads are ignored; the title screen is already in place.
        GameEngine.engine.loadPackage( "/1.pkgs" );
        GameEngine.engine.loadSprites();
        GameEngine.engine.loadMap();
      }
      catch ( IOException ignored )
      {
      }

      GameEngine.engine.playSound( 0, 0 );

      return;
    }
    engine.keyPending = false;
  }

  /**
   * Open overlays and prompts take the input in turn. Otherwise the arrow keys cycle the six title
   * entries and confirm acts on the one shown.
   */
  public final void updateSplash()
  {
    if ( this.settingsOpen )
    {
      updateSettings();
      return;
    }
    if ( this.showHelp )
    {
      updateHelp();
      return;
    }
    if ( this.confirmDelete )
    {
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        this.confirmDelete = false;

        GameEngine.clearSave();

        engine.setScreen( new GameScreen( (byte) 3), true);
        return;
      }
      if ( engine.pressed( 10, true ) )
      {
        this.confirmDelete = false;
        return;
      }
      GameEngine.engine.keyPending = false;
      return;
    }
    if ( this.noSaveData )
    {
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        this.noSaveData = false;

        return;
      }
      GameEngine.engine.keyPending = false;
      return;
    }
    if ( this.confirmClear )
    {
      if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
      {
        this.confirmClear = false;
        // Clearing the downloaded data removes record 2, the one sent to the server as level info,
        // and deletes the dir and file record stores. Failures, such as a store that does not
        // exist, are ignored.
        GameEngine.clearRecord( (byte) 2 );
        try
        {
          RecordStore.deleteRecordStore( "dir" );
        }
        catch ( Exception ignored )
        {
        }
        try
        {
          RecordStore.deleteRecordStore( "file" );
        }
        catch ( Exception ignored )
        {
        }
        return;
      }
      if ( engine.pressed( 10, true ) )
      {
        this.confirmClear = false;

        return;
      }
      GameEngine.engine.keyPending = false;

      return;
    }
    if ( handleDirectionalInput( true, MAIN_MENU_LABELS.length, false ) )
    {
      return;
    }
    if ( ( engine.pressed( 4, true ) ) || ( engine.pressed( 9, true ) ) )
    {
      switch ( this.selectedIndex )
      {
        case 0:
          // A new game over an existing save (record 1) asks first; without a save it clears and
          // loads at once.
          if ( GameEngine.readRecord( (byte) 1 ) != null )
          {
            this.confirmDelete = true;
          }
          else
          {
            GameEngine.clearSave();

            engine.setScreen( new GameScreen( (byte) 3 ), true );
          }
          break;
        case 1:
          if ( GameEngine.readRecord( (byte) 1 ) == null )
          {
            this.noSaveData = true;
          }
          else
          {
            engine.setScreen( new GameScreen( (byte) 3 ), true );
          }
          break;
        case 2:
          openSettingsScreen();

          break;
        case 3:
          openHelp( true );

          break;
        case 4:
          openHelp( false );

          break;
        case 5:
          GameEngine.engine.stopSound( 0 );

          // Quit: the music stops and the midlet's canvas reference is dropped.
          TrialMidlet.instance.canvas = null;
          break;
        default:
          break;
      }
      return;
    }
    // holding key 21 long enough offers to clear the downloaded data
    if ( engine.pressed( 21, false ) )
    {
      this.holdCounter += 1;
      if ( this.holdCounter > 50 )
      {
        this.holdCounter = 0;
        this.confirmClear = true;
      }
      return;
    }
    engine.keyPending = false;
  }

  /**
   * Draws the head action over the scene; walking, turning and activation actions draw nothing.
   * Dialog and text boxes also write the returned next-line value into bits 16-23 of the action's
   * state, where processActions reads it on confirm.
   */
  public static final void paintActions( Graphics g )
  {
    if ( ( actionQueue.size() == 0 ) )
    {
      return;
    }
    Object[] action = (Object[]) actionQueue.elementAt( 0 );

    g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
    switch ( ( (Byte) action[0] ).byteValue() )
    {
      case 1:
      {
        byte spriteIndex = ( ( Byte ) action[ 1 ] ).byteValue();
        byte side = ( ( Byte ) action[ 3 ] ).byteValue();
        int state = ( ( Integer ) action[ 4 ] ).intValue();
        // Side 0 pads the text 24 pixels on the left to make room for the speaker, side 1 on the
        // right. bottomAligned and dialogHeight give every page the same box.
        int box = drawTextBox( g, null, ( String ) action[ 2 ], true, false, side == 0 ? 24 : 0, side == 0 ? 0 : 24, dialogHeight, state >> 24, dialogLines );
        action[ 4 ] = new Integer( state & ~0xFF0000 | box & 0xFF0000 );

        int portraitY = box & 0xFFFF;
        Sprite speaker;
        if ( ( speaker = GameEngine.engine.sprites[ spriteIndex ] ) != null )
        {
          // The speaker's frame is drawn from 5 pixels above the box top, at x 3 on the left or 3
          // pixels in from the right edge. Type 2 sprites use the first frame of their sequence;
          // others use their current frame.
          portraitY -= 5;
          int portraitX = side == 0 ? 3 : GameEngine.screenWidth - 3 - speaker.getWidth();
          DirectGraphics dg=DirectUtils.getDirectGraphics(g);
          if ( speaker.type == 2 )
          {
            speaker.source.drawFrame(dg,speaker.frameSequence[0],portraitX,portraitY);
          }
          else {
              speaker.source.drawFrame(dg, speaker.source.frameIndex,portraitX,portraitY);
          }
        }

        drawSoftKeys( g, "\u786e\u5b9a", null );

        return;
      }
      case 2:
      {
        int state = ( ( Integer ) action[ 3 ] ).intValue();
        int box = drawTextBox( g, null, ( String ) action[ 1 ], false, true, 0, 0, 0, state >> 24, pageLines );

        action[ 3 ] = new Integer( state & ~0xFF0000 | box & 0xFF0000 );

        drawSoftKeys( g, "\u786e\u5b9a", null );

        return;
      }
      case 3:
        return;

      case 4:
        return;

      case 5:
        return;

      case 6:
        // Level transfer paints a black screen for as long as that action is at the head.
        g.setColor( 0 );
        g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );

        return;

      case 7:
        return;

      case 8:
      {
        int state = ( ( Integer ) action[ 3 ] ).intValue();
        int box = drawTextBox( g, null, ( String ) action[ 1 ], false, true, 0, 0, 0, state >> 24, pageLines );

        action[ 3 ] = new Integer( state & ~0xFF0000 | box & 0xFF0000 );

        // The page key is offered only while more lines remain; the choice itself is made with key
        // codes 12 and up.
        if ( ( box & 0xFF0000 ) != 0 )
        {
          drawSoftKeys( g, "\u7ffb\u9875", null );
        }

        return;
      }
      case 9:
      {
        int counter;
        if ( ( counter = ( ( Integer ) action[ 1 ] ).intValue() ) % 2 == 0 )
        {
          g.setColor( 0 );
        }
        else
        {
          g.setColor( 16777215 );
        }
        g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );

        return;
      }
      case 10:
        return;

      case 11:
      {
        boolean darken = ( ( Boolean ) action[ 1 ] ).booleanValue();
        int counter = ( ( Integer ) action[ 2 ] ).intValue();
        if ( darken )
        {
          // Alpha is 50*counter for a counter from 0 to 5, so 0 to 250. With darken true the
          // screen darkens step by step; with darken false it lightens.
          fillScreen( g, 50 * counter << 24);
        }
        else
        {
          fillScreen( g, 50 * (5 - counter) << 24);
        }
        return;
      }
      default:
        break;
    }
  }

  // Fills the screen with a colour converted from ARGB 8888 to ARGB 4444, one row at a time.
  private static void fillScreen( Graphics g, int argb )
  {
    DirectGraphics dg=DirectUtils.getDirectGraphics(g);
    short[] row = new short[ GameEngine.screenWidth ];
    // Each byte keeps its top four bits. Example: alpha 200 (0xC8) over black gives 0xC000. For
    // large alpha the arithmetic shift fills the upper bits with ones, but the short cast keeps
    // only the low 16.
    int pixel =
      ( argb & 0xF0) >> 4|
      ( argb & 0xF000) >> 8|
      ( argb & 0xF00000) >> 12|
      ( argb & 0xF0000000) >> 16;

    for ( int x = 0; x < row.length; x++ )
    {
      row[x] = ( short ) pixel;
    }
    for ( int y = 0; y < GameEngine.screenHeight; y++ )
    {
      // The same one-row buffer is drawn at every y.
      dg.drawPixels(row, true, 0, GameEngine.screenWidth, 0, y, GameEngine.screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  }

  /**
   * Parses a level package into mapBytes, mapNames, mapData and mapInfo. Layout: three fixed
   * marker bytes, a type byte, the total length as an int, and two ignored shorts. Next come a
   * short-length map block, an ignored short, a name count, that many UTF names, and that many
   * short-length data blocks in name order.
   */
  private void parsePackage( byte[] bytes ) throws Exception
  {
    try
    {
      DataInputStream stream = new DataInputStream( new ByteArrayInputStream( bytes ) );
      // A wrong marker, length or checksum, or any read past the end, all surface as the same
      // format error in the catch below.
      if ( bytes[0] == 82 && bytes[1] == 80 && bytes[2] == 71 )
      {
        stream.skip( 3L );
        byte type = stream.readByte();
        int totalLength = stream.readInt();
        stream.readShort();
        stream.readShort();

        if ( type != 0 )
        {
          // A non-zero type carries a UTF message. This exception is not an IOException, so it
          // passes the catch below and syncWithServer shows the server's text.
          throw new Exception( stream.readUTF() );
        }
        if ( bytes.length != totalLength )
        {
          throw new IOException();
        }
        if ( checksum( bytes ) != 0 )
        {
          throw new IOException();
        }
        // Lengths are read as unsigned shorts, so a block can hold up to 65535 bytes.
        this.mapBytes = new byte[ stream.readShort() & 0xFFFF ];
        stream.readFully( this.mapBytes );

        int saveIndex = -1;
        Vector names = new Vector();
        stream.readShort();
        short namesCount = stream.readShort();
        for ( int k = 0; k < namesCount; k++ )
        {
          String name = stream.readUTF();
          names.addElement( name );
          if ( name.equals( "save" ) )
          {
            saveIndex = k;
          }
        }

        Vector chunks = new Vector();
        for ( int m = 0; m < namesCount; m++ )
        {
          byte[] tmp = new byte[ stream.readShort() & 0xFFFF ];
          stream.readFully( tmp );
          chunks.addElement( tmp );
        }

        // the "save" entry is kept apart from the map files
        if ( saveIndex != -1 )
        {
          this.mapInfo = ( byte[] ) chunks.elementAt( saveIndex );
          names.removeElementAt( saveIndex );
          chunks.removeElementAt( saveIndex );
        }
        this.mapNames = new String[ names.size() ];
        this.mapData = new Object[ chunks.size() ];

        names.copyInto( this.mapNames );
        chunks.copyInto( this.mapData );
        return;
      }
      throw new IOException();
    }
    catch ( IOException e )
    {
      throw new Exception( "地图格式不正确，可能是传输过程中发生了网络错误，请稍后重试！" );
    }
  }

  /**
   * Acts on the code tab*10 + entry. Codes 1 to 4 push the status, equipment, skills or bag
   * screen; 11 saves and queues the result as a notice; 12 and 13 open settings or help over the
   * menu; 14 opens the exit prompt. entryChosen is set first, whichever code arrives.
   */
  private void onMenuSelect( int itemCode )
  {
    this.entryChosen = true;
    switch ( itemCode )
    {
      case 1:
        engine.setScreen( new GameScreen( (byte) 5 ), true );
        return;
      case 2:
        engine.setScreen( new GameScreen( (byte) 6 ), true );
        return;
      case 3:
        engine.setScreen( new GameScreen( (byte) 7 ), true );
        return;
      case 4:
        engine.setScreen( new GameScreen( (byte) 8 ), true );
        return;
      case 11:
      {
        boolean saved = GameEngine.engine.saveAll();
        enqueueAction( new Object[]
        {
          new Byte( (byte) 2 ), saved ? "游戏保存成功" : "存盘失败，存储空间可能不足。", new Byte( (byte) -1 )
        } );
        return;
      }
      case 12:
        GameEngine.engine.finishAction();

        openSettingsScreen();
        return;
      case 13:
        GameEngine.engine.finishAction();

        openHelp( true );
        return;
      case 14:
        this.confirmExit = true;
        break;
      default:
        break;
    }
  }

  /**
   * Returns a value from min to max inclusive. nextInt modulo the span lies between -(span-1) and
   * span-1, and negative remainders are flipped. Example: 4 to 7 has span 4, so a remainder
   * magnitude of 0 to 3 gives 4 to 7.
   */
  public static final int randomRange( int min, int max )
  {
    int i;
    if ( ( i = random.nextInt() % (max - min + 1)) < 0 )
    {
      i = -i;
    }
    return min + i;
  }

  /**
   * Moves every non-zero bag entry down over the zero entries before it, keeping their order, and
   * returns how many non-zero entries there are, which is also the first index past the packed
   * run. Example: 0, A, 0, B puts A and B into slots 0 and 1 and returns 2. This method does not
   * write the slots from the returned index on.
   */
  public static final int compactInventory()
  {
    int j = 0;

    int k = 0;
    for ( int i = 0; i < GameEngine.inventory.length; i++ )
    {
      if ( GameEngine.inventory[i] != 0 )
      {
        j++;
        if ( k != 0 )
        {
          GameEngine.inventory[(i - k)] = GameEngine.inventory[i];
        }
      }
      else
      {
        k++;
      }
    }

    return j;
  }

  /**
   * Worker body, with music off while it runs. musicEnabled chooses the mode. When set by
   * startReload, it reloads the package and the map for the current level. Otherwise it prepares a
   * load and fetches the level from the server when the local data does not match.
   */
  public final void run()
  {
    try
    {
      GameEngine.engine.stopSound( 0 );

      // The music preference is kept in soundEnabled and prefMusic is forced off while loading.
      // The finally block, or a cancelling updateLoading, restores it.
      this.soundEnabled = prefMusic;

      prefMusic = false;
      if ( this.musicEnabled )
      {
        GameEngine.engine.releaseMedia();

        System.gc();

        GameEngine.engine.loadPackage( "/1.pkgs" );
        GameEngine.engine.initWorld();

        GameEngine.engine.stage = 0;
        // The low four bits of saveHeader select the difficulty.
        GameEngine.engine.setDifficulty( GameEngine.saveHeader & 0xF );

        GameEngine.engine.loadMap();
        GameEngine.engine.activate( GameEngine.engine.sprites[0], true );
      }
      else
      {
        GameEngine.engine.prepareLoad();
        short playerLevel;
        // Level 1 needs no download. For other levels, a download is made unless the level of the
        // installed map equals it; with no installed map that value is 1.
        if ( ( playerLevel = ( short ) ( GameEngine.saveHeader >> 4 & 0xFFF ) ) != 1 )
        {
          byte[] installedMap;
          // Example: saveHeader 0x0053 is level 5, with 3 in the low bits.
          short installedLevel = ( installedMap = GameEngine.readInstalledMap() ) == null ? ( short ) 1 : GameEngine.readLevel( installedMap, 0 );
          // On a mismatch the download sends the installed level along with record 2. A false
          // return means the error message is already set.
          if ( playerLevel != installedLevel && !syncWithServer( playerLevel, installedLevel, GameEngine.readRecord( (byte) 2 ) ) )
          {
            return;
          }
        }
        if ( this.worker != Thread.currentThread() )
        {
          return;
        }
        // Stage 2 is shown while finishLoading runs.
        this.loadState = 2;
        this.stateChanged = true;

        GameEngine.engine.finishLoading();
      }
    }
    catch ( Exception e )
    {
      // Any exception that escapes the steps above shows a fixed load error instead of its own
      // text.
      this.errorMessage = "载入数据错误！";
      this.hasError = true;
      this.stateChanged = true;

      return;
    }
    finally
    {
      // Only the thread still registered as the worker restores music and writes state; a
      // cancelled thread leaves that to updateLoading.
      if ( this.worker == Thread.currentThread() )
      {
        prefMusic = this.soundEnabled;

        GameEngine.writeState();

        GameEngine.engine.playSound( 0, 0 );
      }
    }

    // Reached only when no error or cancellation returned early; the loading screen then removes
    // itself.
    GameEngine.engine.setScreen( null, true );
  }

  /**
   * Copies param with an Integer 0 appended as the action's working state and queues the copy.
   * Example: {2, text, -1} becomes {2, text, -1, 0}, a notice with no timeout and page state 0.
   */
  public static final void enqueueAction( Object[] param )
  {
    Object[] action = new Object[param.length + 1];

    System.arraycopy( param, 0, action, 0, param.length );

    action[param.length] = new Integer( 0 );

    actionQueue.addElement( action );

    GameEngine.engine.finishAction();
  }

  /**
   * Sells bag slot selectedIndex for getItemPrice. A stack of type 4, 5 or 6 loses one unit.
   * Equipment leaves the bag.
   */
  private void sellItem()
  {
    int item;
    byte itemType = getItemType( item = GameEngine.inventory[this.selectedIndex]);

    int price = getItemPrice( item );
    if ( ( itemType >= 0 ) && ( itemType <= 3 ) )
    {
      removeSelectedItem();
    }
    else
    {
      int count;
      if ( ( itemType == 4 ) || ( itemType == 5 ) || ( itemType == 6 ) )
      {
        if ( ( count = getItemCount( item ) ) > 1 )
        {
          GameEngine.inventory[this.selectedIndex] = makeStack( item, count - 1 );
        }
        else {
          removeSelectedItem();
        }
      }
    }
    GameEngine.money += price;
  }

  /**
   * Keeps only the id byte and writes count into bits 16-23, dropping any quality or bonus bits.
   * Example: id 2 with count 3 is 0x02030000. The count must fit the field's 0 to 255; buyItem
   * stops stacks at 99.
   */
  public static final int makeStack( int item, int count )
  {
    return item & 0xFF000000 | count << 16;
  }

  /**
   * Switches this loading screen to run's reload mode and shows the loading stage from the start
   * instead of the download stage.
   */
  public final void startReload()
  {
    this.musicEnabled = true;

    this.loadState = 2;
  }

  /**
   * Up/down move the cursor over four rows. Left and right both flip a switch, and they step
   * difficulty down or up through 0 to 3 with wraparound. Confirm copies the four values into the
   * preferences, starts or stops the music to match, and writes state; back drops the edits.
   */
  public final void updateSettings()
  {
    if ( handleDirectionalInput( false, 4, true ) )
    {
      return;
    }
    if ( GameEngine.engine.pressed( 2, true ) )
    {
      switch ( SETTING_INDICES[this.settingsCursor] )
      {
        case 0:
          this.musicEnabled = (!this.musicEnabled);
          break;
        case 1:
          this.soundEnabled = (!this.soundEnabled);
          break;
        case 2:
          this.vibrationEnabled = (!this.vibrationEnabled);
          break;
        case 3:
          this.difficulty = (byte) (this.difficulty - 1);
          if ( this.difficulty < 0 )
          {
            this.difficulty = 3;
          }
          break;
        default:
          break;
      }

      return;
    }
    if ( GameEngine.engine.pressed( 3, true ) )
    {
      switch ( SETTING_INDICES[this.settingsCursor] )
      {
        case 0:
          this.musicEnabled = (!this.musicEnabled);
          break;
        case 1:
          this.soundEnabled = (!this.soundEnabled);
          break;
        case 2:
          this.vibrationEnabled = (!this.vibrationEnabled);
          break;
        case 3:
          this.difficulty = (byte) (this.difficulty + 1);
          if ( this.difficulty > 3 )
          {
            this.difficulty = 0;
          }
          break;
        default:
          break;
      }

      return;
    }
    if ( ( GameEngine.engine.pressed( 4, true ) ) || ( GameEngine.engine.pressed( 9, true ) ) )
    {
      prefMusic = this.musicEnabled;
      if ( prefMusic )
      {
        GameEngine.engine.playSound( 0, 0 );
      }
      else
      {
        GameEngine.engine.stopSound( 0 );
      }
      prefSound = this.soundEnabled;

      prefVibration = this.vibrationEnabled;

      prefDifficulty = this.difficulty;

      GameEngine.writeState();

      this.settingsOpen = false;

      return;
    }
    if ( GameEngine.engine.pressed( 10, true ) )
    {
      this.settingsOpen = false;

      return;
    }
    GameEngine.engine.keyPending = false;
  }

    /**
     * Rederives stats 4 to 9 of the working stats from the gear now chosen for each slot, using 0
     * for empty slots.
     */
    private void refreshEquipStats()
    {
        int k[] = new int[4];
        for (int i = 0; i < 4; i++)
            if (equipSlots[i] == -1)
                k[i] = 0;
            else
                k[i] = equipmentItems[equipSlots[i]];

        applyEquipmentStats(stats, k);
    }

    /**
     * Acts on bag slot selectedIndex. Equipment swaps with the worn item of its type, and the old
     * item takes over its bag slot; when nothing was worn, the slot is removed. Consumables are
     * used one unit at a time. Both paths fill in the result box texts.
     */
    private void equipOrUseItem() {
        int itemRef = GameEngine.inventory[selectedIndex];
        byte itemCategory = getItemType(itemRef);
        if (itemCategory >= 0 && itemCategory <= 3) {
            int oldEquipRef = GameEngine.eq[itemCategory];
            GameEngine.eq[itemCategory] = itemRef;
            // The change is computed on a copy, so att still holds the old values for the
            // comparison below.
            short[] tempStats = new short[GameEngine.att.length];
            System.arraycopy(GameEngine.att, 0, tempStats, 0, GameEngine.att.length);
            if (oldEquipRef != 0) {
                applyItemBonus(itemCategory, oldEquipRef, true, tempStats);
                GameEngine.inventory[selectedIndex] = oldEquipRef;
            } else {
                removeSelectedItem();
            }
            applyItemBonus(itemCategory, itemRef, false, tempStats);
            applyEquipmentStats(tempStats, GameEngine.eq);
            StringBuffer statBuf = new StringBuffer();
            // Only changed stats are listed, each followed by a separator that is trimmed from the
            // end. A gain gets a plus sign; a loss carries its own minus. Example: stat 6 going
            // from 15 to 20 gives its name followed by +5.
            for (int i = 0; i < tempStats.length; i++) {
                String sign = " ";
                if (GameEngine.att[i] < tempStats[i])
                    sign = " +";
                if (GameEngine.att[i] != tempStats[i]) {
                    statBuf.append(ATTR_NAMES[i]).append(sign).append(tempStats[i] - GameEngine.att[i]).append("\uff0c");
                }
            }

            if (statBuf.length() > 0) {
                statBuf.deleteCharAt(statBuf.length() - 1);
            } else {
                statBuf.append("无变化");
            }

            statusText = getItemName(itemRef) + "\u5df2\u88c5\u5907";
            detailText = statBuf.toString();
            GameEngine.att = tempStats;
            itemActionDone = true;
            return;
        }
        if (itemCategory == 4 || itemCategory == 5 || itemCategory == 6) {
            int quantityGained = useConsumable(selectedIndex);
            itemActionDone = true;
            statusText = getItemName(itemRef) + "\u5df2\u4f7f\u7528";

            if (itemCategory == 4) {
                detailText = "\u751f\u547d +" + quantityGained;
            } else if (itemCategory == 5) {
                detailText = "\u5185\u529b +" + quantityGained;
            } else if (itemCategory == 6) {
                // For type 6, the low 16 bits carry the hp gain and the high 16 bits the energy
                // gain.
                detailText = "\u751f\u547d +" + (short) quantityGained + "\uff0c\u5185\u529b +" + (short) (quantityGained >> 16);
            }

            // The last unit empties the slot, which is then removed from the list.
            if (GameEngine.inventory[selectedIndex] == 0) {
                removeSelectedItem();
            }
        }
    }

    // Returns the amount restored; for the mixed item the energy gain is in the upper 16 bits.
    public static final int useConsumable(int idx) {

        int itemRef = GameEngine.inventory[idx];
        byte itemPower = ITEM_VALUES[(itemRef >> 24) & 0xff];
        byte itemCategory = getItemType(itemRef);
        int totalGained;
        // Types 4 and 5 add the item's value and cap the result at the maximum in stat 4 or 5.
        // Example: hp 40 of 51 with value 20 ends at 51 and returns 11.
        if (itemCategory == 4) {
            short oldHp = GameEngine.hp;
            GameEngine.hp += itemPower;
            if (GameEngine.hp > GameEngine.att[4]) {
                GameEngine.hp = GameEngine.att[4];
            }
            totalGained = GameEngine.hp - oldHp;
        } else if (itemCategory == 5) {
            short oldEnergy = GameEngine.energy;
            GameEngine.energy += itemPower;
            if (GameEngine.energy > GameEngine.att[5]) {
                GameEngine.energy = GameEngine.att[5];
            }
            totalGained = GameEngine.energy - oldEnergy;
        } else {
            short oldHp = GameEngine.hp;
            short oldEnergy = GameEngine.energy;
            // Type 6 restores its value as a percentage of each maximum, rounded down. Example:
            // maxima of 51 and 15 at 60 percent give 30 and 9 before capping.
            int hpGain = (GameEngine.att[4] * itemPower) / 100;
            int energyGain = (GameEngine.att[5] * itemPower) / 100;
            GameEngine.hp += hpGain;
            if (GameEngine.hp > GameEngine.att[4]) {
                GameEngine.hp = GameEngine.att[4];
            }
            GameEngine.energy += energyGain;
            if (GameEngine.energy > GameEngine.att[5]) {
                GameEngine.energy = GameEngine.att[5];
            }
            totalGained = ((GameEngine.energy - oldEnergy) << 16) + (GameEngine.hp - oldHp);
        }

        // The last unit of a stack empties its slot.
        int qty = getItemCount(itemRef);
        qty--;
        if (qty == 0) {
            GameEngine.inventory[idx] = 0;
        } else {
            GameEngine.inventory[idx] = makeStack(itemRef, qty);
        }
        return totalGained;
    }
}
