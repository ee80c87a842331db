/*
 * Runs the whole game on one MIDP Canvas. A thread started in the constructor loops at frameDelay,
 * calling updateGame while gameState is between 10 and 99 and driving the splash and title screens
 * otherwise; keyPressed and paint branch on the same gameState to route input and draw layers. In
 * field play the hero and sprites move over a two-layer tile map, and scripts fire from trigger
 * cells or touched NPCs. Scripts are lists of one-character commands that stepScript runs one per
 * frame while sceneMode is 3; a command pauses the script by switching sceneMode to 4 until a
 * dialog, timed text or walk hands control back. Battles run as a chain of effect codes 50 to 58:
 * setEffect starts each one, tickEffect advances it and endEffect starts the next. Settings, saves
 * and downloaded map packs live in record stores, and map packs and forum texts arrive over HTTP
 * through onProgress, with netMode telling which request is pending.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable, CommandListener,
		DownloadListener, EventHandler {
	/**
	 * Set from the third argument of the scene-loading script command; 1 makes paint load the
	 * alternate battle background image, and any other value loads the default.
	 */
	public int bgVariant = 0;
	/**
	 * loadTotal is the script line count the loading bar measures scriptPos against, and 0 hides
	 * the bar; loadDots cycles 1 to 3 on each paint of the loading screen.
	 */
	public int loadTotal, loadDots = 1;
	/**
	 * State that the pause screen (state 38) returns to when key 21 is pressed.
	 */
	public static byte resumeState;
	public static boolean flagOn = true;
	/**
	 * The two pages behind title entries 3 and 4, picked as menuIndex - 3 and wrapped to 146
	 * pixels into a self-scrolling list.
	 */
	static final String[] helpTexts = {
			"\n\n         - 塔利亚传说 -\n\n"
					+ "      塔利亚大陆流传着一个古老的传说：王国的公主被魔王诅咒变成了石像，塔利亚大陆再次陷入危机。"
					+ "勇者亚奇担负起拯救世界的使命，拿起长剑踏上拯救公主的征程。揭穿魔王的阴谋，粉碎魔王的野心。"
					+ "游戏剧情大气曲折，画面鲜艳，构造了一个梦幻般的世界。"
					+ "\n\n          - 按键说明 -\n \n移动：\n    方向键 或 2,4,6,8\n\n"
					+ "取消及系统菜单：\n    左功能键\n\n确定及游戏菜单：\n    右功能键"
					+ "\n\n 打开宝箱/对话和给东西：\n    5键或中间键\n",
			"\n\n         - 塔利亚传说 -\n\n版本号：1.0\n蓝海信息有限公司\n客服电话：\n000-000-0000\n"
					+ "客服email：\nservice@lanhai.example\n\n青石科技有限公司\n公司网址:\n"
					+ "http://www.qingshi.example\n\n         青石版权所有" };
	/**
	 * Order matters: keyPressed in state 101 acts on the selected index, and refreshSoundLabel
	 * rewrites entry 2 to show the sound state.
	 */
	static final String[] menuItemsMain = { "新的历程", "旧的回忆", "音效：", "游戏帮助",
			"关于游戏", "退出游戏" };
	/**
	 * Indices 0 to 4 match the cases of the statusMenu branch in handle.
	 */
	static final String[] menuItemsStatus = { "状态", "物品", "装备", "武术", "系统" };
	static final String[] statusLabels = { "经验：", "金钱：", "生命：", "法力：",
			"武器：", "护具：", "攻/防：" };
	/**
	 * Indices match the systemMenu branch in handle: 0 saves, 1 returns to the title, 2 toggles
	 * sound, 3 saves and then returns.
	 */
	static final String[] saveMenuItems = { "保存游戏", "返回主菜单", "音效：",
			"保存并退出" };
	/**
	 * In handle the selected index decides the action, not the label: 0 attacks, 1 opens the skill
	 * menu, 2 rolls a defensive turn and opens the item list, 3 tries to flee.
	 */
	static final String[] battleMenuItems = { "战斗", "物品", "防御", "撤退" };
	static final String[] attackMenuItems = { "攻击", "武术" };
	/**
	 * The index is the item id stored in itemList; buildItemMenu keeps only the text before the
	 * first '-' as the item's name.
	 */
	static final String[] shopItemNames = { "生命草 - 30钱", "补给丸 - 80钱",
			"魔法参 - 30钱", "仙灵丹 - 80钱", "轮回圣水 - 400钱" };
	static final String[] shopItemKeys = { "生命草", "补给丸", "魔法参", "仙灵丹",
			"轮回圣水" };
	/**
	 * Buy price per item id; selling an item back pays half, rounded down, so 80 gives 40.
	 */
	static int[] shopItemPrices = { 30, 80, 30, 80, 400 };
	/**
	 * Effect text per item id, matching applyItemEffect: ids 0 to 3 restore a fixed amount of HP
	 * or MP and id 4 fills both.
	 */
	static final String[] recoverItemNames = { "补100点生命值", "补300点生命值", "补100点法力值",
			"补300点法力值", "全部补满" };
	static final String[] yesNoItems = { "是", "否" };
	/**
	 * The equipment id indexes names, prices and both bonus tables. Ids 0 to 4 carry an attack
	 * bonus only and ids 5 to 9 a defence bonus only, which is how the equip-change confirmation
	 * tells weapons from armour.
	 */
	static final String[] equipNames = { "黑铁之剑", "精钢之剑", "骑士长剑", "爱德华之剑",
			"勇气之剑", "逍遥之衫", "钢铁之铠", "骑士盔甲", "爱德华之铠", "塔利亚之铠" };
	/**
	 * Buy price per equipment id; buildShopMenu and the sale handler pay half of it back.
	 */
	static final int[] equipPrices = { 500, 1000, 1500, 3000, 5000, 300, 600,
			1000, 2000, 5000 };
	static final String[] powerBonusNames = { "攻击力10", "攻击力20", "攻击力30", "攻击力40",
			"攻击力50", "防御力10", "防御力20", "防御力30", "防御力40", "防御力50" };
	/**
	 * Added to hero.attack while that id is worn as the weapon; levelUp subtracts it before
	 * scaling and adds it back afterwards.
	 */
	static final int[] attackBonuses = { 50, 80, 150, 200, 300, 0, 0, 0, 0, 0 };
	static final int[] defenseBonuses = { 0, 0, 0, 0, 0, 30, 50, 100, 150, 200 };
	/**
	 * The skill id indexes names, MP costs, fixed damage and descriptions; skillList holds the ids
	 * the hero has learned.
	 */
	static final String[] skillNames = { "落石术", "冰封术", "暴炎术", "狂风术", "山崩地裂",
			"冰封万里", "龙卷风", "天罚" };
	/**
	 * MP spent by startSkill; the spell menu refuses a skill when hero.mp is below its cost.
	 */
	static final int[] skillCosts = { 20, 30, 60, 100, 150, 250, 400, 600 };
	/**
	 * Damage dealt by the skill, copied into damageToEnemy in place of a rolled value.
	 */
	static final int[] skillPower = { 50, 100, 180, 280, 400, 600, 1000, 2000 };
	static final String[] skillDescriptions = { "攻:50 法:-20", "攻:100 法:-30",
			"攻:180 法:-60", "攻:280 法:-100", "攻:400 法:-150", "攻:600 法:-250",
			"攻:800 法:-400", "攻:1000 法:-600" };
	static final String[] shopActionNames = { "购买物品", "卖出物品" };
	static final String[] equipActionNames = { "购买装备", "卖出装备" };
	static final String[] loadingTexts = { "正在加载中LOAD..." };
	static final String[] inputLabels = { "作者名字：", "发言内容：" };
	static final String[] forumTitles = { "江湖告示", "游戏论坛", "发表言论", "论坛精华" };
	static final String[] elementNames = { "金", "木", "土", "水", "火" };
	/**
	 * Base of every HTTP request; query parameters or a map file name are appended to it directly.
	 */
	static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
	// 游戏状态
	static byte gameState;

	private Thread gameThread;

	/**
	 * Set to 50 for the splash and title and to 80 by beginGame. updateGame also adds it to the
	 * message and fade timers, so those durations count in milliseconds of nominal frame time.
	 */
	public static int frameDelay; // 每帧毫秒数

	// 字体
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	// 启动画面
	Image titleImage, adImage, pointerImage, splashImage;
	int menuIndex;
	/**
	 * Both persist as the two bytes of record 1 in store ST; a soundOn of 1 means music plays.
	 */
	static byte savedFlag, soundOn;
	// 主菜单
	String spaceText = " ";
	ListMenu storyMenu, mainMenu;
	public static SoundPlayer bgMusic;
	// 命令
	Command backCommand = new Command("返回", Command.BACK, 0);
	Command sendCommand = new Command("发送", Command.SCREEN, 0);
	Command nextPageCommand = new Command("下一页", Command.SCREEN, 0);
	Command prevPageCommand = new Command("上一页", Command.SCREEN, 0);
	// 提交表单控件
	TextField nameField, messageField;
	// 缓存数据
	static ResourceArchive currentMap, commonPack;
	// 图片缓存
	static byte cacheCount, cacheSize = 6;
	/**
	 * Parallel to cacheImages: the name in a slot identifies the frames in the same slot, and
	 * cacheCount counts filled slots from zero.
	 */
	static String[] cacheNames = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];
	// 常用颜色值
	static int hpColor = 0xff0000, mpColor = 0xC55926, whiteColor = 0xFFFFFF;
	/**
	 * 19 when an item is used in battle, 24 when used from the status menu. It picks the
	 * confirmation state (26 or 23), the state to return to, and whether item 5 is refused.
	 */
	byte useReturnState;
	/**
	 * Set to -1 once endEffect runs; tickEffect advances whichever code is stored here.
	 */
	static int currentEffect; // 当前播放的效果
	/**
	 * Drawing flags read by drawBattle, raised by setEffect and lowered by endEffect as the battle
	 * chain moves on; effectPlaying marks a spell animation in progress.
	 */
	boolean heroHitShow, damageShow, dodgeShow, dodgeEnemy, flashing,
			effectPlaying;
	/**
	 * Filled by prepareBattleStats; damageToEnemy is subtracted when effect 53 ends and
	 * damageToHero when effect 55 ends.
	 */
	int heroAttackRoll, heroDefenseRoll, enemyAttackRoll, enemyDefenseRoll,
			damageToEnemy, damageToHero;
	/**
	 * Skill id of the last spell cast; drawBattle uses it to pick the animation layout.
	 */
	int selectedSkill;
	/**
	 * Frames cut from the map's tile sheet; a tile byte v draws tileImages[v - 1], and 0 draws
	 * nothing.
	 */
	Image[] tileImages;
	/**
	 * Off-screen copies of the visible tiles, one tile wider and taller than the view, kept in
	 * step by updateDrawCache and redrawCache.
	 */
	Image mapBuffer, rowBuffer;
	/**
	 * Re-added as element 0 of sprites whenever a map scene loads; canMove relies on the hero
	 * sitting at list position 0.
	 */
	static CharacterSprite hero;
	static Vector sprites = new Vector();
	String mapName = null;
	/**
	 * Each map cell stores one byte per layer: layer 0 is drawn below the sprites and layer 1
	 * above them.
	 */
	byte layerCount = 2;
	/**
	 * Pixel offset of the map against the screen, kept at zero or below; world x plus mapOffsetX
	 * gives screen x.
	 */
	int mapOffsetX, mapOffsetY;
	/**
	 * mapScript is the script that loaded the current scene and is written to saves; mapTexts
	 * holds the trigger script names read from the map record.
	 */
	String mapScript, mapTexts[];
	/**
	 * mapTextIds holds the cell index of each trigger; visibleCols and mapCellCountY count the
	 * whole tiles that fit in 176 by 224 pixels.
	 */
	int mapTextIds[], mapDataOffset, mapCols, mapRows, tileWidth, tileHeight,
			visibleCols, mapCellCountY;
	/**
	 * Movement flags are set on key press, and every one of them is cleared on any release.
	 * inputLocked drops all key presses while a camera pan or a battle setup runs.
	 */
	boolean keyUp, keyDown, keyLeft, keyRight, inputLocked, keyFire,
			cheatFlag;
	/**
	 * effectTick counts frames since the current effect started; while effectActive is true,
	 * updateGame calls tickEffect every frame.
	 */
	int effectTick;
	boolean effectActive;
	/**
	 * The spriteIndex id, not the list position, of the NPC last touched or fought; -1 when there
	 * is none.
	 */
	int blockingNpc;
	/**
	 * The cell that stopped the last canMove call; blocked is true only when a tile, rather than a
	 * sprite, stopped it.
	 */
	int probeTile;
	boolean blocked;
	static Image effectBg, bottomImage;
	static Image[] effectImages = new Image[2];
	static Image hpImage, battleBg;
	/**
	 * mapReadPos is the byte cursor readMapByte advances through currentMap.data; startupTick
	 * counts frames since startLoading and also paces the splash.
	 */
	int mapReadPos, startupTick;
	/**
	 * Number of frames the star key has been held, counted by handleScrollInput while keyFire is
	 * set; key 0 turns it into gold.
	 */
	int holdTicks;
	/**
	 * One downloader shared by all requests; beginGame makes this canvas its listener, so results
	 * come back through onProgress.
	 */
	static Downloader http = new Downloader();
	String mapPath = null, overlayText = null;
	Image[] loadedImages;
	/**
	 * When true, the next message to expire either resumes the field on the current map or returns
	 * to the title.
	 */
	boolean reconnectPending;
	/**
	 * Cell under the hero's hit-box centre at the previous step; a trigger fires only when the
	 * hero steps onto a different cell.
	 */
	int lastCell;
	String mapKey;
	/**
	 * npcKeys holds npcCount cell indices registered by script command R; inNpcArea records
	 * whether the hero's last step ended on one of those cells.
	 */
	byte npcCount;
	boolean inNpcArea;
	int[] npcKeys = new int[10];
	/**
	 * mapFileSaved is the archive name saved with the game. mapNameCache is the archive currently
	 * open, and a single space forces the next enterMap to reload.
	 */
	String mapFileSaved, mapNameCache = " ";
	/**
	 * weaponSlot and armorSlot are positions in equipSlots, -1 when nothing is worn; spriteCounter
	 * is the last id given to a spawned NPC.
	 */
	int weaponSlot = -1, armorSlot = -1, spriteCounter;
	byte statusSelection;
	/**
	 * True between loadGame and endScript: the scene script runs again first, and then endScript
	 * moves the hero back to the saved position.
	 */
	boolean hasSave;
	int savedOffsetX, savedOffsetY, savedHeroX, savedHeroY, savedScreenX,
			savedScreenY;
	byte savedHeroDir;
	Random random = new Random();
	/**
	 * mapDirty records that a script changed tile bytes; showArrow shows the pointer under the
	 * battle menu.
	 */
	boolean mapDirty, showArrow;
	/**
	 * 0 map download, 1 notice, 2 sending a message, 3 message list; onProgress picks its text and
	 * its result handling from this value.
	 */
	static byte netMode;
	/**
	 * Zero-based; requests ask for page forumPage + 1.
	 */
	int forumPage = 0;
	/**
	 * Set to 1 after the hero loses a battle; while it is 1, the end of intro effect 51 goes
	 * straight on to effect 54, the enemy's turn.
	 */
	byte endingFlag;
	/**
	 * Item ids stored as decimal strings; addItem keeps the list at no more than 30 entries.
	 */
	static Vector itemList = new Vector();
	/**
	 * Learned skill ids. Unused slots hold -1, so addSkill's duplicate search cannot match them.
	 */
	static byte[] skillList;
	/**
	 * Owned equipment ids in the order they were gained; weaponSlot and armorSlot refer to
	 * positions here, not to ids.
	 */
	static byte[] equipSlots;
	byte skillCount, equipCount;
	/**
	 * expNeeded is the previous level threshold, which expForNextLevel scales; comboCount counts
	 * star-key presses since key 2 was last pressed.
	 */
	int expNeeded, gold, comboCount;
	// 商店
	int shopLimit;
	ListMenu loadingMenu, statusMenu, itemDetail, useMenu, systemMenu, textMenu,
			messageBox, battleMenu, attackMenu, buyItemMenu, sellItemMenu,
			shopMenu, shopCategoryMenu, confirmMenu, skillListMenu,
			changeMenu, spellMenu, buyMenu, sellMenu, helpMenu;
	/**
	 * Lines of the open guide, shown pageCount at a time from guidePage.
	 */
	static String[] guideLines;
	String guideTitle;
	/**
	 * guideIndex 1 draws the dialog in the upper half of the screen; guideFrame cycles 0 to 4 to
	 * bob the image under the text.
	 */
	int guideIndex, guideFrame;
	/**
	 * State 14 shows its text until fadeTimer, raised by frameDelay each frame, reaches
	 * fadeDuration.
	 */
	int fadeDuration, fadeTimer;
	/**
	 * The overlay message stays until messageElapsed reaches messageDuration; it leaves gameState
	 * unchanged.
	 */
	int messageDuration, messageElapsed;
	boolean messageActive;
	final int pageCount = 2;
	int guidePage = 0;
	String sceneName;
	/**
	 * fadeOut paints a black backdrop behind the timed text.
	 */
	boolean fadeOut, fastTransition;
	/**
	 * Scripted walk: moveIndex is the id of the sprite moved (0 hero, -1 none), moveDir is its
	 * direction and moveTotal the last tick before the walk ends.
	 */
	int moveDir, moveTicks, moveTotal, moveIndex;
	static String[] textLines, messageLines;
	/**
	 * Pixels still to pan in state 15, and the pan speed; both axes count toward zero by
	 * scrollStep.
	 */
	int scrollX, scrollY, scrollStep;
	boolean loadDone = true;
	String loadingText, spaceString = " ";
	/**
	 * Index of the line stepScript runs next. Jumps set it to the line before their target,
	 * because stepScript adds one after each line.
	 */
	private static int scriptPos;
	private static Vector scriptLines;
	/**
	 * LabeledValue entries, matched by name ignoring case, and saved with the game.
	 */
	public static Vector variables;
	/**
	 * 3 runs one script line per frame; 4 holds the script while a dialog, text or walk finishes;
	 * 5 is free play, where the hero moves and no script lines run.
	 */
	public static int sceneMode;
	/**
	 * Name of the last script passed to loadScript.
	 */
	public static String currentText;
	public boolean redrawAll;
	/**
	 * Tile column and row that the top-left corner of mapBuffer currently shows.
	 */
	public int drawCacheX;
	public int drawCacheY;
	public static int spriteCache = -1;
	/**
	 * When true, the guide text block is drawn 5 pixels higher.
	 */
	public static boolean lowerPanel;

	/**
	 * Fixes the screen size, loads or creates the settings record, then starts the loop thread.
	 * Until loadSplash sets state 100, gameState 0 matches no branch, so the loop only waits.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		iApp.screenWidth = 176;
		iApp.screenHeight = 208;
		frameDelay = 50;
		RmsStore settingsStore = new RmsStore();
		settingsStore.open("ST");
		// Record 1 holds savedFlag and then soundOn; a new store gets both set to 1, so sound
		// starts on.
		if (settingsStore.size() > 0) {
			byte[] savedBytes = settingsStore.readRecord(1);
			savedFlag = savedBytes[0];
			soundOn = savedBytes[1];
		} else {
			soundOn = 1;
			savedFlag = 1;
			byte[] defaultBytes = new byte[2];
			defaultBytes[1] = 1;
			defaultBytes[0] = 1;
			settingsStore.addRecord(defaultBytes);
		}
		settingsStore.close();
		gameThread = new Thread(this);
		gameThread.start();
		loadSplash();
	}

	/**
	 * Overwrites settings record 1 in place; any record store error is ignored.
	 */
	private void saveSettings() {
		try {
			RecordStore saveStore = RecordStore.openRecordStore("ST", true);
			byte[] settingsBytes = new byte[2];
			settingsBytes[0] = savedFlag;
			settingsBytes[1] = soundOn;
			saveStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
			saveStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Each record of the PAK store names a downloaded map store, and each name is passed to
	 * deleteStore; records are numbered from 1. The PAK records themselves remain.
	 */
	public void loadPackages() {
		RmsStore packStore;
		int packCount;
		packStore = new RmsStore();
		packStore.open("PAK");
		packCount = packStore.size();
		for (int packIndex = 0; packIndex < packCount; packIndex++) {
			RmsStore.deleteStore(packStore.readString(packIndex + 1));
		}
		packStore.close();
	}

	/**
	 * Back returns to the game screen and state 11, and Send needs both fields non-empty after
	 * trimming. The page commands move forumPage and fetch page forumPage + 1, so Next from page 0
	 * asks for page 2.
	 */
	public void commandAction(Command command, Displayable currentDisplay) {
		if (command == backCommand) {
			iApp.display.setCurrent(iApp.mainScreen);
			gameState = 11;
		} else if (command == sendCommand) {
			// A null field and an all-blank field give the same warning.
			if (nameField.getString() == null
					|| messageField.getString() == null) {
				iApp.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
			} else if (nameField.getString().trim().length() > 0
					&& messageField.getString().trim().length() > 0) {
				sendMessage(nameField.getString(), messageField.getString());
				iApp.display.setCurrent(iApp.mainScreen);
			} else {
				iApp.showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
			}
		} else if (command == nextPageCommand) {
			forumPage++;
			netMode = 3;
			http
					.startDownload(("" + serverUrl + "c=getMSG&type=0&rc=5&page=" + (forumPage + 1)).trim());
			gameState = 11;
		} else if (command == prevPageCommand) {
			forumPage--;
			netMode = 3;
			http
					.startDownload(("" + serverUrl + "c=getMSG&type=0&rc=5&page=" + (forumPage + 1)).trim());
			gameState = 11;
		}
	}

	/**
	 * Loads the first splash image; state 100 then lets run swap in two more images before opening
	 * the title.
	 */
	public void loadSplash() {
		try {
			splashImage = Image.createImage("/n.i");
		} catch (Exception e) {
		}
		gameState = 100;
	}

	public void showTextForm(String messageText) {
		Form displayForm = new Form(forumTitles[1]);
		// Messages use '|' as the line break, and the huge width means wrapText splits only at
		// newlines.
		messageText = messageText.replace('|', '\n');
		String[] wrappedLines = wrapText(messageText, 999999);
		for (int lineIndex = 0; lineIndex < wrappedLines.length; lineIndex++) {
			displayForm.append("" + wrappedLines[lineIndex] + '\n');
			// A rule follows every second line, so lines are grouped in pairs.
			if (lineIndex % 2 == 1) {
				displayForm.append("------------------------" + '\n');
			}
		}
		displayForm.addCommand(backCommand);
		displayForm.addCommand(nextPageCommand);
		displayForm.addCommand(prevPageCommand);
		displayForm.setCommandListener(this);
		iApp.display.setCurrent(displayForm);
	}

	public void showSendForm() {
		Form sendForm = new Form(forumTitles[2]);
		// The name is limited to 10 characters with the URL input constraint, the message to 128
		// characters.
		nameField = new TextField(inputLabels[0], "", 10, TextField.URL);
		messageField = new TextField(inputLabels[1], "", 128, TextField.ANY);
		sendForm.append(nameField);
		sendForm.append(messageField);
		sendForm.addCommand(backCommand);
		sendForm.addCommand(sendCommand);
		sendForm.setCommandListener(this);
		iApp.display.setCurrent(sendForm);
	}

	/**
	 * Drops the splash image first, so its memory can be reclaimed before the title and ad images
	 * load. The menu gets its own copy of the labels because refreshSoundLabel rewrites entry 2.
	 */
	public void loadTitleScreen() {
		splashImage = null;
		System.gc();
		try {
			titleImage = Image.createImage("/m.i");
			adImage = Image.createImage("/ad.i");
		} catch (Exception e) {
		}
		String[] menuItems = new String[menuItemsMain.length];
		for (int itemIndex = 0; itemIndex < menuItemsMain.length; itemIndex++) {
			menuItems[itemIndex] = menuItemsMain[itemIndex];
		}
		mainMenu = new ListMenu(null, menuItems, 49, 150, 1, 1, 76);
		mainMenu.alignment = 1;
		mainMenu.visible = false;
		refreshSoundLabel();
		menuIndex = 0;
		gameState = 101;
		bgMusic = new SoundPlayer("/bjsound.mid", "audio/midi");
		// Music loops only when sound is on.
		if (soundOn == 1)
			bgMusic.play(true);
	}

	/**
	 * State -1 keeps the run loop out of both updateGame and the title branches while beginGame
	 * builds state on the calling thread. State 99 afterwards lies in the 10 to 99 range, so
	 * updateGame starts stepping the queued script.
	 */
	public void leaveTitle() {
		mainMenu = null;
		System.gc();
		gameState = -1;
		beginGame(hasSave);
		System.gc();
		gameState = 99;
	}

	/**
	 * Fixed-step loop: each pass does one frame of work, then yields until frameDelay ms have
	 * passed since the pass began. A 30 ms frame at delay 80 yields for the remaining 50; a slower
	 * frame is not made up later.
	 */
	public void run() {
		long currentTime, elapsed;
		while (true) {
			currentTime = System.currentTimeMillis();
			if ((gameState >= 10) && (gameState < 100)) {
				updateGame();
			} else {
				switch (gameState) {
				case 100:
					try {
						// The splash changes image at frames 10 and 22, and the title opens after
						// frame 23, about 1.2 seconds at 50 ms per frame.
						if (startupTick == 10) {
							splashImage = Image.createImage("/sp.i");
						}
						if (startupTick == 22) {
							splashImage = Image.createImage("/m8.i");
						}
					} catch (Exception e) {
					}
					if (startupTick > 23) {
						loadTitleScreen();
					}
					startupTick++;
					repaint();
					break;

				case 101:
					repaint();
					break;

				// Help or about text scrolls by itself each frame.
				case 102:
					storyMenu.animateScroll();
					repaint();
					break;

				case 104:
					repaint();
					break;
				}
			}
			elapsed = System.currentTimeMillis() - currentTime;
			while (elapsed < frameDelay) {
				Thread.yield();
				elapsed = System.currentTimeMillis() - currentTime;
			}
		}
	}

	/**
	 * Sums the per-character widths of the small bold font.
	 */
	public static int measureText(String textValue) {
		int pixelWidth = 0;
		for (int charIndex = 0; charIndex < textValue.length(); charIndex++) {
			pixelWidth += smallFont.charWidth(textValue.charAt(charIndex));
		}
		return pixelWidth;
	}

	public static void drawImageNullable(Graphics g, Image image,
			int x, int y) {
		if (image != null)
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
	 * once on top in textColor, giving a 1-pixel outline.
	 */
	public static void drawOutlinedText(Graphics g, String text,
			int x, int y, int outlineColor, int textColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(text, x + 1, y, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(text, x, y - 1, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(text, x, y + 1, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, x, y, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Cuts a sheet into spriteWidth by spriteHeight frames, left to right and then down.
	 * frameCount is (width / spriteWidth) * (height / spriteHeight), so a 64 by 32 sheet of 16 by
	 * 16 frames gives 8; a null sheet returns null.
	 */
	public static Image[] splitFrames(Image sourceImg, int variant, int spriteWidth,
			int spriteHeight) {
		if (sourceImg == null)
			return null;
		int sheetOffset = 0;
		int frameCount = sourceImg.getWidth() / spriteWidth
				* (sourceImg.getHeight() / spriteHeight);
		Image[] tempImages = new Image[frameCount];
		int[] pixelData = new int[spriteWidth * spriteHeight];
		Image tempImg = Image.createImage(spriteWidth, spriteHeight);
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			// sheetOffset runs 0, -16, -32 and so on for 16-pixel frames. Java's signed remainder
			// and division turn offset -80 on a 64-wide sheet into x -16 and y -16, so drawing the
			// sheet there puts column 1 of row 1 at the origin.
			int frameX = sheetOffset % sourceImg.getWidth();
			int frameY = sheetOffset / sourceImg.getWidth() * spriteHeight;
			Graphics tempG = tempImg.getGraphics();
			tempG.setColor(0xffffff);
			// The reused frame image is cleared to white before each frame, so the previous frame
			// does not show through.
			tempG.fillRect(0, 0, tempImg.getWidth(), tempImg.getHeight());
			tempG.drawImage(sourceImg, frameX, frameY, 0);
			tempImg.getRGB(pixelData, 0, spriteWidth, 0, 0, spriteWidth,
					spriteHeight);
			// 保持透明度
			for (int pixelIndex = 0; pixelIndex < pixelData.length; pixelIndex++) {
				// Pixels of colour 0xfff8f8f8 become fully transparent in the alpha-enabled frame.
				if (pixelData[pixelIndex] == 0xfff8f8f8)
					pixelData[pixelIndex] = 0;
			}
			tempImages[frameIndex] = Image.createRGBImage(pixelData,
					spriteWidth, spriteHeight, true);
			sheetOffset -= spriteWidth;
		}
		return tempImages;
	}

	/**
	 * Breaks text into lines no wider than maxPixelWidth in the small bold font, and at each
	 * newline. The character that overflows a line starts the next one, while a newline is
	 * dropped.
	 */
	public static String[] wrapText(String sourceText, int maxPixelWidth) {
		int pixelWidth, breakPoint, charIndex, breakIndex, lineCount;
		Vector resultLines;
		Font textFont;
		breakPoint = 0;
		breakIndex = 0;
		pixelWidth = 0;
		lineCount = 0;
		resultLines = new Vector();
		textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		// At width 20 with 6-pixel characters, "abcd" reaches 24 on d, so "abc" is emitted and the
		// next line starts at d.
		for (charIndex = 0; charIndex < sourceText.length(); charIndex++) {
			pixelWidth += textFont.charWidth(sourceText.charAt(charIndex));
			if ((pixelWidth >= maxPixelWidth)
					|| (sourceText.charAt(charIndex) == '\n')) {
				breakPoint = charIndex;
				resultLines.addElement(sourceText.substring(
						breakIndex, breakPoint));
				breakIndex = charIndex;
				if (sourceText.charAt(charIndex) == '\n')
					breakIndex++;
				lineCount++;
				pixelWidth = 0;
			}
		}
		// The tail starts at the last break, skipping that break if it was a newline. Text with no
		// break comes back as one line, empty text as an empty array, and text ending in a newline
		// gets a trailing empty line.
		if (breakPoint < sourceText.length()) {
			if (sourceText.charAt(breakPoint) == '\n')
				breakPoint++;
			resultLines.addElement(sourceText.substring(breakPoint,
					sourceText.length()));
		}
		String[] wrappedLines = new String[resultLines.size()];
		for (int lineIndex = 0; lineIndex < resultLines.size(); lineIndex++) {
			wrappedLines[lineIndex] = (String) resultLines.elementAt(lineIndex);
		}
		return wrappedLines;
	}

	/**
	 * Sets up a fresh session: the common pack (loaded once), the slower frame rate, the download
	 * listener, the hero sprite, shared menus, an empty inventory and fresh script variables, with
	 * the loading screen painted before the slower steps. A new game queues the start script; a
	 * saved game is read by loadGame.
	 */
	public void beginGame(boolean loadSave) {
		if (commonPack == null)
			commonPack = new ResourceArchive("/co.pak");
		frameDelay = 80;
		http.setListener(this);
		startLoading("");
		hero = new CharacterSprite("/rl.r", 0);
		hero.side = 1;
		// Derives the first threshold base from the hero sprite's initial exp; this call also
		// empties the item list.
		resetExpNeeded();
		adImage = commonPack.loadImage("/ad.i");
		loadedImages = new Image[5];
		confirmMenu = new ListMenu(" ", yesNoItems, 60, 80, 2, 1, 80);
		confirmMenu.setHandler(this);
		buyItemMenu = new ListMenu(" ", shopItemNames, 16, 18, 5, 1, 88);
		buyItemMenu.cellWidth = 105;
		loadingMenu = new ListMenu("", loadingTexts, 0, 0, 1, 1, 100);
		loadingMenu.centerX();
		loadingMenu.centerY();
		loadingMenu.enabled = false;
		fadeDuration = 800;
		fastTransition = true;
		loadingMenu.cellWidth = 100;
		resetSaveState();
		gameState = 13;
		// Paints the loading screen now, before the rest of the setup runs.
		repaintNow();
		initVariables();
		if (!loadSave) {
			loadScript(commonPack, "/start.s");
			setSceneMode(3);
			weaponSlot = -1;
			armorSlot = -1;
		} else {
			loadGame();
		}
	}

	/**
	 * Writes the session into the single record of store S1. The fields, in order: variables
	 * (count, then name/value pairs); map offsets; hero level, exp, money, stats and position;
	 * gold; skill and equipment counts; worn slots; items, one byte per id; skill ids; equipment
	 * ids; and the map archive name and scene script name, each as a one-byte length and its
	 * bytes. loadGame reads the same fields in the same order, so the two must change together.
	 */
	public void saveGame() {
		int recordIndex, varIndex;
		RmsStore saveStore = new RmsStore();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(variables.size());
			for (recordIndex = 0; recordIndex < variables.size(); recordIndex++) {
				LabeledValue variable = (LabeledValue) variables
						.elementAt(recordIndex);
				dos.writeUTF(variable.label);
				dos.writeInt(variable.value);
				System.out.println("sv.name=" + variable.label);
				System.out.println("sv.value=" + variable.value);
			}
			dos.writeShort(mapOffsetX);
			dos.writeShort(mapOffsetY);
			dos.writeShort(hero.level);
			dos.writeInt(hero.exp);
			dos.writeInt(hero.money);
			dos.writeInt(expNeeded);
			dos.writeInt(hero.hp);
			dos.writeInt(hero.maxHp);
			dos.writeInt(hero.mp);
			dos.writeInt(hero.maxMp);
			dos.writeInt(hero.attack);
			dos.writeInt(hero.defense);
			dos.writeShort(hero.posX);
			dos.writeShort(hero.posYTracked);
			dos.writeShort(hero.screenX);
			dos.writeShort(hero.screenY);
			dos.writeByte(hero.facing);
			dos.writeInt(gold);
			dos.writeByte(skillCount);
			dos.writeByte(equipCount);
			dos.writeInt(weaponSlot); // weapon
			dos.writeInt(armorSlot); // armor
			dos.writeShort(itemList.size());
			for (varIndex = 0; varIndex < itemList.size(); varIndex++) {
				// Item strings are turned back into numeric ids so that each fits in one byte.
				dos.writeByte(itemIdOf((String) itemList.elementAt(varIndex)));
			}
			for (varIndex = 0; varIndex < skillCount; varIndex++) {
				dos.writeByte(skillList[varIndex]);
			}
			for (varIndex = 0; varIndex < equipCount; varIndex++) {
				dos.writeByte(equipSlots[varIndex]);
			}
			dos.writeByte(mapFileSaved.length());
			dos.write(mapFileSaved.getBytes());
			dos.writeByte(mapScript.length());
			dos.write(mapScript.getBytes());
			// Deleting the old store makes the new save record 1, which is the id loadGame reads.
			RmsStore.deleteStore("S1");
			saveStore.open("S1");
			// The confirmation shows only when addRecord returns a positive record id; other
			// failures are only printed.
			if (saveStore.addRecord(bos.toByteArray()) > 0)
				showText("游戏已保存", 800);
			repaintNow();
			saveStore.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also empties sprites, so it must run before a scene re-adds the hero. The old arrays are
	 * dropped before collection, so their memory is free for the new ones.
	 */
	public static void clearImageCache() {
		sprites.removeAllElements();
		cacheNames = null;
		cacheImages = null;
		System.gc();
		cacheNames = new String[cacheSize];
		cacheImages = new Image[cacheSize][1];
		cacheCount = 0;
	}

	/**
	 * Looks the name up among the filled slots. On a miss the sheet is read from the archive, cut
	 * into frames and stored in the next slot, so each name is decoded once per clearImageCache
	 * cycle.
	 */
	public static Image[] loadCachedImages(ResourceArchive archive,
			String fileName, int variant, int spriteWidth, int spriteHeight) {
		int cacheIndex, foundIndex = -1;
		for (cacheIndex = 0; cacheIndex < cacheCount; cacheIndex++) {
			if (fileName.compareTo(cacheNames[cacheIndex]) == 0) {
				foundIndex = cacheIndex;
				break;
			}
		}
		if (foundIndex == -1) {
			cacheNames[cacheCount] = fileName;
			cacheImages[cacheCount] = splitFrames(archive.loadImage(fileName),
					variant, spriteWidth, spriteHeight);
			cacheCount++;
			return cacheImages[cacheCount - 1];
		} else {
			return cacheImages[foundIndex];
		}
	}

	/**
	 * Reads S1, falling back to S1bak when S1 is empty; with neither, it reports that there is no
	 * save, reopens the system menu and lets the script resume. Otherwise it restores variables,
	 * stats and inventory, stashes the saved positions, sets hasSave, and queues two script lines:
	 * M opens the saved map archive and 6 runs the saved scene script. When that script ends,
	 * endScript puts the hero back.
	 */
	public void loadGame() {
		int itemCount, itemIndex, skillIndex, equipIndex;
		byte[] pathBytes;
		RmsStore loadStore = new RmsStore();
		loadStore.open("S1");
		if (loadStore.size() <= 0) {
			loadStore.close();
			loadStore.open("S1bak");
			if (loadStore.size() <= 0) {
				showMessage("游戏没有任何存档数据！", 1000, (byte) 0);
				systemMenu.setActive();
				setSceneMode(3);
				loadStore.close();
				return;
			} else {
				clearScript();
				mapNameCache = " ";
				startLoading("");
				repaintNow();
			}
		} else {
			clearScript();
			mapNameCache = " ";
			startLoading("");
			repaintNow();
		}
		try {
			byte[] saveBytes = loadStore.readRecord(1);
			ByteArrayInputStream bis = new ByteArrayInputStream(saveBytes);
			DataInputStream dis = new DataInputStream(bis);
			int varCount = dis.readShort();
			for (itemIndex = 0; itemIndex < varCount; itemIndex++) {
				String label = dis.readUTF();
				// Names missing from the fresh variable list are appended; existing names are
				// overwritten with the saved value.
				if (findVariable(label) == -1) {
					LabeledValue lv = new LabeledValue();
					lv.label = label;
					variables.addElement(lv);
				}
				((LabeledValue) variables.elementAt(findVariable(label))).value = dis
						.readInt();
			}
			mapOffsetX = dis.readShort();
			mapOffsetY = dis.readShort();
			hero.level = dis.readShort();
			hero.exp = dis.readInt();
			hero.money = dis.readInt();
			expNeeded = dis.readInt();
			hero.hp = dis.readInt();
			hero.maxHp = dis.readInt();
			hero.mp = dis.readInt();
			hero.maxMp = dis.readInt();
			hero.attack = dis.readInt();
			hero.defense = dis.readInt();
			hero.posX = dis.readShort();
			hero.posYTracked = dis.readShort();
			hero.screenX = dis.readShort();
			hero.screenY = dis.readShort();
			hero.facing = dis.readByte();
			gold = dis.readInt();
			skillCount = dis.readByte();
			equipCount = dis.readByte();
			weaponSlot = dis.readInt();
			armorSlot = dis.readInt();
			itemCount = dis.readShort();
			itemList.removeAllElements();
			for (itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				itemList.addElement(this.intToString(dis.readByte()));
			}
			for (skillIndex = 0; skillIndex < skillCount; skillIndex++) {
				skillList[skillIndex] = dis.readByte();
			}
			for (equipIndex = 0; equipIndex < equipCount; equipIndex++) {
				equipSlots[equipIndex] = dis.readByte();
			}
			pathBytes = new byte[dis.readByte()];
			dis.read(pathBytes);
			mapFileSaved = new String(pathBytes);
			pathBytes = new byte[dis.readByte()];
			dis.read(pathBytes);
			String loadedKey = new String(pathBytes);
			savedOffsetX = mapOffsetX;
			savedOffsetY = mapOffsetY;
			savedHeroX = hero.posX;
			savedHeroY = hero.posYTracked;
			savedScreenX = hero.screenX;
			savedScreenY = hero.screenY;
			savedHeroDir = hero.facing;
			hasSave = true;
			scriptPos = 0;
			// M and 6 are the script commands for enterMap and for switching to a script file;
			// with scriptPos at 0, the next stepScript runs them.
			addScriptLine("M" + mapFileSaved);
			addScriptLine("6" + loadedKey);
			dis.close();
		} catch (Exception e) {
			System.out.println("LOAD ERROR****************");
			e.printStackTrace();
			System.out.println("LOAD ERROR****************");
		}
		loadStore.close();
		System.gc();
		setSceneMode(3);
	}

	/**
	 * Items are stored as decimal strings, so this parses one back; non-numeric text gives 0.
	 */
	public int itemIdOf(String itemName) {
		return parseInt(itemName);
	}

	public String intToString(int number) {
		return String.valueOf(number);
	}

	/**
	 * The base is four times the hero's current exp; the item list is emptied as well.
	 */
	public void resetExpNeeded() {
		expNeeded = hero.exp * 4;
		itemList.removeAllElements();
	}

	/**
	 * Total exp needed for the next level: 100 at level 1, a fixed unreachable value from level
	 * 25, and otherwise expNeeded scaled by (220 - 3L - L/10) percent. From level 2 with expNeeded
	 * 100, that is 100 * 214 / 100 = 214. levelUp leaves hero.exp unchanged, so the thresholds are
	 * cumulative.
	 */
	public int expForNextLevel() {
		if (hero.level >= 25)
			return 9999999;
		if (hero.level == 1)
			return 100;
		return expNeeded * (220 - hero.level * 3 - hero.level / 10) / 100;
	}

	/**
	 * Stores the current threshold, raises the level, then grows the stats by p = 132 - L - L/10
	 * percent for the new level L, with p set to 103 when 100 or less, and refills HP and MP.
	 * Reaching level 2 gives p 130: maxHp 200 becomes 260, and maxMp 100 becomes 128 through the
	 * /101 divisor.
	 */
	public void levelUp() {
		if (hero.level >= 25)
			return;
		expNeeded = expForNextLevel();
		hero.level++;
		int heroPercent = 132 - hero.level - hero.level / 10;
		if (heroPercent <= 100)
			heroPercent = 103;

		hero.maxHp = hero.maxHp * heroPercent / 100;
		hero.hp = hero.maxHp;
		hero.maxMp = hero.maxMp * (heroPercent) / 101;
		hero.mp = hero.maxMp;

		// Only the part without the equipment bonus is scaled. Attack 100 with a worn bonus of 50
		// gives (100 - 50) * 130 / 101 = 64, plus 50 makes 114, so bonuses are not compounded.
		hero.attack = (hero.attack - attackBonus()) * (heroPercent) / 101
				+ attackBonus();
		hero.defense = (hero.defense - defenseBonus()) * (heroPercent) / 102
				+ defenseBonus();

	}

	/**
	 * Records the name and stops there when that archive is already open. A name that opens
	 * locally replaces the current archive after the tile and sprite caches are dropped. Otherwise
	 * it shows the download screen (state 27), holds the script and requests serverUrl plus the
	 * name with netMode 0; onProgress later stores the pack and calls enterMap again. Returns
	 * false only in the download case.
	 */
	public boolean enterMap(String mapName) {
		mapPath = mapName;
		if (mapNameCache.compareTo(mapName) == 0) {
			return true;
		}
		boolean result = true;
		if (ResourceArchive.open(mapName) != null) {
			clearTileCache();
			clearImageCache();
			currentMap = null;
			System.gc();
			mapNameCache = mapName;
			currentMap = new ResourceArchive(mapName);
			mapDirty = false;
		} else
			result = false;
		if (!result) {
			gameState = 27;
			setSceneMode(4);
			clearTileCache();
			netMode = 0;
			http.startDownload(serverUrl + mapName);
			return false;
		}
		setSceneMode(3);
		return result;
	}

	/**
	 * Clears the map offsets and starts empty lists: 20 skill slots all set to -1, 30 equipment
	 * slots, and no items.
	 */
	public final void resetSaveState() {
		mapOffsetY = 0;
		mapOffsetX = 0;
		skillList = new byte[20];
		equipSlots = new byte[30];
		skillCount = 0;
		equipCount = 0;
		for (int charCount = 0; charCount < skillList.length; charCount++) {
			skillList[charCount] = -1;
		}
		itemList.removeAllElements();
	}

	/**
	 * Offsets are zero or below, so the magnitude divided by the tile size gives the first column
	 * shown: offset -40 with 16-pixel tiles gives 2.
	 */
	public final int mapStartCol() {
		if (tileWidth <= 0)
			return 0;
		return Math.abs(mapOffsetX) / tileWidth;
	}

	public final int mapStartRow() {
		if (tileHeight <= 0)
			return 0;
		return Math.abs(mapOffsetY) / tileHeight;
	}

	/**
	 * Adds one column for a partly visible tile, unless the map's right edge sits exactly on pixel
	 * 176.
	 */
	public final int mapVisibleCols() {
		if (mapCols * tileWidth + mapOffsetX == 176)
			return visibleCols;
		return visibleCols + 1;
	}

	/**
	 * Same rule as mapVisibleCols for rows, measured against a 224-pixel height.
	 */
	public final int mapVisibleRows() {
		if (mapRows * tileHeight + mapOffsetY == 224)
			return mapCellCountY;
		return mapCellCountY + 1;
	}

	/**
	 * Cell bytes start 4 bytes after mapDataOffset, past a header of width, height and tile size;
	 * each cell has two bytes, and layer picks one of them. With mapCols 20, column 3 of row 2 on
	 * layer 1 is at offset + 91. A negative byte marks a blocking tile, so the absolute value is
	 * the tile number.
	 */
	public final byte tileAt(int col, int row, int layer) {
		return (byte) Math
				.abs(currentMap.data[(mapDataOffset + ((mapCols * row) + col)
						* 2 + layer + 4)]);
	}

	public byte readMapByte() {
		byte value = currentMap.data[mapReadPos];
		mapReadPos++;
		return value;
	}

	/**
	 * Builds the scene for one map record of the current archive. It holds the script, clears
	 * input and offsets, drops the buffers and sprites, and puts the hero back at list position 0.
	 * It then reads a header of column count, row count, tile width and tile height, skips the
	 * cell bytes, and reads the trigger table before sizing the tile buffers.
	 */
	public boolean loadMapScene(String mapPath, String keyName) {
		setSceneMode(4);
		keyRight = false;
		keyLeft = false;
		keyDown = false;
		keyUp = false;
		keyFire = false;
		mapOffsetY = 0;
		mapOffsetX = 0;
		if (battleBg != null)
			battleBg = null;
		redrawAll = true;
		// The script that called this becomes the scene script that saves store.
		mapScript = currentText;
		mapBuffer = null;
		rowBuffer = null;
		this.mapTexts = null;
		clearImageCache();
		System.gc();
		npcCount = 0;
		spriteCounter = 0;
		sprites.addElement(hero);
		hero.reset();
		// The record's start offset comes from the archive's index of mapPath; mapDataOffset keeps
		// it for tileAt and isWalkable.
		mapReadPos = this.mapDataOffset = currentMap.offsets[currentMap
				.indexOf(mapPath)];
		mapCols = readMapByte();
		mapRows = readMapByte();
		tileWidth = readMapByte();
		tileHeight = readMapByte();
		// Skips the cell data, one byte per layer per cell.
		mapReadPos += mapCols * mapRows * layerCount;
		int textCount = readMapByte();
		this.mapTexts = new String[textCount];
		this.mapTextIds = new int[textCount];
		int textIndex = 0;
		for (int charCount = 0; charCount < textCount; charCount++) {
			// Each trigger entry is a two-byte cell index, high byte first, then a one-byte length
			// and that many bytes of script name in the default encoding.
			int mapTextId = readMapByte() << 8 | readMapByte() & 0xff;
			byte textLength = readMapByte();
			this.mapTextIds[textIndex] = mapTextId;
			String currentText = new String(currentMap.data, mapReadPos,
					textLength);
			mapReadPos += textLength;
			this.mapTexts[textIndex] = currentText;
			textIndex++;
		}
		this.mapKey = keyName;
		// Tiles are cut again only when mapName is unset or differs from the tile sheet key.
		if (mapName == null) {
			cacheTilesFor(this.mapKey);
		} else if (mapName.compareTo(this.mapKey) != 0) {
			cacheTilesFor(this.mapKey);
		}
		// With 16-pixel tiles, 11 columns and 14 rows fit, and the buffers are 192 by 240 and 192
		// by 16, leaving room for one partial tile on each axis.
		visibleCols = 176 / tileWidth;
		mapCellCountY = 224 / tileHeight;
		mapBuffer = Image.createImage((visibleCols + 1) * tileWidth,
				(mapCellCountY + 1) * tileHeight);
		rowBuffer = Image.createImage((visibleCols + 1) * tileWidth, tileHeight);
		setSceneMode(3);
		return true;
	}

	public void clearTileCache() {
		tileImages = null;
		System.gc();
	}

	/**
	 * Looks for the sheet in the current map archive first, then in the common pack, and cuts it
	 * into tile-sized frames.
	 */
	public void cacheTilesFor(String imageName) {
		clearTileCache();
		Image sheetImage = currentMap.loadImage(imageName);
		if (sheetImage == null)
			sheetImage = commonPack.loadImage(imageName);
		this.tileImages = splitFrames(sheetImage, 0, tileWidth, tileHeight);
	}

	/**
	 * Returns the trigger entry registered on the given cell, skipping entries disabled by
	 * clearMapText; -1 if there is none.
	 */
	public int findMapIndex(int keyId) {
		for (int keyIndex = 0; keyIndex < mapTextIds.length; keyIndex++) {
			if (keyId == mapTextIds[keyIndex] && mapTexts[keyIndex] != null)
				return keyIndex;
		}
		return -1;
	}

	/**
	 * Key codes accepted as confirm in menus and dialogs.
	 */
	public static boolean isMenuKey(int keyCode) {
		if ((keyCode == -6) || (keyCode == 53) || (keyCode == -5)
				|| (keyCode == 20) || (keyCode == 22))
			return true;
		return false;
	}

	/**
	 * Routes each key by gameState. Most menu states pass the key to their ListMenu first; key 21
	 * backs out to the parent state, and a confirm key moves on, often through confirmMenu, whose
	 * title names the pending action.
	 */
	public void keyPressed(int keyCode) {
		// Key codes are turned into absolute values before any comparison.
		keyCode = Math.abs(keyCode);
		if (inputLocked)
			return;
		// The pound key sets cheatFlag.
		if (keyCode == 35)
			cheatFlag = true;
		switch (gameState) {
		case 11:
			switch (keyCode) {
			case -7:
			case 21:
				// A new system menu is built each time, and its entry 2 label is then set from
				// soundOn.
				String[] menuEntries = new String[saveMenuItems.length];
				for (int itemIndex = 0; itemIndex < saveMenuItems.length; itemIndex++) {
					menuEntries[itemIndex] = saveMenuItems[itemIndex];
				}
				systemMenu = new ListMenu(null, menuEntries, 52, 52, 4, 1, 76);
				systemMenu.alignment = 1;
				systemMenu.cellWidth = 90;
				refreshSoundLabel();
				systemMenu.centerX();
				systemMenu.centerY();
				gameState = 18;
				break;
			case -6:
			case 22:
				statusMenu = new ListMenu(null, menuItemsStatus, 120, 20,
						menuItemsStatus.length, 1, 35);
				statusMenu.cellWidth = 40;
				statusMenu.selected = statusSelection;
				gameState = 16;
				break;
			case -5:
			case 20:
			case 53:
				// Interaction needs the hero to be facing something it cannot walk into during
				// free play. If a tile blocked the step, the trigger on the probed cell runs.
				// Otherwise the blocking NPC, if it is alive and no battle menu exists, turns
				// toward the hero and runs its talk script.
				if (!canMove(hero) && sceneMode == 5) {
					if (blocked) {
						// probeTile was set by the canMove call just above and may lie outside the
						// map, hence the range check.
						if (probeTile >= 0 && probeTile < mapCols * mapRows) {
							int mapSlot = findMapIndex(probeTile);
							if (mapSlot > -1) {
								loadScript(currentMap, "/"
										+ this.mapTexts[mapSlot]);
								setSceneMode(3);
							}
						}
					} else {
						if ((spriteByIndex(blockingNpc) != null
								&& battleMenu == null && spriteByIndex(
								blockingNpc).hp > 0)) {
							spriteByIndex(blockingNpc)
									.turnBack(hero.facing);
							loadScript(currentMap,
									spriteByIndex(blockingNpc).scriptFile);
							setSceneMode(3);
						}
					}
				}
				break;
			case -4:
			case 5:
			case 54:
				keyRight = true;
				break;
			case -3:
			case 2:
			case 52:
				keyLeft = true;
				break;
			case -2:
			case 6:
			case 56:
				keyDown = true;
				break;
			case -1:
			case 1:
			case 50:
				comboCount = 0;
				keyUp = true;
				break;
			// The star key starts counting held frames and adds to comboCount; key 2 resets that
			// count.
			case 42:
				holdTicks = 0;
				keyFire = true;
				comboCount++;
				break;
			// After exactly five presses of the star key, key 0 grants five gold for each frame
			// the key was last held.
			case 48:
				if (comboCount == 5)
					addGold(holdTicks * 5, true);
				break;
			// Runs the map's /MISSIONX.s script when the archive lists it past index 0 and the
			// star key has been pressed since key 2.
			case 49:
				String missionScript = "/MISSIONX.s";
				if (currentMap.indexOf(missionScript) > 0 && comboCount > 0) {
					loadScript(currentMap, missionScript);
					setSceneMode(3);
				}
				hero.showEffect(1);
				break;
			}
			// Moves the hero on the press frame itself instead of waiting for the next update;
			// holdTicks is cleared afterwards, so held frames count from the next frame.
			handleScrollInput();
			holdTicks = 0;
			break;

		case 12:
			if (isMenuKey(keyCode) || (keyCode == -2) || (keyCode == 56)
					|| (keyCode == 6)) {
				if (guidePage + pageCount >= guideLines.length - 1)
					guidePage++;
				else
					guidePage += pageCount;
				if (guidePage >= guideLines.length - 1) {
					// Hands control back to the waiting script.
					setSceneMode(3);
					gameState = 11;
				}
			}
			break;

		case 38:
			if (keyCode == 21)
				gameState = resumeState;
			break;

		// The highlighted entry is remembered for the next time the status menu opens; leaving the
		// menu drops the status images.
		case 16:
			statusMenu.handleKey(keyCode);
			statusSelection = (byte) statusMenu.getSelectedIndex();
			if ((keyCode == -7) || (keyCode == 21)) {
				statusMenu = null;
				for (int imageIndex = 0; imageIndex < loadedImages.length; imageIndex++) {
					loadedImages[imageIndex] = null;
				}
				System.gc();
				gameState = 11;
			}
			break;

		// Item list in the field (24) or in battle (25). Outside battle the title follows the
		// highlighted item's effect. Confirm opens the yes/no dialog, except for item 5 in battle.
		case 25:
		case 24:
			useMenu.handleKey(keyCode);
			if ((useMenu.getSelectedIndex() >= 0) && (useReturnState != 19))
				useMenu.title = recoverItemNames[itemIdAt(useMenu
						.getSelectedIndex())];

			if ((keyCode == -7) || (keyCode == 21)) {
				if (useReturnState == 19) {
					battleMenu.setActive();
					gameState = 19;
				} else {
					gameState = 11;
				}
			}
			if (isMenuKey(keyCode) && (useMenu.items.length > 0)
					&& (useMenu.getSelectedIndex() >= 0)) {
				if ((useReturnState == 19)
						&& (itemIdAt(useMenu.getSelectedIndex()) == 5)) {
					showMessage("此物品不能在战斗中使用！", 500, (byte) 0);
					break;
				}
				confirmMenu.title = "使用物品";
				confirmMenu.reset();
				confirmMenu.setActive();
				if (useReturnState == 19)
					gameState = 26;
				else
					gameState = 23;
			}
			break;

		// In the skill list, the title shows the highlighted skill's description.
		case 28:
			skillListMenu.handleKey(keyCode);
			if (skillListMenu.getSelectedIndex() >= 0)
				skillListMenu.title = skillDescriptions[skillList[skillListMenu
						.getSelectedIndex()]];
			if ((keyCode == -7) || (keyCode == 21))
				gameState = 11;
			break;

		case 18:
			systemMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				systemMenu = null;
				gameState = 11;
			}
			break;

		// Equipment list; choosing a piece already worn in either slot is refused before the
		// confirmation opens.
		case 30:
			changeMenu.handleKey(keyCode);
			if (changeMenu.getSelectedIndex() >= 0)
				changeMenu.title = powerBonusNames[equipSlots[changeMenu
						.getSelectedIndex()]];

			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 11;
				break;
			}
			if (isMenuKey(keyCode) && (changeMenu.getSelectedIndex() >= 0)) {
				int changeIndex = changeMenu.getSelectedIndex();
				if (changeIndex >= 0) {
					if ((changeIndex == weaponSlot)
							|| (changeIndex == armorSlot)) {
						showMessage("此装备正在使用中！", 500, (byte) 0);
						changeMenu.setActive();
					} else {
						confirmMenu.title = "更换装备";
						confirmMenu.reset();
						confirmMenu.setActive();
						gameState = 23;
					}
				}
			}
			break;

		// Spell menu in battle: a skill the hero lacks the MP for is refused. Otherwise startSkill
		// spends the MP, and effect 58 plays the animation before the damage lands.
		case 32:
			spellMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 19;
				break;
			}
			if (isMenuKey(keyCode) && (spellMenu.getSelectedIndex() >= 0)) {
				selectedSkill = skillList[spellMenu.getSelectedIndex()];
				if (hero.mp < skillCosts[selectedSkill]) {
					showMessage("法力不足！", 400, (byte) 1);
					spellMenu.setActive();
					break;
				}
				battleMenu.setActive();
				gameState = 19;
				startSkill(selectedSkill);
				setEffect(58);
			}
			break;

		// Equipment for sale. The title follows the bonus of the highlighted entry, whose index
		// equals its equipment id, because the buy list is the first shopLimit ids.
		case 34:
			buyMenu.handleKey(keyCode);
			buyMenu.title = powerBonusNames[buyMenu.getSelectedIndex()];
			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 33;
				buyMenu = null;
				shopCategoryMenu.setActive();
			}
			if (isMenuKey(keyCode)) {
				confirmMenu.title = "购买装备";
				confirmMenu.reset();
				confirmMenu.setActive();
				gameState = 23;
			}
			break;

		case 35:
			sellMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 33;
				sellMenu = null;
				shopCategoryMenu.setActive();
			}
			// Selling needs at least one owned piece.
			if (isMenuKey(keyCode) && (equipCount > 0)) {
				confirmMenu.title = "卖出装备";
				confirmMenu.reset();
				confirmMenu.setActive();
				gameState = 23;
			}
			break;

		case 33:
			shopCategoryMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21))
				gameState = 11;
			break;

		case 37:
			helpMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 11;
				helpMenu = null;
			}
			break;

		// Yes/no dialog in the field (23) or in battle (26). On cancel, the title string is the
		// only record of which action was pending, and it chooses the list and state to return to.
		case 23:
		case 26:
			confirmMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				if (confirmMenu.title.compareTo("购买物品") == 0) {
					buyItemMenu.setActive();
					gameState = 21;
				} else if (confirmMenu.title.compareTo("卖出物品") == 0) {
					sellItemMenu.setActive();
					gameState = 22;
				} else if (confirmMenu.title.compareTo("使用物品") == 0) {
					if (useReturnState == 19) {
						useMenu.setActive();
						gameState = 25;
					} else {
						useMenu.setActive();
						gameState = 24;
					}
				}
				if (confirmMenu.title.compareTo("购买装备") == 0) {
					buyMenu.setActive();
					gameState = 34;
				} else if (confirmMenu.title.compareTo("卖出装备") == 0) {
					sellMenu.setActive();
					gameState = 35;
				} else if (confirmMenu.title.compareTo("更换装备") == 0) {
					changeMenu.setActive();
					gameState = 30;
				}
			}
			break;

		case 17:
			if (isMenuKey(keyCode) || (keyCode == -7) || (keyCode == 21)) {
				itemDetail = null;
				gameState = 11;
			}
			break;

		// Buy list for consumables; its index is the item id, so the title shows that item's
		// effect.
		case 21:
			buyItemMenu.handleKey(keyCode);
			buyItemMenu.title = recoverItemNames[buyItemMenu.getSelectedIndex()];
			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 20;
				shopMenu.setActive();
			}
			if (isMenuKey(keyCode)) {
				confirmMenu.title = "购买物品";
				confirmMenu.reset();
				confirmMenu.setActive();
				gameState = 23;
			}
			break;

		case 22:
			sellItemMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				gameState = 20;
				sellItemMenu = null;
				shopMenu.setActive();
			}
			// Selling needs a non-empty item list.
			if (isMenuKey(keyCode) && (itemList.size() > 0)) {
				confirmMenu.title = "卖出物品";
				confirmMenu.reset();
				confirmMenu.setActive();
				gameState = 23;
			}
			break;

		case 20:
			shopMenu.handleKey(keyCode);
			if ((keyCode == -7) || (keyCode == 21)) {
				shopMenu = null;
				gameState = 11;
			}
			break;

		// Battle keys reach the menu only while it is enabled; effects disable it until the turn's
		// animation chain ends.
		case 19:
			if ((battleMenu != null) && (battleMenu.enabled))
				battleMenu.handleKey(keyCode);
			break;

		// A confirm key closes the scrolling text and returns to the title menu.
		case 102:
			storyMenu.handleKey(keyCode);
			if (isMenuKey(keyCode) || (keyCode == -7)) {
				mainMenu.setActive();
				gameState = 101;
			}
			repaint();
			break;
		// Title menu; confirm keys act on the highlighted index.
		case 101:
			mainMenu.handleKey(keyCode);
			menuIndex = mainMenu.getSelectedIndex();
			switch (keyCode) {
			case -6:
			case -5:
			case 20:
			case 22:
			case 53:
				switch (menuIndex) {
				case 0:
					hasSave = false;
					leaveTitle();
					repaint();
					serviceRepaints();
					break;

				// Continue loads a save only when store S1 has a record; otherwise a new game
				// starts.
				case 1:
					RmsStore loadCheckStore = new RmsStore();
					loadCheckStore.open("S1");

					if (loadCheckStore.size() <= 0) {
						hasSave = false;
					} else {
						hasSave = true;
					}
					loadCheckStore.close();
					leaveTitle();
					repaint();
					serviceRepaints();
					break;

				// Rewinding is how the music is stopped; the new setting reaches the store the
				// next time saveSettings runs.
				case 2:
					if (soundOn == 1) {
						soundOn = 0;
						bgMusic.rewind();
					} else {
						soundOn = 1;
						bgMusic.play(true);
					}
					refreshSoundLabel();
					break;
				case 3:
				case 4:
					// Entries 3 and 4 open the help and about pages as a self-scrolling list that
					// takes no input.
					String[] textLines = wrapText(helpTexts[menuIndex - 3],
							146);
					storyMenu = new ListMenu(null, textLines, -2, 5, 7, 1, 176);
					storyMenu.enabled = false;
					storyMenu.visible = false;
					storyMenu.scrolling = true;
					gameState = 102;
					repaint();
					serviceRepaints();
					break;
				case 5:
					iApp.quit();
					break;
				}
				break;
			case 42:
				// The star key on the title runs loadPackages, which removes the downloaded map
				// stores listed in PAK.
				loadPackages();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any release clears every movement flag, not just the one for the released key.
	 */
	public void keyReleased(int keyCode) {
		keyRight = false;
		keyLeft = false;
		keyDown = false;
		keyUp = false;
		keyFire = false;
	}

	/**
	 * Lists the learned skills by name. Variant 0, used on the status screen, shows up to 5 rows
	 * titled with the first skill's description or a no-skills note. Other variants give an
	 * untitled 5-row list for battle.
	 */
	public ListMenu buildSkillMenu(int variant) {
		int visibleCount;
		String menuTitle;
		String[] labels = new String[skillCount];
		for (int skillIndex = 0; skillIndex < skillCount; skillIndex++) {
			labels[skillIndex] = skillNames[skillList[skillIndex]];
		}
		visibleCount = skillCount;
		if (visibleCount > 5)
			visibleCount = 5;

		ListMenu builtMenu;
		if (variant == 0) {
			menuTitle = "没有任何武术";
			if (skillCount > 0) {
				menuTitle = skillDescriptions[skillList[0]];
			}
			builtMenu = new ListMenu(menuTitle, labels, 30, 30, visibleCount, 1,
					86);
		} else {
			builtMenu = new ListMenu(null, labels, 30, 30, 5, 1, 86);
		}
		return builtMenu;
	}

	/**
	 * Lists owned equipment in the order gained, with at most 5 rows visible, titled with the
	 * first piece's bonus or a no-equipment note.
	 */
	public ListMenu buildEquipMenu() {
		int visibleCount;
		String menuTitle;
		String[] labels = new String[equipCount];
		for (int equipIndex = 0; equipIndex < equipCount; equipIndex++) {
			labels[equipIndex] = equipNames[equipSlots[equipIndex]];
		}
		visibleCount = equipCount;
		if (visibleCount > 5)
			visibleCount = 5;
		menuTitle = "没有任何装备";
		if (equipCount > 0) {
			menuTitle = powerBonusNames[equipSlots[0]];
		}
		return new ListMenu(menuTitle, labels, 30, 30, visibleCount, 1, 86);
	}

	/**
	 * Variant 1 lists the first shopLimit equipment ids at full price for buying; other variants
	 * list owned pieces at half price for selling. The y position works out to 28 for variant 1
	 * and 23 for variant 2.
	 */
	public ListMenu buildShopMenu(int variant) {
		int itemCount = equipNames.length;
		int visibleCount;
		String menuTitle;
		String[] labels;
		if (variant == 1) {
			itemCount = shopLimit;
			labels = new String[shopLimit];
			for (int itemIndex = 0; itemIndex < labels.length; itemIndex++) {
				labels[itemIndex] = equipNames[itemIndex] + " - "
						+ equipPrices[itemIndex] + "钱";
			}
		} else {
			labels = new String[equipCount];
			for (int equipIndex = 0; equipIndex < equipCount; equipIndex++) {
				labels[equipIndex] = equipNames[equipSlots[equipIndex]] + " - "
						+ equipPrices[equipSlots[equipIndex]] / 2 + "钱";
			}
		}
		visibleCount = labels.length;
		if (visibleCount > 5)
			visibleCount = 5;
		menuTitle = null;
		if (variant == 1) {
			if (equipCount > 0) {
				menuTitle = powerBonusNames[equipSlots[0]];
			} else {
				menuTitle = "没有可出售装备";
			}
		}
		if (variant == 2)
			menuTitle = "卖出装备";
		return new ListMenu(menuTitle, labels, 20, 18 - (variant - 1) * 5 + 10,
				visibleCount, 1, 115);
	}

	/**
	 * Lists held items by name, keeping the text before the '-' of the shop label, so a label like
	 * "A - 30" gives "A". Variant 1 adds the half-price sale value, 15 for a 30 item; variant 2,
	 * used in battle, is untitled with 5 rows.
	 */
	public ListMenu buildItemMenu(int variant) {
		int recoverIndex = 0;
		int itemCount = itemList.size();
		int visibleCount;
		String[] labels = new String[itemCount];
		for (int itemIndex = 0; itemIndex < labels.length; itemIndex++) {
			recoverIndex = itemIdAt(itemIndex);
			labels[itemIndex] = splitField(shopItemNames[recoverIndex], 1, "-").trim();
			if (variant == 1) {
				labels[itemIndex] = labels[itemIndex] + " - "
						+ shopPriceAt(recoverIndex) / 2 + "钱";
			}
		}
		visibleCount = labels.length;
		if (visibleCount > 5)
			visibleCount = 5;
		String menuTitle = "没有任何物品";
		if (labels.length > 0 && variant != 2)
			menuTitle = recoverItemNames[itemIdAt(0)];
		if (variant == 2) {
			return new ListMenu(null, labels, 30, 30, 5, 1, 115);
		} else {
			return new ListMenu(menuTitle, labels, 30, 30, visibleCount, 1, 115);
		}
	}

	/**
	 * Drops the battle images and menus. A null battleMenu is what lets canMove and the
	 * interaction key start encounters again.
	 */
	public void releaseBattleImages() {
		battleBg = null;
		System.gc();
		pointerImage = null;
		bottomImage = null;
		spellMenu = null;
		attackMenu = null;
		battleMenu = null;
		hpImage = null;
		System.gc();

	}

	/**
	 * A lost battle leaves the hero with a tenth of max HP and half the money: 250 max HP and 91
	 * money give 25 HP and 45 money. An opponent that is still active restarts its timer and
	 * turns, and then play resumes in state 11.
	 */
	private void endBattle() {
		if (hero.hp <= 0) {
			hero.hp = hero.maxHp / 10;
			hero.money = hero.money / 2;
		}
		if (spriteByIndex(blockingNpc).active) {
			spriteByIndex(blockingNpc).resetTimer();
			if (spriteByIndex(blockingNpc).facing == hero.facing)
				spriteByIndex(blockingNpc).turnBack(hero.facing);
			else {
				spriteByIndex(blockingNpc).setFacing(hero.facing);
			}
		}
		gameState = 11;
	}

	/**
	 * Receives selections from the menus. The source is matched by reference against the current
	 * menu fields, and itemIndex is the chosen row.
	 */
	public void handle(Object source, int action, int itemIndex) {
		ListMenu menu = (ListMenu) source;
		if (menu == statusMenu) {
			switch (itemIndex) {
			// Builds seven read-only status rows from the hero's stats and the names of the worn
			// pieces, or an empty marker where nothing is worn.
			case 0:
				String[] itemLabels = new String[statusLabels.length];
				for (int labelIndex = 0; labelIndex < statusLabels.length; labelIndex++) {
					itemLabels[labelIndex] = statusLabels[labelIndex];
				}
				itemDetail = new ListMenu(null, itemLabels, 18, 42, 7, 1, 104);
				itemDetail.cellWidth = 140;
				itemDetail.enabled = false;
				itemDetail.centerX();
				itemDetail.centerY();
				itemDetail.items[0] = statusLabels[0] + hero.exp + " ("
						+ hero.level + ""
						+ "级" + ")";
				itemDetail.items[1] = statusLabels[1] + hero.money;
				itemDetail.items[2] = statusLabels[2] + hero.hp
						+ "/" + hero.maxHp;
				itemDetail.items[3] = statusLabels[3] + hero.mp
						+ "/" + hero.maxMp;
				String weaponName = "空";
				if (weaponSlot != -1) {
					weaponName = equipNames[equipSlots[weaponSlot]];
				}
				itemDetail.items[4] = statusLabels[4] + weaponName;
				String armorName = "空";
				if (armorSlot != -1) {
					armorName = equipNames[equipSlots[armorSlot]];
				}
				itemDetail.items[5] = statusLabels[5] + armorName;
				itemDetail.items[6] = statusLabels[6] + hero.attack
						+ "/" + hero.defense;
				itemDetail.setActive();
				gameState = 17;
				break;

			case 1:
				useMenu = buildItemMenu(0);
				useMenu.setActive();
				useMenu.cellWidth = 105;
				useReturnState = 24;
				gameState = 24;
				break;

			case 2:
				changeMenu = buildEquipMenu();
				changeMenu.cellWidth = 105;
				changeMenu.reset();
				changeMenu.setActive();
				gameState = 30;
				break;

			case 3:
				skillListMenu = buildSkillMenu(0);
				skillListMenu.cellWidth = 105;
				skillListMenu.reset();
				skillListMenu.setActive();
				gameState = 28;
				break;

			case 4:
				String[] systemLabels = new String[saveMenuItems.length];
				for (int menuIndex = 0; menuIndex < saveMenuItems.length; menuIndex++) {
					systemLabels[menuIndex] = saveMenuItems[menuIndex];
				}
				systemMenu = new ListMenu(null, systemLabels, 52, 52, 4, 1, 76);
				systemMenu.alignment = 1;
				systemMenu.cellWidth = 100;
				refreshSoundLabel();
				systemMenu.centerX();
				systemMenu.centerY();
				gameState = 18;
				break;
			}
		} else if (menu == systemMenu) {
			switch (itemIndex) {
			case 0:
				saveGame();
				break;

			case 1:
				// Map id 0 tears the session down and shows the title.
				loadMapById(0);
				break;

			case 2:
				if (soundOn == 1) {
					soundOn = 0;
					bgMusic.rewind();
				} else {
					soundOn = 1;
					bgMusic.play(true);
				}
				refreshSoundLabel();
				break;

			case 3:
				saveGame();
				loadMapById(0);
				break;
			}
		} else if (menu == battleMenu) {
			switch (itemIndex) {
			case 0:
				// Rolls both sides, then effect 52 starts the chain of lunge, hit and
				// counterattack.
				prepareBattleStats(0);
				setEffect(52);
				battleMenu.setActive();
				gameState = 19;
				break;

			case 1:
				spellMenu.setActive();
				gameState = 32;
				break;

			case 2:
				// Defensive rolls: no attack and 80 to 99 percent defence. The enemy still gets
				// its turn after an item is used.
				prepareBattleStats(1);

				// While the state is still 19, the untitled battle variant of the item list is
				// built.
				if (gameState == 19)
					useMenu = buildItemMenu(2);
				else {
					useMenu = buildItemMenu(0);
				}
				useMenu.setActive();
				useReturnState = 19;
				gameState = 25;

				break;

			case 3:
				// Fleeing needs an even random draw, about half the time, and an opponent marked
				// canFlee. A failure gives the enemy a normal turn through effect 54.
				if (random.nextInt() % 2 == 0 && spriteByIndex(blockingNpc).canFlee) {
					releaseBattleImages();
					endBattle();
				} else {
					showMessage("撤退失败！", 300, (byte) 0);
					prepareBattleStats(0);
					setEffect(54);
				}
				break;
			}
		} else if (menu == shopMenu) {
			switch (itemIndex) {
			case 0:
				buyItemMenu.reset();
				buyItemMenu.title = recoverItemNames[0];
				buyItemMenu.setActive();
				gameState = 21;
				break;

			case 1:
				sellItemMenu = buildItemMenu(1);
				sellItemMenu.cellWidth = 115;
				sellItemMenu.setHandler(this);
				sellItemMenu.title = "卖出物品";
				sellItemMenu.setActive();
				gameState = 22;
				break;
			}
		} else if (menu == shopCategoryMenu) {
			switch (itemIndex) {
			case 0: // 购买装备
				buyMenu = buildShopMenu(1);
				buyMenu.title = powerBonusNames[0];
				buyMenu.setActive();
				gameState = 34;
				break;

			case 1:
				sellMenu = buildShopMenu(2);
				sellMenu.setHandler(this);
				sellMenu.title = "卖出装备";
				sellMenu.setActive();
				gameState = 35;
				break;
			}
		} else if (menu == confirmMenu) {
			// State 21 is set before addItem, because addItem charges the price only in that
			// state.
			if (confirmMenu.title.compareTo("购买物品") == 0) {
				buyItemMenu.setActive();
				gameState = 21;
				if (itemIndex == 0) {
					addItem(buyItemMenu.getSelectedIndex(), false);
				}
			} else if (confirmMenu.title.compareTo("购买装备") == 0) {
				if (itemIndex == 0) { // 是
					int shopIndex = buyMenu.getSelectedIndex();
					if (hero.money < equipPrices[shopIndex]) {
						showMessage("金钱不足！", 500, (byte) 0);
					} else {
						hero.money -= equipPrices[shopIndex];
						addEquip((byte) shopIndex, false);
					}
				}
				buyMenu.setActive();
				gameState = 34;
			} else if (confirmMenu.title.compareTo("卖出装备") == 0) {
				if (itemIndex == 0) { // 是
					// A sold piece is removed by shifting later entries down, and worn slot
					// positions after it shift down too. With slots [2, 6, 0], the weapon at 1 and
					// the armour at 2, selling position 0 leaves [6, 0], the weapon at 0 and the
					// armour at 1.
					byte equipType = equipSlots[sellMenu.getSelectedIndex()];
					int sellIndex = sellMenu.getSelectedIndex();
					if (sellIndex != weaponSlot && sellIndex != armorSlot) {
						hero.money += equipPrices[equipType] / 2;
						for (int slotIndex = sellIndex; slotIndex < equipSlots.length - 1; slotIndex++) {
							equipSlots[slotIndex] = equipSlots[slotIndex + 1];
						}
						equipCount--;
						if (weaponSlot > sellIndex)
							weaponSlot--;
						if (armorSlot > sellIndex)
							armorSlot--;
						sellMenu.removeItem(sellIndex);
					} else {
						showMessage("此装备正在使用中！", 500, (byte) 0);
					}
				}
				sellMenu.setActive();
				gameState = 35;
			} else if (confirmMenu.title.compareTo("卖出物品") == 0) {
				if (itemIndex == 0) {
					int sellItemIndex = sellItemMenu.getSelectedIndex();
					int itemId = itemIdAt(sellItemIndex);
					if (itemId >= 0) {
						itemList.removeElementAt(sellItemIndex);
						sellItemMenu.removeItem(sellItemIndex);
						hero.money += shopPriceAt(itemId) / 2;
					}
				}
				gameState = 22;
				sellItemMenu.setActive();
			} else if (confirmMenu.title.compareTo("更换装备") == 0) {
				// A piece with an attack bonus replaces the weapon, and any other piece the
				// armour. The old bonus is taken off and the new one added, so swapping a +50
				// weapon for a +150 one raises attack from 200 to 300.
				if (itemIndex == 0) {
					int changeIndex = changeMenu.getSelectedIndex();
					if (attackBonuses[equipSlots[changeIndex]] > 0) {
						if (weaponSlot >= 0)
							hero.attack -= attackBonuses[equipSlots[weaponSlot]];
						hero.attack += attackBonuses[equipSlots[changeIndex]];
						weaponSlot = changeIndex;
					} else {
						if (armorSlot >= 0)
							hero.defense -= defenseBonuses[equipSlots[armorSlot]];
						hero.defense += defenseBonuses[equipSlots[changeIndex]];
						armorSlot = changeIndex;
					}
				}
				gameState = 30;
				changeMenu.setActive();
			} else if (confirmMenu.title.compareTo("使用物品") == 0) {
				int usedItemId = -1;
				if (itemIndex == 0) {
					int useIndex = useMenu.getSelectedIndex();
					if (useIndex >= 0) {
						usedItemId = itemIdAt(useIndex);
						// The used item leaves both the list and the menu, and the title moves to
						// the item now highlighted.
						if (applyItemEffect(usedItemId)) {
							itemList.removeElementAt(useIndex);
							useMenu.removeItem(useIndex);
							if (itemList.size() > 0)
								useMenu.title = recoverItemNames[itemIdAt(useMenu
										.getSelectedIndex())];
							else
								useMenu.title = "没有任何物品";
						} else {
							return;
						}
					}
				}
				gameState = useReturnState;
				if (gameState == 19)
					battleMenu.setActive();
				else {
					useMenu.setActive();
				}
				// Using an item in battle costs the turn: effect 54 starts the enemy's move.
				if (gameState == 19 && usedItemId > -1)
					setEffect(54);
			}
		} else if (menu == helpMenu) {
			// 0 fetches notices, 1 and 3 fetch message pages of type 0 and type 1, and 2 opens the
			// send form.
			switch (helpMenu.getSelectedIndex()) {
			case 0:
				netMode = 1;
				http
						.startDownload(("" + serverUrl + "c=getNotify").trim());
				gameState = 11;
				break;

			case 1:
				netMode = 3;
				http
						.startDownload(("" + serverUrl + "c=getMSG&type=0&rc=5&page=1").trim());
				gameState = 11;
				break;

			case 2:
				showSendForm();
				break;

			case 3:
				netMode = 3;
				http
						.startDownload(("" + serverUrl + "c=getMSG&type=1&rc=5&page=1").trim());
				gameState = 11;
				break;
			}
		}
	}

	/**
	 * Raises HP up to maxHp; only the upper bound is applied.
	 */
	public void addHp(int amount) {
		hero.hp += amount;
		if (hero.hp > hero.maxHp)
			hero.hp = hero.maxHp;
	}

	public void addMp(int amount) {
		hero.mp += amount;
		if (hero.mp > hero.maxMp)
			hero.mp = hero.maxMp;
	}

	/**
	 * Bonus of the worn weapon's id, or 0 when no weapon is worn.
	 */
	public int attackBonus() {
		if (weaponSlot >= 0)
			return attackBonuses[equipSlots[weaponSlot]];
		return 0;
	}

	public int defenseBonus() {
		if (armorSlot >= 0)
			return defenseBonuses[equipSlots[armorSlot]];
		return 0;
	}

	/**
	 * Rolls one exchange. Mode 0 rolls hero attack at 80 to 119 percent and defence at 40 to 59;
	 * mode 1 sets attack to zero and rolls defence at 80 to 99. The enemy rolls attack at 80 to
	 * 124 and defence at 40 to 59. Each damage is the attack roll minus the other side's defence
	 * roll, replaced by 0 to 19 when negative, so an attack roll of 90 against a defence roll of
	 * 30 deals 60.
	 */
	public void prepareBattleStats(int mode) {
		if (mode == 1) {
			heroAttackRoll = 0;
			heroDefenseRoll = hero.defense
					* (80 + Math.abs(random.nextInt()) % 20) / 100;
		} else {
			heroAttackRoll = hero.attack
					* (80 + Math.abs(random.nextInt()) % 40) / 100;
			heroDefenseRoll = hero.defense
					* (40 + Math.abs(random.nextInt()) % 20) / 100;
		}
		enemyAttackRoll = spriteByIndex(blockingNpc).attack
				* (80 + Math.abs(random.nextInt()) % 45) / 100;
		enemyDefenseRoll = spriteByIndex(blockingNpc).defense
				* (40 + Math.abs(random.nextInt()) % 20) / 100;
		damageToEnemy = heroAttackRoll - enemyDefenseRoll;
		damageToHero = enemyAttackRoll - heroDefenseRoll;
		if (damageToEnemy < 0)
			damageToEnemy = Math.abs(random.nextInt() % 20);
		if (damageToHero < 0)
			damageToHero = Math.abs(random.nextInt() % 20);
	}

	/**
	 * Ids 0 to 4 restore HP, MP or both; id 5 lets the waiting script continue. Every id reports
	 * success.
	 */
	public boolean applyItemEffect(int itemId) {
		switch (itemId) {
		case 0:
			addHp(100);
			break;

		case 1:
			addHp(300);
			break;

		case 2:
			addMp(100);
			break;

		case 3:
			addMp(300);
			break;

		case 4:
			addHp(hero.maxHp);
			addMp(hero.maxMp);
			break;

		case 5:
			setSceneMode(3);
			break;
		}
		return true;
	}

	/**
	 * Uses defensive rolls, so the enemy's counter meets a raised defence. It then spends the
	 * skill's MP, fixes the damage at the skill's power and loads the animation image.
	 */
	public void startSkill(int skillId) {
		System.gc();
		prepareBattleStats(1);
		hero.mp -= skillCosts[skillId];
		damageToEnemy = skillPower[skillId];
		switch (skillId) {
		case 0:
			effectImages[0] = commonPack.loadImage("/mg1.i");
			break;

		case 1:
			effectImages[0] = commonPack.loadImage("/mg2.i");
			break;

		case 2:
			effectImages[0] = commonPack.loadImage("/mg3.i");
			break;

		case 3:
			effectImages[0] = commonPack.loadImage("/mg4.i");
			break;

		case 4:
			effectImages[0] = commonPack.loadImage("/mg4.i");
			break;

		case 5:
			effectImages[0] = commonPack.loadImage("/mg6.i");
			break;

		case 6:
			effectImages[0] = commonPack.loadImage("/mg7.i");
			break;

		case 7:
			effectImages[0] = commonPack.loadImage("/mg8.i");
			break;
		}
	}

	/**
	 * Starts an effect code, which tickEffect and endEffect carry forward. The tick counter resets
	 * unless a spell animation is running, which keeps counting across the chained effects.
	 */
	public void setEffect(int effectId) {
		repaintNow();
		currentEffect = effectId;
		if (!effectPlaying) {
			effectTick = 0;
		}
		effectActive = true;
		switch (effectId) {
		case 50:
			inputLocked = true;
			break;

		case 51:
			battleMenu.enabled = false;
			showArrow = true;
			break;

		case 52:
			showArrow = false;
			battleMenu.enabled = false;
			heroHitShow = true;
			break;

		case 53:
			damageShow = true;
			break;

		case 54:
			damageShow = false;
			heroHitShow = false;
			battleMenu.enabled = false;
			dodgeShow = true;
			break;

		case 55:
			dodgeEnemy = true;
			break;

		case 56:
			showArrow = false;
			flashing = true;
			// Effects 56 and 58 both finish by entering 52, so currentEffect ends up as 52 while
			// their own flags stay set.
			setEffect(52);
			break;

		case 57:
			battleMenu.enabled = false;
			break;

		case 58:
			showArrow = false;
			effectBg = commonPack.loadImage("/rf.i");
			// effectPlaying makes endEffect(52) skip effect 53. drawBattle ends effect 58 when the
			// animation completes, and only then does effect 53 apply the damage.
			effectPlaying = true;
			setEffect(52);
			hero.setOverlay(0, 100);
			break;
		}
	}

	/**
	 * Paints at once and waits until painting is finished, so the new state is on screen before
	 * the caller continues.
	 */
	public void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public void tickEffect() {
		effectTick++;
		switch (currentEffect) {
		case 50:
			// Pans scrollStep pixels per frame on each axis until both remainders reach zero; 32
			// pixels at step 8 takes four frames and moves mapOffsetX by 32. The remainders must
			// be multiples of scrollStep for the pan to end.
			if (scrollX > 0) {
				scrollX -= scrollStep;
				mapOffsetX -= scrollStep;
			}
			if (scrollX < 0) {
				scrollX += scrollStep;
				mapOffsetX += scrollStep;
			}
			if (scrollY > 0) {
				scrollY -= scrollStep;
				mapOffsetY -= scrollStep;
			}
			if (scrollY < 0) {
				scrollY += scrollStep;
				mapOffsetY += scrollStep;
			}
			if (scrollX == 0 && scrollY == 0)
				endEffect(50);
			break;

		case 51:
			endEffect(51);
			break;

		case 52:
			// The lunge lasts until tick 7, and the hero's overlay changes at tick 5.
			if (effectTick > 6)
				endEffect(52);
			if (effectTick == 5) {
				hero.setOverlay(0, 200);
			}

			break;

		case 53:
			if (effectTick >= 3)
				endEffect(53);
			break;

		case 54:
			if (effectTick >= 9)
				endEffect(54);
			break;

		case 55:
			if (effectTick >= 3)
				endEffect(55);
			break;
		case 57:
			endEffect(57);
			break;
		}
		repaintNow();
	}

	/**
	 * Ends an effect and starts the next: 51 enables the menu; 52 leads to 53; 53 applies damage
	 * and leads to 54, or to 57 on a kill; 54 leads to 55; 55 applies the enemy's damage; 57
	 * closes the battle.
	 */
	public void endEffect(int effectId) {
		effectActive = false;
		currentEffect = -1;
		if (!effectPlaying) {
			effectTick = 0;
		}

		switch (effectId) {
		case 50:
			inputLocked = false;
			gameState = 11;
			setSceneMode(3);
			break;

		case 51:
			battleMenu.enabled = true;
			inputLocked = false;
			if (endingFlag == 1)
				setEffect(54);
			break;

		case 52:
			heroHitShow = false;
			if (!effectPlaying)
				setEffect(53);
			break;

		case 53:
			damageShow = false;
			// Damage to the enemy is applied here, after the hit has been shown.
			spriteByIndex(blockingNpc).hp -= damageToEnemy;
			if (spriteByIndex(blockingNpc).hp <= 0) {
				setEffect(57);
				break;
			}
			setEffect(54);
			break;

		case 54:
			effectBg = null;
			System.gc();
			dodgeShow = false;
			setEffect(55);
			break;

		case 55:
			// The enemy loses a tenth of its max MP each turn, never going below zero.
			spriteByIndex(blockingNpc).mp -= (spriteByIndex(blockingNpc).maxMp / 10);
			if (spriteByIndex(blockingNpc).mp < 0)
				spriteByIndex(blockingNpc).mp = 0;
			dodgeEnemy = false;
			battleMenu.enabled = true;
			hero.hp -= damageToHero;
			if (hero.hp <= 0) {
				hero.hp = 0;
				setEffect(57);
			}
			showArrow = true;
			break;

		case 56:
			flashing = false;
			setEffect(53);
			break;
		case 57:
			releaseBattleImages();
			System.gc();
			if (hero.hp > 0) {
				String info = "";
				// Reward: 80 to 119 percent of the enemy's exp. Then, about half the time, gold of
				// attack / 2 plus a random amount below a quarter of attack; otherwise a random
				// shop item when a second draw leaves remainder 1.
				int gainedExp = spriteByIndex(blockingNpc).exp
						* (80 + Math.abs(random.nextInt()) % 40) / 100;
				hero.exp = hero.exp + gainedExp;
				info = info + "经验增加：" + gainedExp;
				if ((Math.abs(random.nextInt()) % 2) == 1) {
					int baseGold = spriteByIndex(blockingNpc).attack / 2;
					int rewardGold = baseGold + Math.abs(random.nextInt() % (baseGold / 2));
					addGold(rewardGold, false);
					info = info + "\n得到金钱：" + rewardGold;
				} else if ((random.nextInt() % 2) == 1) {
					int dropIndex = Math.abs(random.nextInt()) % shopItemNames.length;
					addItem(dropIndex, false);
					info = info + "\n得到：" + shopItemKeys[dropIndex];
				}
				// At most one level is gained per battle, even when exp passes several thresholds.
				if (hero.exp >= expForNextLevel()) {
					levelUp();
					info = "升级至：" + hero.level + "\n" + info;
				}
				// A defeated NPC runs its defeat script if it has one; otherwise it is removed.
				if (spriteByIndex(blockingNpc).hp <= 0) {
					if (spriteByIndex(blockingNpc).defeatScript != null)
						loadScript(currentMap,
								spriteByIndex(blockingNpc).defeatScript);
					else
						removeBlockingNpc();
				}
				scriptPos = 0;
				// The summary is inserted as a '4' timed-text line ahead of any defeat script
				// loaded above, and scriptPos 0 makes it run first.
				scriptLines.insertElementAt("4" + info, 0);
				endingFlag = 0;
			} else {
				// A lost battle runs the common end script; endingFlag 1 makes the next battle's
				// intro go straight to the enemy's turn.
				loadScript(commonPack, "/end.s");
				endingFlag = 1;
			}
			gameState = 11;
			setSceneMode(3);
			break;
		case 58:
			effectPlaying = false;
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
			}
			System.gc();
			setEffect(53);
			break;
		}
		System.gc();
	}

	public void removeBlockingNpc() {
		removeSprite(blockingNpc);
	}

	/**
	 * Moves the hero one step per call, in free play only. When several flags are set, down wins
	 * over up, up over right, and right over left.
	 */
	public void handleScrollInput() {
		if (sceneMode != 5) {
			return;
		}
		if (keyDown) {
			moveHero(3);
		} else if (keyUp) {
			moveHero(1);
		} else if (keyRight) {
			moveHero(2);
		} else if (keyLeft) {
			moveHero(4);
		}
		if (keyFire)
			holdTicks++;
	}

	/**
	 * Once the NPC has been drawn more than 10 times, it turns toward a hero 1 to 2 tiles away,
	 * preferring the x axis. Facing 2 lowers posX and facing 3 lowers y, so each choice points at
	 * the hero. If that way is blocked, the old facing comes back.
	 */
	public void moveNpc(CharacterSprite npcSprite) {
		if (npcSprite.drawCount > 10) {
			int xDiff = Math.abs(npcSprite.posX - hero.posX)
					/ tileWidth;
			int yDiff = Math.abs(npcSprite.posYTracked - hero.posYTracked)
					/ tileHeight;
			byte originalFacing = npcSprite.facing;
			if (xDiff <= 2 && xDiff > 0) {
				if (npcSprite.posX > hero.posX) {
					npcSprite.setFacing(2);
				} else if (npcSprite.posX < hero.posX) {
					npcSprite.setFacing(4);
				}
			} else if (yDiff <= 2 && yDiff > 0) {
				if (npcSprite.posYTracked > hero.posYTracked) {
					npcSprite.setFacing(3);
				} else if (npcSprite.posYTracked < hero.posYTracked) {
					npcSprite.setFacing(1);
				}
			}
			if (!canMove(npcSprite)) {
				npcSprite.facing = originalFacing;
			}
		}
	}

	/**
	 * One frame of play: runs the message timer, one script line, the per-state update and the
	 * current effect. It repaints only when no effect is running, because tickEffect repaints by
	 * itself.
	 */
	public void updateGame() {
		if (messageActive) {
			messageElapsed += frameDelay;
			if (messageElapsed >= messageDuration) {
				messageActive = false;
				// After a failed download or store, the expiring message returns to the field if a
				// scene script exists, or else to the title.
				if (reconnectPending) {
					if (mapScript != null) {
						setSceneMode(5);
						scriptLines.removeAllElements();
						cacheTilesFor(mapKey);
						gameState = 11;
					} else {
						loadMapById(0);
					}
					reconnectPending = false;
				}
			}
		}
		stepScript();
		startupTick++;
		switch (gameState) {
		case 11:
			handleScrollInput();
			// Index 0 is the hero and is skipped, and the sprite walked by a script is left to
			// state 36.
			for (int spriteIndex = 1; spriteIndex < sprites.size(); spriteIndex++) {
				CharacterSprite currentSprite = (CharacterSprite) sprites
						.elementAt(spriteIndex);

				if (moveIndex != spriteIndex && currentSprite.active) {
					// About one frame in 30 turns the NPC a random way. A blocked NPC turns
					// randomly every frame, since a chance of 1 always passes.
					randomStep(currentSprite, 30);
					if (inView(currentSprite)) {
						if (canMove(currentSprite)) {
							moveNpc(currentSprite);
							advanceNpc(currentSprite);
						} else
							randomStep(currentSprite, 1);
					}
				}
			}

			break;

		case 12:
			// guideFrame runs 0, 1, 2, 3, 4 and then back to 0.
			if (guideFrame++ > 3)
				guideFrame = 0;
			break;

		case 14:
			fadeTimer += frameDelay;
			if (fadeTimer >= fadeDuration) {
				fadeOut = false;
				fadeTimer = 0;
				setSceneMode(3);
				gameState = 11;
			}
			break;

		case 36:
			// The walk makes moveTotal + 1 moving frames. The hero moves through moveHero, so the
			// camera follows; other sprites step only while not blocked.
			if (moveTicks++ > moveTotal) {
				setSceneMode(3);
				gameState = 11;
				moveIndex = -1;
			} else if (moveIndex == 0) {
				moveHero(moveDir);
			} else {
				CharacterSprite movingSprite = spriteByIndex(moveIndex);
				if (canMove(movingSprite)) {
					advanceNpc(movingSprite);
				}
			}
			break;
		}

		if (effectActive && (gameState != 13)) {
			tickEffect();
		}
		if (!effectActive)
			repaintNow();
	}

	/**
	 * Draws in layers keyed on gameState: backgrounds for battle, download and pause; then the map
	 * with its sprites for field-like states; then the state's menus; and last the message box and
	 * the loading caption.
	 */
	public void paint(Graphics originalG) {
		int upperRow, orderIndex, titleShift, bgIndex, drawIndex, textIndex;
		originalG.setFont(smallFont);
		switch (gameState) {
		case 19:
		case 25:
		case 26:
		case 31:
		case 32:
			if (battleBg == null) {
				if (this.bgVariant == 1)
					battleBg = commonPack.loadImage("/fbg1.i");
				else
					battleBg = commonPack.loadImage("/fbg.i");
			}
			// The battle background is tiled across the screen by its own width.
			for (bgIndex = 0; bgIndex < (mapVisibleCols() / 2) + 3; bgIndex++)
				originalG.drawImage(battleBg, bgIndex * battleBg.getWidth(), 0,
						Graphics.TOP | Graphics.LEFT);
			break;
		case 27:
			originalG.setColor(0);
			originalG.fillRect(0, 0, 176, 224);
			originalG.setColor(whiteColor);
			if (overlayText != null) {
				originalG.drawString(overlayText, 10, 50,
						Graphics.LEFT | Graphics.TOP);
			}
			break;

		case 38:
			String[] pauseLines = wrapText("游戏暂停\n按左软键返回\n\n如果您在打电话，请\n挂断电话后返回游戏", 176);
			originalG.setColor(0x000000);
			originalG.fillRect(0, 0, 176, 208);
			originalG.setColor(0x0000ff);
			for (int lineIndex = 0; lineIndex < pauseLines.length; lineIndex++) {
				originalG.drawString(pauseLines[lineIndex],
						(176 - smallFont
								.stringWidth(pauseLines[lineIndex])) / 2,
						40 + lineIndex * 18, Graphics.TOP | Graphics.LEFT);
			}

			// While paused, a new repaint is requested on every paint.
			repaint();
			break;
		}
		switch (gameState) {
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 28:
		case 30:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			try {
				if ((tileWidth != 0) && (tileHeight != 0)
						&& (gameState != 13)) {
					originalG.setColor(0);
					originalG.fillRect(0, 0, 176, 224);

					// The ground layer is drawn first, only for cells inside the map.
					for (int rowIndex = mapStartRow(); rowIndex < (mapStartRow() + mapVisibleRows()); rowIndex++) {
						for (int colIndex = mapStartCol(); colIndex < (mapStartCol() + mapVisibleCols()); colIndex++) {
							if ((rowIndex < mapRows) && (colIndex < mapCols)
									&& (rowIndex >= 0) && (colIndex >= 0)) {
								if (tileAt(colIndex, rowIndex, 0) != 0)
									drawImageNullable(
											originalG,
											tileImages[tileAt(colIndex, rowIndex,
													0) - 1],
											colIndex * tileWidth + mapOffsetX,
											rowIndex * tileHeight
													+ mapOffsetY);
							}
						}
					}

					int[] drawOrder = new int[sprites.size()];
					int[] orderedIndices = new int[sprites.size()];
					if ((gameState != 19) && (gameState != 25)
							&& (gameState != 26)) {
						for (orderIndex = 0; orderIndex < drawOrder.length; orderIndex++) {
							// The key is each sprite's bottom edge; after the selection sort, a
							// sprite lower on the screen is drawn later and so appears in front.
							drawOrder[orderIndex] = ((CharacterSprite) sprites
									.elementAt(orderIndex)).posYTracked
									+ ((CharacterSprite) sprites.elementAt(orderIndex)).height;
							orderedIndices[orderIndex] = orderIndex;
						}
						int sortIndex;
						int sortValue;
						int sortIndex2;
						// 按底边 y 坐标排序绘制顺序
						for (orderIndex = 0; orderIndex < (sprites.size() - 1); orderIndex++) {
							sortIndex = orderIndex;
							sortValue = drawOrder[orderIndex];
							sortIndex2 = orderedIndices[orderIndex];
							for (int scanIndex = orderIndex + 1; scanIndex < sprites
									.size(); scanIndex++) {
								if (drawOrder[scanIndex] < sortValue) {
									sortValue = drawOrder[scanIndex];
									sortIndex2 = orderedIndices[scanIndex];
									sortIndex = scanIndex;
								}
							}
							drawOrder[sortIndex] = drawOrder[orderIndex];
							drawOrder[orderIndex] = sortValue;
							orderedIndices[sortIndex] = orderedIndices[orderIndex];
							orderedIndices[orderIndex] = sortIndex2;
						}
						CharacterSprite heroSprite;
						CharacterSprite currentSprite;
						// A sprite named sp is drawn before all the others and skipped in the
						// sorted pass, so it always lies behind them.
						heroSprite = findSpriteByKey("sp");
						if (heroSprite != null) {
							heroSprite.drawMoving(originalG, mapOffsetX,
									mapOffsetY);
						}
						for (orderIndex = 0; orderIndex < orderedIndices.length; orderIndex++) {
							currentSprite = (CharacterSprite) sprites
									.elementAt(orderedIndices[orderIndex]);

							if ((inView(currentSprite))
									&& (currentSprite.name
											.compareTo("sp") != 0)) {

								currentSprite.drawMoving(originalG,
										mapOffsetX,
										mapOffsetY);
							}
						}
					}

					// The upper layer is drawn over the sprites, so layer 1 tiles cover them.
					for (upperRow = mapStartRow(); upperRow < (mapStartRow() + mapVisibleRows()); upperRow++) {
						for (drawIndex = mapStartCol(); drawIndex < (mapStartCol() + mapVisibleCols()); drawIndex++) {
							if (tileAt(drawIndex, upperRow, 1) != 0)
								drawImageNullable(
										originalG,
										tileImages[tileAt(drawIndex, upperRow,
												1) - 1],
										drawIndex * tileWidth + mapOffsetX, upperRow
												* tileHeight + mapOffsetY);
						}
					}
				}
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		switch (gameState) {
		case 16:
			statusMenu.draw(originalG);
			break;
		case 37:
			helpMenu.draw(originalG);
			break;
		}
		switch (gameState) {
		case 20:
			shopMenu.draw(originalG);
			break;
		case 33:
			shopCategoryMenu.draw(originalG);
			break;
		}
		switch (gameState) {
		case 12:
			int textOffset;
			// The dialog sits 5 pixels higher when lowerPanel is set, and guideIndex 1 moves it
			// 140 pixels above the default.
			if (lowerPanel) {
				textOffset = 65;
			} else {
				textOffset = 70;
			}
			if (guideIndex == 1)
				textOffset = -70;

			// When the title names a sprite, a 16 by 16 portrait taken from its first frame is
			// clipped into a framed box; otherwise the title moves 20 pixels left.
			int charSpriteIndex = findSpriteIndex(guideTitle);
			titleShift = 0;
			if (charSpriteIndex < 0)
				titleShift = 20;
			drawOutlinedText(originalG, guideTitle, 25 - titleShift, 70 + textOffset,
					whiteColor, 0);

			if (charSpriteIndex >= 0) {
				CharacterSprite charSprite = spriteByIndex(charSpriteIndex);
				originalG.setColor(0);
				originalG.drawRect(3, 71 + textOffset, 17, 17);
				originalG.setColor(whiteColor);
				originalG.fillRect(4, 72 + textOffset, 16, 16);
				originalG.setClip(4, 72 + textOffset, 16, 16);
				drawIndex = 0 * charSprite.framesPerDirection;
				if (drawIndex >= charSprite.frames.length)
					drawIndex = charSprite.frames.length - 1;
				drawImageNullable(originalG, charSprite.frames[drawIndex], 4,
						68 + textOffset);
				originalG.setClip(0, 0, 176, 224);
			}
			int lineCount = 0;
			// Shows pageCount lines from guidePage, 20 pixels apart.
			for (textIndex = this.guidePage; textIndex < guideLines.length; textIndex++) {
				drawOutlinedText(originalG, guideLines[textIndex], 0, 90
						+ (textIndex - this.guidePage) * 20 + textOffset, 0,
						whiteColor);
				if (++lineCount >= pageCount)
					break;
			}

			drawImageNullable(originalG, adImage,
					(176 - adImage.getWidth()) / 2, 128 + textOffset
							+ guideFrame);
			break;

		// Loading screen: the dots cycle 1 to 3 on each paint. The bar fills scriptPos / loadTotal
		// of 138 pixels and is drawn only for more than 5 lines, so 10 of 40 lines give 34 pixels.
		// With loadTotal 0 the method returns early and the message overlay is skipped.
		case 13:
			originalG.setColor(0);
			originalG.fillRect(0, 0, 176, 224);
			originalG.setColor(whiteColor);
			drawOutlinedText(originalG, "加载中", (176 - smallFont
					.stringWidth("加载中")) / 2, 112, 6724095, 10027263);

			loadDots++;
			if (loadDots >= 4)
				loadDots = 1;
			for (textIndex = 0; textIndex < loadDots; textIndex++) {
				drawOutlinedText(originalG, " . ", (176 - smallFont
						.stringWidth("加载中"))
						/ 2
						+ smallFont.stringWidth("加载中")
						+ textIndex
						* 10, 112, 6724095, 10027263);
			}
			if (loadTotal == 0) {
				return;
			}
			originalG.drawRect(18, 150, 140, 13);
			originalG.setColor(255, 0, 0);

			int barWidth = scriptPos * 138 / loadTotal;
			if (barWidth > 138)
				barWidth = 138;
			if (loadTotal > 5) {
				originalG.fillRect(19, 151, barWidth, 12);
			}
			// Keeps the loading screen repainting so the dots animate.
			repaint();
			break;
		case 14:
			if (fadeOut) {
				originalG.setColor(0);
				originalG.fillRect(0, 0, 176, 224);
			}
			if (textLines.length > 0) {
				textMenu.draw(originalG);
			}
			break;
		case 17:
			itemDetail.draw(originalG);
			break;
		case 18:
			systemMenu.draw(originalG);
			break;
		case 19:
		case 25:
		case 26:
		case 31:
		case 32:
			drawBattle(originalG);
			if (gameState == 31)
				attackMenu.draw(originalG);
			if (gameState == 32)
				spellMenu.draw(originalG);
			break;
		case 21:
			buyItemMenu.draw(originalG);
			drawOutlinedText(originalG, "剩余金钱：" + hero.money, 2, 1,
					whiteColor, 0);
			break;
		case 22:
			sellItemMenu.draw(originalG);
			break;
		case 28:
			skillListMenu.draw(originalG);
			break;
		case 30:
			changeMenu.draw(originalG);
			break;
		case 34:
			buyMenu.draw(originalG);
			drawOutlinedText(originalG, "剩余金钱：" + hero.money, 2, 1,
					whiteColor, 0);
			break;
		case 35:
			sellMenu.draw(originalG);
			break;
		}
		switch (gameState) {
		case 24:
		case 25:
		case 26:
			useMenu.draw(originalG);
			break;
		}
		switch (gameState) {
		case 23:
		case 26:
			// The dialog's title tells which list lies under it, and that list is drawn before the
			// dialog.
			if (confirmMenu.title.compareTo("购买物品") == 0) {
				buyItemMenu.draw(originalG);
				drawOutlinedText(originalG, "剩余金钱：" + hero.money, 2, 1,
						whiteColor, 0);
			} else if (confirmMenu.title.compareTo("卖出物品") == 0) {
				sellItemMenu.draw(originalG);
			} else if (confirmMenu.title.compareTo("使用物品") == 0) {
				useMenu.draw(originalG);
			}
			if (confirmMenu.title.compareTo("购买装备") == 0) {
				buyMenu.draw(originalG);
				drawOutlinedText(originalG, "剩余金钱：" + hero.money, 2, 1,
						whiteColor, 0);
			} else if (confirmMenu.title.compareTo("卖出装备") == 0)
				sellMenu.draw(originalG);
			else if (confirmMenu.title.compareTo("更换装备") == 0)
				changeMenu.draw(originalG);
			confirmMenu.draw(originalG);
			break;
		case 100:
			originalG.setColor(whiteColor);
			originalG.fillRect(0, 0, 176, 224);
			originalG.drawImage(splashImage, 88, 112, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 101:
			originalG.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			mainMenu.draw(originalG);
			repaint();
			break;
		case 102:
			originalG.setColor(0);
			originalG.fillRect(0, 0, 176, 224);
			storyMenu.draw(originalG);
			break;
		default:
			break;
		}
		if (messageActive) {
			messageBox.draw(originalG);
		}
		// The loading caption shows for the first 20 frames after startLoading.
		if (startupTick < 20 && loadingText != null) {
			originalG.setFont(smallFont);
			drawOutlinedText(originalG, loadingText, 2, 2, 0, whiteColor);
			originalG.setFont(smallFont);
		}
	}

	/**
	 * Draws the battle from the effect flags. First the enemy: its hop and rising damage number,
	 * its slide-off, or its idle pose. Then the hero's lunge, hit or idle pose. Last, either a
	 * spell animation or the names, bars and pointer.
	 */
	public void drawBattle(Graphics originalG) {
		loadingText = null;
		if (damageShow) {
			if (effectPlaying)
				drawImageNullable(originalG, effectBg, 65, 85);
			// Each hop starts on tick 1 of its effect, and the damage number rises 2 pixels per
			// tick from y 45.
			if (effectTick == 1)
				spriteByIndex(blockingNpc).startHop(3);
			spriteByIndex(blockingNpc).draw(originalG, 0, 0);
			drawOutlinedText(originalG, "-" + damageToEnemy, 20, 45
					- effectTick * 2, 0, whiteColor);
		} else if (dodgeShow && effectTick >= 6) {
			if (spriteByIndex(blockingNpc).hp > 0)
				spriteByIndex(blockingNpc).draw(originalG, (effectTick - 5) * 20, 0);
		} else if (((spriteByIndex(blockingNpc).hp < 0) && (effectTick % 2 == 1))
				|| (spriteByIndex(blockingNpc).hp > 0)) {
			spriteByIndex(blockingNpc).draw(originalG);
		}
		if (heroHitShow) {
			// The lunge moves the hero 13 pixels left per tick, starting from x 10.
			hero.draw(originalG,
					10 - effectTick * 13, 0);
		} else if (dodgeEnemy) {
			if (effectTick == 1)
				hero.startHop(3);
			hero.draw(originalG, 0, 0);
			drawOutlinedText(originalG, "-" + damageToHero, 90, 45
					- effectTick * 2, 0, whiteColor);
		} else {
			hero.draw(originalG);
		}
		// Spell animations advance effectTick themselves during paint and end effect 58 after
		// about 9 to 11 frames. Images start at x 100 and move left, 12 pixels a tick for skill 0,
		// so tick 5 draws at 40.
		if (effectPlaying) {
			switch (selectedSkill) {
			case 0:
			case 1:
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY + 15);
				if (effectTick++ > 10)
					endEffect(58);
				break;

			case 2:
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY - 5);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY + 10);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY + 25);
				if (effectTick++ > 10)
					endEffect(58);
				break;

			case 3:
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY + 12);
				if (effectTick++ > 10)
					endEffect(58);
				break;

			case 4:
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 15, CharacterSprite.overlayBaseY + 5);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 15, CharacterSprite.overlayBaseY + 20);
				if (effectTick++ > 8)
					endEffect(58);
				break;

			case 5:
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 10 - 15, effectTick * 5 - 20);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 10, effectTick * 5);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 10 + 15, effectTick * 5 + 20);
				if (effectTick++ > 8)
					endEffect(58);
				break;

			case 6:
			case 7:
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12, CharacterSprite.overlayBaseY - 5);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12 + 15, CharacterSprite.overlayBaseY + 10);
				drawImageNullable(originalG, effectImages[0], 100 - effectTick
						* 12 + 30, CharacterSprite.overlayBaseY + 25);
				if (effectTick++ > 10)
					endEffect(58);
				break;
			}
		} else {
			drawOutlinedText(originalG, spriteByIndex(blockingNpc).name, 5,
					3, whiteColor, 0);
			drawImageNullable(originalG, hpImage, 100, 165);
			// HP and MP bars work in tenths: the enemy bar is 50 pixels of 5-pixel blocks and the
			// hero's bars 30 pixels of 3-pixel blocks, covered in black from the right. An enemy
			// at 37 of 100 HP keeps 3 blocks, so 35 pixels are covered.
			int enemyHpBlocks = spriteByIndex(blockingNpc).hp * 10
					/ spriteByIndex(blockingNpc).maxHp;
			if (enemyHpBlocks < 0)
				enemyHpBlocks = 0;
			int enemyHpBars = 50 - enemyHpBlocks * 5;
			int heroHpBlocks = hero.hp * 10
					/ hero.maxHp;
			int heroMpBlocks = hero.mp * 10
					/ hero.maxMp;
			if (heroHpBlocks < 0)
				heroHpBlocks = 0;
			if (heroMpBlocks < 0)
				heroMpBlocks = 0;
			int heroHpBars = 30 - heroHpBlocks * 3;
			int heroMpBars = 30 - heroMpBlocks * 3;
			// The enemy bar starts 12 pixels per character of the name, plus 30, from the left
			// edge.
			int enemyHpXStart = spriteByIndex(blockingNpc).name
					.length()
					* 12
					+ 30;
			originalG.drawRect(enemyHpXStart, 5, 53, 7);
			originalG.setColor(0xffff00);
			originalG.drawRect(enemyHpXStart + 1, 6, 51, 5);
			originalG.setColor(hpColor);
			originalG.fillRect(enemyHpXStart + 2, 7, 50, 4);
			originalG.setColor(0);
			originalG.fillRect(enemyHpXStart + 52 - enemyHpBars, 7, enemyHpBars, 4);
			originalG.fillRect(144 - heroHpBars, 168, heroHpBars, 6);
			originalG.fillRect(144 - heroMpBars, 176, heroMpBars, 6);
			if (showArrow) {
				// The pointer moves 16 pixels for each battle menu entry.
				drawImageNullable(originalG, pointerImage, 26
						+ battleMenu.getSelectedIndex() * 16, 166);
			}
			drawImageNullable(originalG, bottomImage, 28, 169);
		}
	}

	/**
	 * Returns the id (spriteIndex) of the first sprite with this name, not its list position; -1
	 * if there is none.
	 */
	public int findSpriteIndex(String paramString) {
		int i = -1;
		for (int j = 0; j < sprites.size(); j++) {
			if (paramString.compareTo(((CharacterSprite) sprites
					.elementAt(j)).name) != 0)
				continue;
			i = ((CharacterSprite) sprites.elementAt(j)).spriteIndex;
			break;
		}
		return i;
	}

	/**
	 * Turns the hero and fires any trigger on a newly entered cell. Then it steps, scrolling the
	 * map when the hero is centred, or tries to slide around a blocking tile.
	 */
	public void moveHero(int direction) {
		hero.turnBack(direction);
		int cell = cellIndex(hero.posX + hero.boxX + hero.hitWidth
				/ 2, hero.posYTracked + hero.hitTop + hero.hitHeight
				/ 2);
		int textIndex = findMapIndex(cell);
		if (textIndex != -1 && lastCell != cell) {
			int runScript;
			runScript = 1;
			// A trigger on a registered NPC cell fires only when the hero enters it from outside
			// the registered area.
			if (hasNpcAt(cell) && inNpcArea)
				runScript = 0;
			if (runScript != 0) {
				loadScript(currentMap, "/"
						+ this.mapTexts[textIndex]);
				setSceneMode(3);
			}
		}
		if (hasNpcAt(cell))
			inNpcArea = true;
		else
			inNpcArea = false;
		lastCell = cell;
		if (canMove(hero))
			scrollHeroDir(direction);
		else
			walkToEdge(direction);
	}

	/**
	 * Acts only after a tile block. It probes the cell just past the blocked side, on the line
	 * through the hit-box centre. If that cell is free, the hero is nudged one step across the
	 * movement axis, on the side chosen by comparing its position with the tile edge, so it slips
	 * around corners.
	 */
	public void walkToEdge(int moveDir) {
		if (!blocked)
			return;
		int nextPosX = hero.posX + hero.boxX;
		int nextPosY = hero.posYTracked + hero.hitTop;
		int nextCenterX = nextPosX + hero.hitWidth / 2;
		int nextCenterY = nextPosY + hero.hitHeight / 2;
		int nextEdgeX = nextPosX + hero.hitWidth;
		int nextEdgeY = nextPosY + hero.hitHeight;
		switch (moveDir) {
		case 1:
			if (isWalkable(cellIndex(nextCenterX, nextPosY
					- hero.stepSize))) {
				int tileLeft = nextCenterX / tileWidth * tileWidth;
				if (hero.posX - tileLeft < 0)
					scrollHeroDir(2);
				else
					scrollHeroDir(4);
			}
			break;
		case 2:
			if (isWalkable(cellIndex(nextEdgeX + hero.stepSize,
					nextCenterY))) {
				int tileTop = (nextCenterY / tileHeight - 1)
						* tileHeight;
				if (hero.posYTracked - tileTop < 0)
					scrollHeroDir(3);
				else
					scrollHeroDir(1);
			}
			break;
		case 3:
			if (isWalkable(cellIndex(nextCenterX, nextEdgeY
					+ hero.stepSize * 2))) {
				int tileLeft = nextCenterX / tileWidth * tileWidth;
				if (hero.posX - tileLeft < 0)
					scrollHeroDir(2);
				else
					scrollHeroDir(4);
			}
			break;
		case 4:
			if (isWalkable(cellIndex(nextPosX - hero.stepSize,
					nextCenterY))) {
				int tileTop = (nextCenterY / tileHeight - 1)
						* tileHeight;
				if (hero.posYTracked - tileTop < 0)
					scrollHeroDir(3);
				else
					scrollHeroDir(1);
			}

			break;
		}
	}

	/**
	 * Tests one step ahead in the sprite's facing: facings 1 and 3 add and subtract stepSize on y,
	 * and 2 and 4 subtract and add it on x, matching advanceNpc. It fails at the map border, when
	 * any of nine hit-box points lies on a blocking cell, or on touching another sprite. A touch
	 * can start an NPC's script, whether the NPC walked into the hero or the hero into it, so this
	 * call is not a pure query.
	 */
	public boolean canMove(CharacterSprite sprite) {
		probeTile = -1;
		blocked = false;

		int cell = 0;
		int nextPosX = sprite.posX + sprite.boxX;

		int currentPosY = sprite.posYTracked + sprite.hitTop;
		int currentPosX = sprite.posX;
		int originalPosY = sprite.posYTracked;

		switch (sprite.facing) {
		case 1:
			currentPosY += sprite.stepSize;
			originalPosY += sprite.stepSize;
			break;
		case 2:
			nextPosX -= sprite.stepSize;
			currentPosX -= sprite.stepSize;
			break;
		case 3:
			currentPosY -= sprite.stepSize;
			originalPosY -= sprite.stepSize;
			break;
		case 4:
			nextPosX += sprite.stepSize;
			currentPosX += sprite.stepSize;
			break;
		}

		// 检查边界
		if ((currentPosX < 0) || (originalPosY < 0)
				|| (currentPosX + sprite.width >= mapCols * tileWidth)
				|| (originalPosY + sprite.height >= mapRows * tileHeight)) {
			if (sprite.spriteIndex == 0)
				blockingNpc = -1;
			return false;
		}

		// 依次检查各方向是否可通
		cell = cellIndex(nextPosX + sprite.hitWidth / 2,
				currentPosY);
		// probeTile keeps the failing cell for the interaction key.
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX + sprite.hitWidth / 2,
				currentPosY + sprite.hitHeight);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX, currentPosY + sprite.hitHeight / 2);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX + sprite.hitWidth, currentPosY
				+ sprite.hitHeight / 2);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX, currentPosY);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX + sprite.hitWidth, currentPosY);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX + sprite.hitWidth, currentPosY
				+ sprite.hitHeight);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX, currentPosY + sprite.hitHeight);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}
		cell = cellIndex(nextPosX + sprite.hitWidth / 2, currentPosY
				+ sprite.hitHeight / 2);
		probeTile = cell;
		if (!isWalkable(cell)) {
			blocked = true;
			return false;
		}

		// 判断是否与其他Sprite发生冲突
		int canMoveFlag = 1;
		// Five points of the moved hit box, its corners and centre, are tested against every other
		// sprite.
		for (int otherIndex = 0; otherIndex < sprites.size(); otherIndex++) {
			if (!((CharacterSprite) sprites.elementAt(otherIndex))
					.equals(sprite)) {
				if (((CharacterSprite) sprites.elementAt(otherIndex))
						.contains(nextPosX, currentPosY)) {
					canMoveFlag = 0;
				} else if (((CharacterSprite) sprites.elementAt(otherIndex))
						.contains(nextPosX + sprite.hitWidth, currentPosY)) {
					canMoveFlag = 0;
				} else if (((CharacterSprite) sprites.elementAt(otherIndex))
						.contains(nextPosX, currentPosY + sprite.hitHeight)) {
					canMoveFlag = 0;
				} else if (((CharacterSprite) sprites.elementAt(otherIndex))
						.contains(nextPosX + sprite.hitWidth, currentPosY
								+ sprite.hitHeight)) {
					canMoveFlag = 0;
				} else if (((CharacterSprite) sprites.elementAt(otherIndex))
						.contains(nextPosX + sprite.hitWidth / 2, currentPosY
								+ sprite.hitHeight / 2)) {
					canMoveFlag = 0;
				}
				if (canMoveFlag == 0) {
					// An alive, touchable NPC that walks into the hero (list position 0) during
					// free play and outside battle becomes blockingNpc and runs its script if the
					// hero is alive.
					if ((!sprite.equals(hero))
							&& (otherIndex == 0)
							&& (sprite.touchable)
							&& (sprite.hp > 0)
							&& (sceneMode == 5) && (battleMenu == null)) {

						blockingNpc = sprite.spriteIndex;

						if (hero.hp > 0)
							loadScript(currentMap, sprite.scriptFile);
						setSceneMode(3);
					}
					// When the hero walks into a touchable NPC, the NPC turns to face the hero and
					// runs its script.
					if (sprite.equals(hero)) {
						blockingNpc = ((CharacterSprite) sprites
								.elementAt(otherIndex)).spriteIndex;
						if ((spriteByIndex(blockingNpc) != null)
								&& (sceneMode == 5) && (battleMenu == null)
								&& (spriteByIndex(blockingNpc).touchable)) {
							spriteByIndex(blockingNpc)
									.turnBack(hero.facing);
							if (hero.hp > 0)
								loadScript(currentMap,
										spriteByIndex(blockingNpc).scriptFile);
							setSceneMode(3);
						}
					}
					return false;
				}
			}
		}
		return true;
	}

	public void prepareBattle() {
		battleMenu.y = 232;
	}

	/**
	 * Appends the on or off word to entry 2 of whichever of the system and title menus exists.
	 */
	public void refreshSoundLabel() {
		String soundState = "开";
		if (soundOn == 0)
			soundState = "关";
		if (this.systemMenu != null)
			this.systemMenu.items[2] = saveMenuItems[2] + soundState;
		if (mainMenu != null)
			mainMenu.items[2] = saveMenuItems[2] + soundState;
	}

	/**
	 * With chance n, the draw's remainder by n is zero about once in n calls, and the sprite then
	 * turns to a random facing from 1 to 4; an n of 1 always turns it.
	 */
	public void randomStep(CharacterSprite currentSprite, int chance) {
		int direction = 0;
		if (random.nextInt() % chance == 0)
			direction = Math.abs(random.nextInt() % 4) + 1;
		switch (direction) {
		case 1:
			currentSprite.setFacing(1);
			break;
		case 2:
			currentSprite.setFacing(2);
			break;
		case 3:
			currentSprite.setFacing(3);
			break;
		case 4:
			currentSprite.setFacing(4);
			break;
		}

	}

	/**
	 * Moves only sprites that are both active and animated, then advances the walk frame, wrapping
	 * at framesPerDirection.
	 */
	public void advanceNpc(CharacterSprite currentSprite) {
		if ((currentSprite.active) && (currentSprite.animated)) {
			switch (currentSprite.facing) {
			case 1:
				currentSprite.posYTracked += currentSprite.stepSize;
				break;
			case 2:
				currentSprite.posX -= currentSprite.stepSize;
				break;
			case 3:
				currentSprite.posYTracked -= currentSprite.stepSize;
				break;
			case 4:
				currentSprite.posX += currentSprite.stepSize;
				break;
			}
			currentSprite.frameIndex++;
			if (currentSprite.frameIndex >= currentSprite.framesPerDirection)
				currentSprite.frameIndex = 0;
		}
	}

	/**
	 * A cell blocks when its layer-0 byte is 0 or either layer's byte is negative; an index
	 * outside the data array counts as walkable.
	 */
	public boolean isWalkable(int cell) {
		try {
			if (currentMap.data[(mapDataOffset + cell * 2
					+ 4)] == 0)
				return false;
			for (int layer = 0; layer < layerCount; layer++) {
				if (currentMap.data[(mapDataOffset + cell
						* 2 + layer + 4)] < 0)
					return false;
			}
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Row-major cell number: with 16-pixel tiles and 20 columns, point (40, 35) is row 2, column
	 * 2, which is cell 42.
	 */
	public int cellIndex(int x, int y) {
		return y / tileHeight * mapCols + x / tileWidth;
	}

	/**
	 * True when the sprite's box overlaps the 176 by 224 view in world coordinates.
	 */
	public boolean inView(CharacterSprite sprite) {
		return sprite.posX + sprite.width > Math.abs(mapOffsetX)
				&& sprite.posYTracked + sprite.height > Math.abs(mapOffsetY)
				&& sprite.posX < Math.abs(mapOffsetX) + 176
				&& sprite.posYTracked < Math.abs(mapOffsetY) + 224;
	}

	/**
	 * Scrolling is allowed only once the hero's screen centre has reached the middle (88, 112) on
	 * the side it is heading toward. Moving in direction 2 with a centre x of 70 returns false, so
	 * the hero walks on screen instead.
	 */
	public boolean isEdgeAllowed(int dir) {
		int centerX = hero.screenX
				+ hero.width / 2;
		int centerY = hero.screenY
				+ hero.height / 2;
		int midX = 88;
		int midY = 112;

		if (dir == 2) {
			if (centerX < midX)
				return false;
		} else if (dir == 4) {
			if (centerX > midX)
				return false;
		} else if (dir == 3) {
			if (centerY < midY)
				return false;
		} else if (dir == 1) {
			if (centerY > midY)
				return false;
		}
		return true;
	}

	/**
	 * Finds a sprite by id; for an unknown id elementAt throws, and null is returned.
	 */
	public CharacterSprite spriteByIndex(int spriteIndex) {
		try {
			int listIndex = indexOfSprite(spriteIndex);
			return (CharacterSprite) sprites.elementAt(listIndex);
		} catch (Exception ex) {
			return null;
		}
	}

	public int indexOfSprite(int spriteIndex) {
		int result = -1;
		for (int listIndex = 0; listIndex < sprites.size(); listIndex++) {
			if (((CharacterSprite) sprites.elementAt(listIndex)).spriteIndex == spriteIndex) {
				result = listIndex;
				break;
			}
		}
		return result;
	}

	/**
	 * Scrolls the map by amount unless it is already at the edge. Directions 1 and 4 raise an
	 * offset while it is below zero; 2 and 3 lower it while it stays above screen size minus map
	 * size, so a 320-pixel-wide map stops at -144. Unknown directions report success.
	 */
	public boolean tryScroll(int dir, int amount) {
		switch (dir) {
		case 1:
			if (mapOffsetY < 0) {
				mapOffsetY += amount;
				return true;
			}
			return false;
		case 2:
			if (mapOffsetX - amount > 176 - mapCols * tileWidth - amount) {
				mapOffsetX -= amount;
				return true;
			}
			return false;
		case 3:
			if (mapOffsetY - amount > 224 - mapRows * tileHeight - amount) {
				mapOffsetY -= amount;
				return true;
			}
			return false;
		case 4:
			if (mapOffsetX < 0) {
				mapOffsetX += amount;
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * When the hero is centred and the map can still scroll, the map moves and hero.step is
	 * called; otherwise hero.tryMove walks the hero within the 176 by 224 screen.
	 */
	private void scrollHeroDir(int dir) {
		if (isEdgeAllowed(dir)) {
			if (tryScroll(dir, hero.stepSize))
				hero.step(dir);
			else {
				hero.tryMove(dir, 0, 0, 176, 224);
			}
		} else
			hero.tryMove(dir, 0, 0, 176, 224);
	}

	/**
	 * Puts the camera and hero back at the map origin, then repeats steps in directions 2 and 3
	 * until the hero's position reaches the target column and row. Target column 5 with 16-pixel
	 * tiles and step 4 takes 20 steps. The buffer is then fully redrawn.
	 */
	public void scrollMapTo(int cols, int rows) {
		mapOffsetY = 0;
		mapOffsetX = 0;
		hero.reset();
		for (int i = hero.posX; i < cols * tileWidth; i += hero.stepSize) {
			scrollHeroDir(2);
		}
		for (int i = hero.posYTracked; i < rows * tileHeight; i += hero.stepSize) {
			scrollHeroDir(3);
		}
		redrawAll = true;
		updateDrawCache();
	}

	/**
	 * Opens the paged dialog (state 12) and holds the script until the dialog closes.
	 */
	public void showGuide(String pGuideTitle, String pGuideLines, int pGuideIndex) {
		guidePage = 0;
		guideTitle = pGuideTitle;
		guideIndex = pGuideIndex;
		guideLines = wrapText(pGuideLines, 161);
		gameState = 12;
		setSceneMode(4);
	}

	/**
	 * Timed text in state 14; after duration ms, updateGame restores state 11 and resumes the
	 * script.
	 */
	public void showText(String text, int duration) {
		fadeDuration = duration;
		textLines = wrapText(text, 136);
		textMenu = makeTextMenu(textLines);
		textMenu.centerX();
		textMenu.centerY();
		gameState = 14;
		setSceneMode(4);
	}

	private ListMenu makeTextMenu(String[] lines) {
		// Rows are 17 pixels tall and centred in 224, so 3 lines start at y 86.
		ListMenu menu = new ListMenu(null, lines, 8,
				(224 - lines.length * 17) / 2, lines.length, 1, 150);
		menu.enabled = false;
		return menu;
	}

	/**
	 * Overlay message; gameState and the script keep running underneath it until it expires.
	 */
	public void showMessage(String text, int duration, byte align) {
		messageElapsed = 0;
		messageDuration = duration;
		messageLines = wrapText(text, 136);
		messageBox = makeTextMenu(messageLines);
		messageBox.alignment = align;
		messageActive = true;
	}

	/**
	 * moveIndex must already name the sprite. moveTotal is worked out from the tile width: 2 cells
	 * with 16-pixel tiles and step 4 give 7, and ticks 0 to 7 make 8 steps, 32 pixels. The hero's
	 * facing is set later by moveHero.
	 */
	public void startMove(int direction, int cells) {
		moveDir = direction;
		moveTicks = 0;
		int stepSize = spriteByIndex(moveIndex).stepSize;
		if (moveIndex != 0) {
			spriteByIndex(moveIndex).facing = (byte) direction;
		}
		moveTotal = cells * (tileWidth / stepSize) - 1;
		gameState = 36;
		setSceneMode(4);
	}

	public boolean hasNpcAt(int cell) {
		for (int keyIndex = 0; keyIndex < npcCount; keyIndex++) {
			if (cell == npcKeys[keyIndex])
				return true;
		}
		return false;
	}

	/**
	 * Cells are stored as row * mapCols + col, the same numbering cellIndex uses.
	 */
	public void addNpcCell(int col, int row) {
		this.npcKeys[this.npcCount] = (row * mapCols + col);
		this.npcCount++;
	}

	/**
	 * Download callback by state: 0 connected, 1 finished, 2 progress, 3 and 101 failure; netMode
	 * selects the text and the handling.
	 */
	public void onProgress(int state, int value) {
		switch (state) {
		case 0:
			String msg = null;
			switch (netMode) {
			case 0:
				msg = "游戏需要下载10K左右场景数据，这需要30秒左右。" + "正在连接网络，请稍候...";
				break;

			case 1:
				msg = "读取" + forumTitles[0] + "...";
				break;

			case 2:
				msg = "正在发送消息...";
				break;

			case 3:
				msg = "正在接收数据...";
				break;
			}
			// The long duration keeps the notice up until a later message replaces it.
			showMessage(msg, 600000, (byte) 0);
			repaintNow();
			break;

		case 1:
			switch (netMode) {
			case 0:
				repaintNow();
				showMessage("下载完成，保存数据！", 1000, (byte) 1);
				RecordStore rs = null;
				try {
					// Previously downloaded packs are removed, then the new pack is written to its
					// own store and its name appended to PAK; enterMap then opens it.
					loadPackages();
					rs = RecordStore.openRecordStore(ResourceArchive
							.normalizeName(mapPath), true);
					rs.addRecord(http.data, 0, http.data.length);
					rs.closeRecordStore();
					RmsStore packStore = new RmsStore();
					packStore.open("PAK");
					packStore.addString(ResourceArchive.normalizeName(mapPath));
					packStore.close();
					http.data = null;
					clearImageCache();
					if (currentMap != null)
						currentMap.unload();
					System.gc();
					enterMap(mapPath);
					showMessage("正在断开网络.", 1000, (byte) 0);
					repaintNow();
					reconnectPending = false;
					setSceneMode(3);
				} catch (RecordStoreException e) {
					try {
						rs.closeRecordStore();
					} catch (Exception closed) {
					}
					// A store failure sets reconnectPending, so the field or the title returns
					// once the message expires.
					reconnectPending = true;
					showMessage("存储器满，下载失败，请清理存储器文件后重试！", 1000,
							(byte) 0);
				}
				break;

			case 1:
				System.out.println("script_systemMessage() ");
				showMessage(http.getText(), 2000, (byte) 0);
				break;

			case 2:
				showMessage("消息发送成功！", 500, (byte) 0);
				helpMenu.setActive();
				break;

			case 3:
				showMessage("正在断开网络.", 500, (byte) 0);
				showTextForm(http.getText());
				helpMenu.setActive();
				break;
			}
			repaintNow();
			break;

		case 2:
			// The progress percentage shows only for map downloads.
			if (netMode == 0)
				showMessage("下载进度：" + http.getProgress() + "%", 1000,
						(byte) 1);
			break;
		case 3:
		// On a connection failure, the game recovers through reconnectPending once the message
		// expires.
		case 101:
			showMessage("连接失败，请重试！", 2000, (byte) 0);
			reconnectPending = true;
			break;
		}
	}

	/**
	 * Writes the settings first. Id 0 releases the map, caches and music and opens the title; any
	 * other id ends the current battle.
	 */
	public void loadMapById(int mapId) {
		saveSettings();
		if (mapId == 0) {
			this.mapNameCache = " ";
			tileImages = null;
			mapTexts = null;
			clearImageCache();
			currentMap.data = null;
			mapBuffer = null;
			rowBuffer = null;
			if (bgMusic != null) {
				bgMusic.rewind();
				bgMusic.release();
				bgMusic = null;
			}
			System.gc();
			loadTitleScreen();
		} else
			endBattle();
	}

	/**
	 * Credits hero.money, not the gold field.
	 */
	public void addGold(int amount, boolean show) {
		hero.money += amount;
		if (show)
			showText("得到：" + String.valueOf(amount) + "金币", 800);
	}

	/**
	 * Adds an NPC with the next id at a tile position, holding the script meanwhile. When a save
	 * is being restored and the NPC covers a corner of the saved hero position, it is moved down a
	 * tile, then up, right or left, each move tried only when canMove fails after the one before.
	 */
	public void spawnNpc(String sprFileKey, int direction, int posX, int posY) {
		spriteCounter++;
		setSceneMode(4);
		CharacterSprite npcSprite = new CharacterSprite(sprFileKey,
				spriteCounter);
		npcSprite.setFacing(direction);
		npcSprite.posX = posX * tileWidth;
		npcSprite.posYTracked = posY * tileHeight;
		if (hasSave) {
			if (npcSprite.contains(savedHeroX + hero.boxX, savedHeroY
					+ hero.hitTop)
					|| npcSprite.contains(savedHeroX + hero.boxX, savedHeroY
							+ hero.hitTop + hero.hitHeight)
					|| npcSprite.contains(savedHeroX + hero.boxX
							+ hero.hitWidth, savedHeroY + hero.hitTop
							+ hero.hitHeight)
					|| npcSprite.contains(savedHeroX + hero.boxX
							+ hero.hitWidth, savedHeroY + hero.hitTop)) {
				npcSprite.posYTracked += tileHeight;
				if (!canMove(npcSprite))
					npcSprite.posYTracked -= tileHeight * 2;
				if (!canMove(npcSprite))
					npcSprite.posX += tileWidth;
				if (!canMove(npcSprite))
					npcSprite.posX -= tileWidth * 2;
			}
		}
		sprites.addElement(npcSprite);
		setSceneMode(3);
	}

	/**
	 * Writes the tile byte into the loaded archive data; a negative value blocks the cell.
	 */
	public void setTileValue(int layer, int col, int row, int value) {
		this.mapDirty = true;

		int cell = row * mapCols + col;
		currentMap.data[(mapDataOffset + cell * 2
				+ layer + 4)] = (byte) value;
	}

	/**
	 * Disables the trigger on that cell by clearing its script name.
	 */
	public void clearMapText(int col, int row) {
		int textIndex = findMapIndex(row * mapCols + col);
		if (textIndex >= 0)
			this.mapTexts[textIndex] = null;
	}

	/**
	 * Camera pan: state 15 with effect 50, with the script held until endEffect(50) resumes it.
	 */
	public void startScroll(int x, int y, int step) {
		scrollX = x;
		scrollY = y;
		scrollStep = step;
		gameState = 15;
		setEffect(50);
		setSceneMode(4);
	}

	/**
	 * Drops the rest of the current script, builds the battle menus and images, and opens state 19
	 * with intro effect 51.
	 */
	public void enterBattle(String outcome) {
		inputLocked = true;
		clearScript();
		System.gc();
		sceneName = outcome;
		battleMenu = new ListMenu(null, battleMenuItems, 67, 292, 1, 4, 29);
		attackMenu = new ListMenu(null, attackMenuItems, 70, 114, 2, 1, 35);
		spellMenu = buildSkillMenu(1);
		pointerImage = commonPack.loadImage("/r.i");
		bottomImage = commonPack.loadImage("/b.i");
		hpImage = commonPack.loadImage("/hp.i");
		battleMenu.setActive();
		prepareBattle();

		gameState = 19;
		setEffect(51);
		inputLocked = false;
	}

	/**
	 * Removes a sprite by id and clears blockingNpc.
	 */
	public void removeSprite(int spriteIndex) {
		blockingNpc = -1;

		System.out.println("DelNpc:" + indexOfSprite(spriteIndex));
		sprites.removeElementAt(indexOfSprite(spriteIndex));
		System.out.println("vSprite.size():" + sprites.size());
	}

	/**
	 * Type 1 opens the item shop (state 20). Type 2 opens the equipment shop (state 33), offering
	 * the first tolimit ids when tolimit is 1 to 10, and all of them otherwise.
	 */
	public void openShopMenu(int actionType, int tolimit) {
		if (actionType == 1) {
			shopMenu = new ListMenu(null, shopActionNames, 85, 60, 2, 1, 70);
			gameState = 20;
		} else if (actionType == 2) {
			if ((tolimit > 0) && (tolimit <= equipNames.length))
				shopLimit = tolimit;
			else
				shopLimit = equipNames.length;
			shopCategoryMenu = new ListMenu(null, equipActionNames, 85, 60, 2,
					1, 70);
			gameState = 33;
		}
	}

	public int itemIdAt(int index) {
		return parseInt((String) itemList.elementAt(index));
	}

	public int shopPriceAt(int itemId) {
		return shopItemPrices[itemId];
	}

	/**
	 * Ignores a skill already learned by searching the whole array, whose unused slots hold -1;
	 * the announcement is optional.
	 */
	public void addSkill(byte skill, boolean display) {
		if (skillCount > 0) {
			for (int skillIndex = 0; skillIndex < skillList.length; skillIndex++)
				if (skillList[skillIndex] == skill)
					return;
		}
		skillList[skillCount] = skill;
		skillCount++;
		if (display)
			showText("掌握：" + skillNames[skill], 1000);
	}

	/**
	 * Appends the id without checking for duplicates.
	 */
	public void addEquip(byte equipId, boolean show) {
		equipSlots[equipCount] = equipId;
		equipCount = (byte) (equipCount + 1);
		if (show)
			showText("得到装备：\n  " + equipNames[equipId], 1000);
	}

	/**
	 * Refuses the item when 30 are already held. In buy state 21 the money must cover the price,
	 * which is then deducted; in other states the item is free. The buy list is reactivated in
	 * every case.
	 */
	public void addItem(int itemId, boolean show) {
		int price = shopPriceAt(itemId);
		if (itemList.size() >= 30)
			showText("物品箱已满！", 500);
		else if ((hero.money - price < 0) && (gameState == 21))
			showMessage("金钱不足！", 500, (byte) 0);
		else {
			itemList.addElement(String.valueOf(itemId));
			if (gameState == 21)
				hero.money -= price;
		}
		if (show)
			showText("得到：" + shopItemKeys[itemId], 800);
		buyItemMenu.setActive();
	}

	/**
	 * Shows the loading screen and restarts startupTick, so the caption appears for 20 frames.
	 */
	public void startLoading(String tex) {
		loadingText = tex;
		startupTick = 0;
		gameState = 13;
		loadDone = false;
	}

	/**
	 * Once the reloaded scene script reaches its end command, restores the positions stashed by
	 * loadGame and returns to field play.
	 */
	public void endScript() {
		if (hasSave) {
			hasSave = false;
			mapOffsetX = savedOffsetX;
			mapOffsetY = savedOffsetY;
			hero.posX = savedHeroX;
			hero.posYTracked = savedHeroY;
			hero.screenX = savedScreenX;
			hero.screenY = savedScreenY;
			hero.facing = savedHeroDir;
		}
		messageActive = false;
		gameState = 11;
		loadDone = true;
	}

	/**
	 * Seven predefined variables start at 0, and the script line list is recreated.
	 */
	public void initVariables() {
		variables = new Vector();
		scriptLines = new Vector();
		String[] names = { "gs", "s", "h", "b", "boss", "qj", "zw" };
		LabeledValue variable;
		for (int i = 0; i < names.length; i++) {
			variable = new LabeledValue();
			variable.label = names[i];
			variable.value = 0;
			variables.addElement(variable);
		}
	}

	private void addScriptLine(String paramString) {
		scriptLines.addElement(paramString);
	}

	private void clearScript() {
		setSceneMode(5);
		scriptLines.removeAllElements();
		System.gc();
	}

	/**
	 * Loads a script from the archive, or from the common pack when the archive lacks that name.
	 * Lines end at '\r' and are trimmed, which also removes the preceding '\r' and any '\n'; blank
	 * lines are dropped, and the appended '\r' closes the last line. loadTotal counts the lines
	 * before the first one starting with 4 or I, or all lines if none does, so lines "9x", "7y",
	 * "4z" give 2.
	 */
	private boolean loadScript(ResourceArchive archive,
			String name) {
		int index = archive.indexOf(name);
		if (index < 0)
			archive = commonPack;
		loadTotal = 0;
		sceneMode = 4;
		System.gc();
		if (name == null)
			return false;
		if (name.trim().length() <= 0)
			return false;
		currentText = name;

		String text = archive.getString(name) + '\r';

		int lineStart = 0;
		scriptPos = 0;
		scriptLines.removeAllElements();
		for (int charIndex = 0; charIndex < text.length(); charIndex++) {
			if (text.charAt(charIndex) == '\r') {
				String currentLine = text.substring(lineStart, charIndex).trim();
				lineStart = charIndex;
				if (currentLine.trim().length() > 0) {
					if ((currentLine.charAt(0) == '4')
							|| (currentLine.charAt(0) == 'I'))
						if (loadTotal == 0)
							loadTotal = scriptLines.size();
					scriptLines.addElement(currentLine);
				}
			}
		}
		if (loadTotal == 0)
			loadTotal = scriptLines.size();
		System.gc();
		sceneMode = 3;
		return true;
	}

	public final int firstCharCode(String paramString) {
		return paramString.charAt(0);
	}

	/**
	 * Runs one script line. A line ending in ':' is a label and does nothing; otherwise the first
	 * character selects the command, and the comma-separated rest holds its arguments.
	 */
	public final boolean processLine(String paramString) {
		if (paramString.charAt(paramString.length() - 1) == ':') {
			return true;
		}
		System.out.println("CID:" + (int) paramString.charAt(0) + "["
				+ paramString + "]");

		switch (firstCharCode(paramString)) {
		// '0': place the camera and hero at a tile column and row.
		case 48:
			scrollMapTo(argInt(paramString, 1), argInt(paramString, 2));
			break;
		// '1': guide dialog with speaker, text and position.
		case 49:
			showGuide(getArg(paramString, 1), getArg(paramString, 2),
					argInt(paramString, 3));
			break;
		// '2': go back to the title (0), or end the battle.
		case 50:
			loadMapById(argInt(paramString, 1));
			break;
		// '3': load the named map record with a tile sheet key; argument 3 picks the battle
		// background.
		case 51:
			loadMapScene(getArg(paramString, 1), getArg(paramString, 2));
			bgVariant = argInt(paramString, 3);
			break;
		// '4': timed text; the duration defaults to 1000 ms, and a true argument 3 blackens the
		// backdrop.
		case 52:
			int seconds = argInt(paramString, 2);
			fadeOut = argIsTrue(paramString, 3);
			if (seconds <= 0)
				seconds = 1000;
			showText(getArg(paramString, 1), seconds);
			break;
		// '5': give gold, announced when argument 2 is true.
		case 53:
			addGold(argInt(paramString, 1), argIsTrue(paramString, 2));
			break;
		// '6': switch to another script. scriptPos -1 becomes 0 after stepScript's increment, so
		// the new script's first line runs next.
		case 54:
			mapFileSaved = mapPath;
			sceneMode = 5;
			loadScript(currentMap, getArg(paramString, 1));
			scriptPos = -1;
			break;
		// '7': define a variable, only if the name is new.
		case 55:
			String str = getArg(paramString, 1);
			int value = argInt(paramString, 2);
			if (findVariable(str) == -1) {
				LabeledValue lv = new LabeledValue();
				lv.label = str;
				lv.value = value;
				variables.addElement(lv);
				System.out.println("vVariable.size()=" + variables.size());
			}
			break;
		// '8': apply +, -, / or * with the value, or assign it for any other or missing operator;
		// "8gs,2,*" doubles gs.
		case 56:
			str = getArg(paramString, 1);
			value = argInt(paramString, 2);
			String operator = getArg(paramString, 3);
			if (findVariable(str) == -1)
				break;
			LabeledValue lv = (LabeledValue) variables
					.elementAt(findVariable(str));
			if (operator != null) {
				if (operator.trim().length() > 0) {
					switch ((byte) operator.charAt(0)) {
					case 43:
						lv.value += value;
						break;
					case 45:
						lv.value -= value;
						break;
					case 47:
						lv.value /= value;
						break;
					case 42:
						lv.value *= value;
						break;
					default:
						lv.value = value;
						break;
					}
				} else
					lv.value = value;
			} else
				lv.value = value;
			break;
		// '9': if the condition holds, jump to the label in argument 2. If it fails and a label is
		// given, go on to the next line; if it fails with no label, skip to the line reading a and
		// continue after it.
		case 57:
			if (evalCondition(getArg(paramString, 1))) {
				seekLabel(getArg(paramString, 2));
				break;
			}
			if (getArg(paramString, 2).length() > 0)
				break;
			// 条件不成立时跳到下一行 "a"
			for (int i = scriptPos; i < scriptLines.size()
					&& ((String) scriptLines.elementAt(i)).compareTo("a") != 0; i++) {
				scriptPos += 1;
			}
			break;
		// ':': jump to a label; the line after the label runs next.
		case 58:
			seekLabel(getArg(paramString, 1));
			break;
		// ';': end the script and return to free play.
		case 59:
			sceneMode = 5;
			scriptPos = scriptLines.size();
			break;
		// '<': spawn an NPC from a sprite file with a facing letter and a tile position. When both
		// spreads are set, each coordinate shifts by the remainder of a random draw, so a spread
		// of 3 gives -2 to 2.
		case 60:
			String mapFileKey = "/" + getArg(paramString, 1)
			+ ".r";
			int direction = directionCode(getArg(paramString, 2).toLowerCase());
			int xPos = argInt(paramString, 3);
			int yPos = argInt(paramString, 4);
			int randomRange = argInt(paramString, 5);
			int randomVariance = argInt(paramString, 6);
			if (randomRange > 0 && randomVariance > 0)
				spawnNpc(mapFileKey, direction, xPos
						+ (random.nextInt() % randomRange), yPos
						+ (random.nextInt() % randomVariance));
			else
				spawnNpc(mapFileKey, direction, xPos, yPos);

			break;
		// '=': pan the camera by x and y pixels at a given step.
		case 61:
			startScroll(argInt(paramString, 1), argInt(paramString, 2),
					argInt(paramString, 3));
			break;
		// '>': set the hero's facing from a letter.
		case 62:
			hero.setFacing(
					directionCode(getArg(paramString, 1).toLowerCase()));
			break;
		// '?': write a tile value at a layer, column and row.
		case 63:
			setTileValue(argInt(paramString, 1), argInt(paramString, 2),
					argInt(paramString, 3), argInt(paramString, 4));

			redrawAll = true;
			break;
		// '@': remove the sprite with that id.
		case 64:
			removeSprite(argInt(paramString, 1));
			break;
		// 'A': set a sprite's facing from a letter.
		case 65:
			spriteByIndex(argInt(paramString, 1)).facing = (byte) directionCode(
					getArg(paramString, 2).toLowerCase());
			break;
		// 'B': walk a sprite in a direction for a number of tiles.
		case 66:
			moveIndex = argInt(paramString, 1);
			startMove(directionCode(
					getArg(paramString, 2).toLowerCase()),
					argInt(paramString, 3));
			break;
		// 'C': activate or deactivate a sprite.
		case 67:
			spriteByIndex(argInt(paramString, 1)).active = argIsTrue(
					paramString, 2);
			break;
		// 'D': start a battle against blockingNpc.
		case 68:
			enterBattle(getArg(paramString, 1));
			break;
		// 'E': remove the NPC last touched.
		case 69:
			removeBlockingNpc();
			break;
		// 'F': walk the hero a number of tiles in the direction opposite the letter.
		case 70:
			moveIndex = 0;
			startMove(oppositeDir(directionCode(getArg(paramString, 1)
					.toLowerCase())), argInt(paramString, 2));
			break;
		// 'G': open a shop of a given type, with an equipment limit.
		case 71:
			openShopMenu(argInt(paramString, 1), argInt(paramString, 2));
			break;
		// 'H': loading screen with a caption.
		case 72:
			startLoading(getArg(paramString, 1));
			break;
		// 'I': end of a scene script; restores the positions of a loaded save.
		case 73:
			endScript();
			break;
		// 'J': open the notice and forum menu.
		case 74:
			helpMenu = new ListMenu(null, forumTitles, 85, 60, 4, 1, 70);
			gameState = 37;
			break;
		// 'K': set the script run when that NPC is defeated.
		case 75:
			spriteByIndex(argInt(paramString, 1)).defeatScript = getArg(
					paramString, 2);
			break;
		// 'L': set the script run when that NPC is touched.
		case 76:
			spriteByIndex(argInt(paramString, 1)).scriptFile = getArg(paramString, 2).trim();
			break;
		// 'M': open a map archive, downloading it when it is missing.
		case 77:
			enterMap(getArg(paramString, 1));
			break;
		// 'N': teach a skill by id, announced when argument 2 is true.
		case 78:
			addSkill((byte) argInt(paramString, 1),
					argIsTrue(paramString, 2));
			break;
		// 'O': give equipment by id, announced when argument 2 is true.
		case 79:
			addEquip((byte) argInt(paramString, 1),
					argIsTrue(paramString, 2));
			break;
		// 'P': give an item by id, for free outside the buy state.
		case 80:
			addItem(argInt(paramString, 1), argIsTrue(paramString, 2));
			break;
		// 'Q': overlay message with a duration and an alignment.
		case 81:
			showMessage(getArg(paramString, 1), argInt(paramString, 2),
					(byte) argInt(paramString, 3));
			break;
		// 'R': register an NPC cell at a column and row.
		case 82:
			addNpcCell(argInt(paramString, 1), argInt(paramString, 2));
			break;
		// 'S': disable the trigger at a column and row.
		case 83:
			clearMapText(argInt(paramString, 1), argInt(paramString, 2));
			break;
		// 'U': save the game.
		case 85:
			saveGame();
			break;
		// 'V': restore HP and MP in full.
		case 86:
			addHp(hero.maxHp);
			addMp(hero.maxMp);
			break;
		// 'W': blank timed pause, 1000 ms by default.
		case 87:
			int secs = argInt(paramString, 1);
			if (secs <= 0)
				secs = 1000;
			showText("", secs);

			break;
		// '[': set a variable to a random value from 0 to n - 1.
		case 91:
			String varName = getArg(paramString, 1);
			if (findVariable(varName) == -1)
				break;
			((LabeledValue) variables.elementAt(findVariable(varName))).value = Math
					.abs(random.nextInt() % argInt(paramString, 2));
			break;
		// ']': gain one level through levelUp.
		case 93:
			levelUp();
			break;
		// '^': set level, exp, attack, defence, HP and MP outright, with HP and MP also set as the
		// maxima.
		case 94:
			hero.level = argInt(paramString, 1);
			hero.exp = argInt(paramString, 2);
			hero.attack = argInt(paramString, 3);
			hero.defense = argInt(paramString, 4);
			hero.hp = hero.maxHp = argInt(paramString, 5);
			hero.mp = hero.maxMp = argInt(paramString, 6);
			break;
		// 'b': attach an image from the map archive at an offset, or clear it when no key is
		// given.
		case 98: {
			String imageKey = getArg(paramString, 2);
			CharacterSprite targetSprite = spriteByIndex(argInt(paramString, 1));
			if (imageKey == null) {
				targetSprite.attachment = null;
				break;
			}
			targetSprite.attachment = currentMap.loadImage(imageKey);
			targetSprite.attachX = argInt(paramString, 3);
			targetSprite.attachY = argInt(paramString, 4);
			break;
		}
		// 'c': set a sprite's step size.
		case 99:
			spriteByIndex(argInt(paramString, 1)).stepSize = argInt(
					paramString, 2);
			break;
		// 'd': show an effect on a sprite.
		case 100:
			spriteByIndex(argInt(paramString, 1)).showEffect(argInt(paramString,
					2));
			break;
		// 'e': set a sprite's overlay.
		case 101:
			spriteByIndex(argInt(paramString, 1)).setOverlay(argInt(
					paramString, 2), 200);
			break;
		// 'g': remove the first sprite with that name.
		case 103:
			removeSprite(findSpriteIndex(getArg(paramString, 1)));
			break;
		// 'h': append a count of name/value pairs without checking for duplicates; "h2,a,1,b,5"
		// adds a = 1 and b = 5.
		case 104:
			int iv3 = argInt(paramString, 1);
			int ii3 = 0;
			LabeledValue lv2;
			for (int i = 0; i < iv3; i++) {
				lv2 = new LabeledValue();
				lv2.label = getArg(paramString, ii3 + 2);
				lv2.value = argInt(paramString, ii3 + 3);
				variables.addElement(lv2);
				ii3 = ii3 + 2;
			}

			break;
		}
		return true;
	}

	/**
	 * Letter to facing code: l gives 2, r 4, d 1 and u 3; anything else gives 1.
	 */
	public int directionCode(String code) {
		int direction = 1;
		if (code.compareTo("l") == 0)
			direction = 2;
		else if (code.compareTo("r") == 0)
			direction = 4;
		else if (code.compareTo("d") == 0)
			direction = 1;
		else if (code.compareTo("u") == 0)
			direction = 3;
		return direction;
	}

	public int oppositeDir(int direction) {
		switch (direction) {
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 1;
		case 4:
			return 2;
		}
		return 1;
	}

	/**
	 * Evaluates variable, operator, number with the operators <, =, > or !, taking the first one
	 * found in that search order rather than by position. The left side is a variable (0 if
	 * undefined) and the right a literal (0 if not numeric): "gs>2" with gs 5 is true, and "gs!0"
	 * tests inequality.
	 */
	public final boolean evalCondition(String paramString) {
		String cmp = "", segmentA = "", segmentB = "";
		int resultA = 0, resultB = 0, oprType;
		cmp = paramString;
		segmentA = "";
		segmentB = "";
		String[] ops = { "<", "=", ">", "!" };
		oprType = 0;

		int i, j;
		i = 0;
		for (j = 0; j < ops.length; j++) {
			i = cmp.indexOf(ops[j]);
			if (i >= 0) {
				oprType = j;
				break;
			}
		}

		if (i < 0)
			return false;

		segmentA = cmp.substring(0, i);
		resultA = getVariable(segmentA);

		segmentB = cmp.substring(i + 1, cmp.length());
		resultB = parseInt(segmentB);

		switch (oprType) {
		case 0:
			if (resultA < resultB) {
				return true;
			}
			break;
		case 1:
			if (resultA == resultB) {
				return true;
			}
			break;
		case 2:
			if (resultA > resultB) {
				return true;
			}

			break;
		case 3:
			if (resultA != resultB) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Searches, ignoring case, for the line "label:"; scriptPos stays unchanged when no line
	 * matches.
	 */
	public final void seekLabel(String paramLabel) {
		String seekL = paramLabel;

		for (int i = 0; i < scriptLines.size(); i++) {
			String s = ((String) scriptLines.elementAt(i)).toLowerCase();
			seekL = seekL.toLowerCase();
			if (s.compareTo(seekL + ":") == 0) {
				scriptPos = i;
				break;
			}
		}
	}

	/**
	 * Position of the variable, ignoring case; -1 if it is absent.
	 */
	public final int findVariable(String paramString) {
		for (int i = 0; i < variables.size(); i++) {
			String label = ((LabeledValue) variables
					.elementAt(i)).label.toLowerCase();
			String str2 = paramString.toLowerCase();
			if (label.compareTo(str2) == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Value of the variable, ignoring case; an undefined name reads as 0.
	 */
	public final int getVariable(String paramString) {
		for (int i = 0; i < variables.size(); i++) {
			LabeledValue localLabeledValue = (LabeledValue) variables.elementAt(i);

			String str1 = localLabeledValue.label.toLowerCase();
			String str2 = paramString.toLowerCase();
			if (str1.compareTo(str2) == 0)
				return localLabeledValue.value;
		}
		return 0;
	}

	/**
	 * Argument n, counted from 1, after the command character is dropped: "3map,tiles,1" gives
	 * map, tiles and 1. The appended comma ends the last field; a line with nothing after the
	 * command, or an error, gives null. Fields are not trimmed.
	 */
	public final String getArg(String paramString, int n) {
		try {
			String temp = paramString.substring(1,
					paramString.length()).trim();
			if (temp.length() <= 0)
				return null;
			temp = temp + ",";
			return splitField(temp, n, ",");
		} catch (Exception localException) {
			return null;
		}
	}

	/**
	 * True only for "true", ignoring case; a missing argument counts as false.
	 */
	public final boolean argIsTrue(String paramString, int paramInt) {
		try {
			String str = getArg(paramString, paramInt).toLowerCase();
			if (str.compareTo("true") != 0)
				return false;
			return true;
		} catch (Exception localException) {
		}
		return false;
	}

	/**
	 * A missing or non-numeric argument reads as 0.
	 */
	public final int argInt(String paramString, int paramInt) {
		if (getArg(paramString, paramInt) != null)
			try {
				return parseInt(getArg(paramString, paramInt));
			} catch (Exception localException) {
			}
		return 0;
	}

	/**
	 * Runs one line per frame in sceneMode 3. When the lines run out it switches to free play,
	 * clears them and hides the loading bar.
	 */
	public final void stepScript() {
		if (sceneMode == 3) {
			if (scriptPos < scriptLines.size()) {

				processLine((String) scriptLines.elementAt(scriptPos));
				scriptPos += 1;
			} else {
				sceneMode = 5;
				scriptLines.removeAllElements();
				loadTotal = 0;
			}
		}
	}

	public void setSceneMode(int mode) {
		sceneMode = mode;
	}

	/**
	 * Both values are percent-encoded before they go into the query.
	 */
	public void sendMessage(String unm, String pcts) {
		netMode = 2;
		http.startDownload(
				("" + serverUrl + "c=sendMSG&uname=" + encodeUrl(unm) + "&msg=" + encodeUrl(pcts)).trim());
	}

	// Percent-encodes the UTF-8 bytes of a query value, letters and digits aside
	public static String encodeUrl(String text) {
		StringBuffer encoded = new StringBuffer();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// Masking keeps each byte in 0 to 255 so it indexes the hex digits correctly. A
				// space becomes %20, and a character taking three UTF-8 bytes becomes three %XX
				// groups.
				int b = bytes[i] & 0xFF;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9'))
					encoded.append((char) b);
				else
					encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		} catch (Exception e) {
		}
		return encoded.toString();
	}

	/**
	 * Field n between separators, counted from 1; null when the text has fewer than n fields.
	 * splitField("a,b,c", 2, ",") starts at 2, ends at 3 and gives b.
	 */
	public static String splitField(String paramString, int paramInt,
			String paramT) {
		int i = findSeparatorStart(paramString, paramInt, paramT);
		if (i == -1)
			return null;
		int j = findSeparatorEnd(paramString, paramInt, paramT);
		return paramString.substring(i, j);
	}

	/**
	 * Start of field n: 0 for the first field, just past the (n - 1)th separator otherwise, and -1
	 * when that separator is missing or n is below 1.
	 */
	public static int findSeparatorStart(String paramString, int paramInt,
			String paramT) {
		if (paramInt < 1)
			return -1;
		if (paramInt == 1)
			return 0;
		int j = 0;
		int k = 1;
		while (true) {
			int m = paramString.indexOf(paramT, j);
			k++;
			if (m == -1)
				return -1;
			j = m + paramT.length();
			if (k != paramInt)
				continue;
			return j;
		}
	}

	/**
	 * End of field n: the index of the nth separator, or the text length when there are fewer
	 * separators.
	 */
	public static int findSeparatorEnd(String paramString, int paramInt,
			String paramT) {
		if (paramInt < 1)
			return -1;
		int j = 0;
		int k = 0;
		while (true) {
			int m = paramString.indexOf(paramT, k);
			j++;
			if (m == -1)
				return paramString.length();
			if (j == paramInt)
				return m;
			k = m + paramT.length();
		}
	}

	/**
	 * Any unparsable or null text gives 0.
	 */
	public static int parseInt(String val) {
		try {
			return Integer.valueOf(val).intValue();
		} catch (Exception caught) {
		}
		return 0;
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences from a byte range into chars: bytes 0xC3
	 * 0xA9 give (0x03 << 6) + 0x29 = 0xE9.
	 */
	public static String decodeBytes(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2) {
		char[] arrayOfChar = new char[paramInt2 * 2];
		int j = 0;
		int count = 0;
		while (j < paramInt2) {
			try {
				char c;
				if ((paramArrayOfByte[j + paramInt1] & 0x80) != 0) {
					if ((paramArrayOfByte[j + paramInt1] & 0x20) != 0) {
						c = (char) ((char) ((char) ((paramArrayOfByte[j + paramInt1] & 0xF) << 12)
								+ ((char) (paramArrayOfByte[j + 1 + paramInt1] & 0x3F) << 6))
								+ (paramArrayOfByte[j + 2 + paramInt1] & 0x3F));
						j += 3;
					} else {
						c = (char) ((char) ((paramArrayOfByte[j + paramInt1] & 0x1F) << 6)
								+ (paramArrayOfByte[j + 1 + paramInt1] & 0x3F));
						j += 2;
					}
				} else {
					c = (char) paramArrayOfByte[j + paramInt1];
					j++;
				}
				arrayOfChar[count++] = c;
			} catch (Exception localException) {
			}
		}
		return new String(arrayOfChar, 1, count);
	}

	public static byte[] copyBytes(byte[] source, int offset, int length) {
		byte[] copied = new byte[length];
		System.arraycopy(source, offset, copied, 0, length);
		return copied;
	}

	/**
	 * Big-endian 32-bit value from the first four bytes: {0, 0, 1, 2} gives 258.
	 */
	public static int readInt(byte[] paramArrayOfByte) {
		return (paramArrayOfByte[0] & 0xFF) << 24
				| (paramArrayOfByte[1] & 0xFF) << 16
				| (paramArrayOfByte[2] & 0xFF) << 8 | paramArrayOfByte[3]
				& 0xFF;
	}

	/**
	 * Keeps mapBuffer matching the view after a scroll. It redraws everything when redrawAll is
	 * set; otherwise it shifts the buffer one tile and draws only the newly exposed column or row.
	 * Only one axis is handled per call, horizontal first.
	 */
	public void updateDrawCache() {
		if (redrawAll) {
			redrawCache();
			redrawAll = false;
			return;
		}
		int startCol = mapStartCol();
		int startRow = mapStartRow();
		int visCols = mapVisibleCols();
		int visRows = mapVisibleRows();
		if ((drawCacheX == startCol) && (drawCacheY == startRow))
			return;

		int endRow = startRow + visRows - 1;
		int endCol = startCol + visCols - 1;
		Graphics g = mapBuffer.getGraphics();
		Graphics rG = rowBuffer.getGraphics();
		rG.setColor(0);
		int lastRow = startRow + visRows - 1;
		int lastCol = startCol + visCols - 1;
		// The view moved right: the buffer is drawn onto itself one tile to the left, and the new
		// last column is filled in.
		if (drawCacheX < startCol) {
			drawImageNullable(g, mapBuffer, -tileWidth, 0);
			for (int y = startRow; y < startRow + visRows; y++)
				drawCellAt(g, lastCol, y, startCol, startRow);
			drawCacheX = startCol;
		} else if (drawCacheX > startCol) {
			// The view moved left: each row is copied out to rowBuffer and back one tile to the
			// right, so a copy never has the same image as source and target.
			for (int i = mapCellCountY; i >= 0; i--) {
				rG.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
				drawImageNullable(rG, mapBuffer, 0, -i * tileHeight);
				drawImageNullable(g, rowBuffer, tileWidth, i * tileHeight);
			}
			for (int y = startRow; y < startRow + visRows; y++)
				drawCellAt(g, startCol, y, startCol, startRow);
			drawCacheX = startCol;
		} else if (drawCacheY < startRow) {
			drawImageNullable(g, mapBuffer, 0, -tileHeight);
			for (int x = startCol; x < startCol + visCols; x++)
				drawCellAt(g, x, lastRow, startCol, startRow);
			drawCacheY = startRow;
		} else if (drawCacheY > startRow) {
			// The view moved up: rows move down one tile, bottom row first, so each row is copied
			// before the row above lands on it.
			for (int i = mapCellCountY; i >= 0; i--) {
				rG.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
				drawImageNullable(rG, mapBuffer, 0, -i * tileHeight);
				drawImageNullable(g, rowBuffer, 0, (i + 1) * tileHeight);
			}
			for (int x = startCol; x < startCol + visCols; x++)
				drawCellAt(g, x, startRow, startCol, startRow);
			drawCacheY = startRow;
		}
	}

	/**
	 * Clears one cell to black and draws its ground tile relative to the buffer origin; cells
	 * outside the map are left untouched.
	 */
	public void drawCellAt(Graphics targetG, int col, int row, int startCol,
			int startRow) {
		if ((col >= mapCols) || (row >= mapRows) || (col < 0) || (row < 0))
			return;
		targetG.setColor(0);
		targetG.fillRect((col - startCol) * tileWidth, (row - startRow)
				* tileHeight, tileWidth, tileHeight);
		if (tileAt(col, row, 0) != 0)
			drawImageNullable(targetG, tileImages[tileAt(col, row,
					0) - 1], (col - startCol) * tileWidth, (row - startRow)
					* tileHeight);
	}

	/**
	 * Rebuilds mapBuffer in full from the visible cells and records the origin it was drawn for.
	 */
	public void redrawCache() {
		Graphics g = mapBuffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int startCol = mapStartCol();
		int startRow = mapStartRow();
		int visCols = mapVisibleCols();
		int visRows = mapVisibleRows();

		for (int y = startRow; y < (startRow + visRows); y++) {
			for (int x = startCol; x < (startCol + visCols); x++) {
				drawCellAt(g, x, y, startCol, startRow);
			}
		}
		drawCacheX = startCol;
		drawCacheY = startRow;
	}

	/**
	 * Returns the first sprite whose name matches, or null.
	 */
	public CharacterSprite findSpriteByKey(String paramString) {
		for (int i = 0; i < sprites.size(); i++) {
			if (paramString.compareTo(((CharacterSprite) sprites
					.elementAt(i)).name) != 0)
				continue;
			return (CharacterSprite) sprites.elementAt(i);
		}
		return null;
	}

}
