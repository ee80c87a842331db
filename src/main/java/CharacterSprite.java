/*
 * Builds a game character from a key=value text entry in a resource archive, then draws and moves
 * it. The constructor reads stats, size, hit box and image names through findInt, findString and
 * findBoolean, loads the frame images and then discards the text. Two drawing paths share the same
 * frames and timer. draw places the sprite at one of two fixed battle positions chosen by side,
 * with a decaying shake. drawMoving draws it at posX/posYTracked with its facing row, attachment,
 * overlay and effect. tryMove and step change the position and animation frame, while setOverlay
 * and showEffect restart the timer that limits how long their images appear.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CharacterSprite
{
    String name;
    int level;
    int exp;
    int money;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attack;
    int defense;
    int spriteIndex;
    int price;
    boolean canFlee;
    String overlayImageName;
    boolean animated;
    boolean touchable;
    /**
     * A value of 1 draws at rightX using the second frame row; any other value draws at leftX
     * using the fourth row.
     */
    int side;
    int width;
    int height;
    int motionType;
    /**
     * Frames per facing; the frames array holds one run of this many images for each facing,
     * starting with facing 1.
     */
    int framesPerDirection;
    int stepSize;
    public boolean active;
    int drawCount;
    String imageName;
    String scriptFile;
    String defeatScript;
    /**
     * Bounded logical position moved by tryMove; posX and posYTracked move with it and are where
     * drawMoving and contains place the sprite.
     */
    int screenX;
    int screenY;
    int posX;
    int posYTracked;
    int frame;
    /**
     * Ranges from 1 to 4; tryMove goes up for 1, right for 2, down for 3 and left for 4, and
     * drawMoving uses facing-1 as the frame row.
     */
    byte facing;
    Image[] frames;
    int boxX;
    int hitTop;
    int hitWidth;
    int hitHeight;
    /**
     * Counts frame delays in draw, and in drawMoving only while the last offsets differ from the
     * position; overlay and effect durations are measured against it.
     */
    long timer;
    int lastOffsetX;
    int lastOffsetY;
    /**
     * Remaining shake; odd values are drawn on the negative side and even values on the positive
     * side, and each draw lowers the magnitude by one.
     */
    int shake;
    /**
     * Extra image drawn before the frame at attachX/attachY; while it is set, drawMoving keeps the
     * last frameIndex instead of recomputing it.
     */
    Image attachment;
    int attachX;
    int attachY;
    int frameIndex;
    int effectIndex;
    Image[] effectImages;
    boolean effectVisible;
    boolean overlayVisible;
    int overlayDuration;
    Image overlayImage;
    /**
     * Fixed horizontal positions for the two battle sides, plus the shared top line used by draw.
     */
    public static int leftX = 40;
    public static int rightX = 125;
    public static int overlayBaseY = 80;
    private String dataText;

    public CharacterSprite(final String dataKey, final int slot) {
        ResourceArchive dataPack;
        // Prefers the current map's archive when it holds the key, otherwise the common archive;
        // the chosen archive also supplies the frame images.
        if (GameCanvas.currentMap == null) {
            dataPack = GameCanvas.commonPack;
        }
        else if (GameCanvas.currentMap.indexOf(dataKey) >= 0) {
            dataPack = GameCanvas.currentMap;
        }
        else {
            dataPack = GameCanvas.commonPack;
        }
        this.dataText = dataPack.getString(dataPack.indexOf(dataKey));
        this.spriteIndex = slot;
        // Missing keys fall back to the defaults given here; for example, a sprite without WI and
        // HE is 24 by 24.
        this.price = findInt(this.dataText, "PY", 0);
        this.name = findString(this.dataText, "NM", "X");
        this.level = findInt(this.dataText, "LV", 1);
        this.exp = findInt(this.dataText, "E", 10);
        this.money = findInt(this.dataText, "MO", 10);
        this.hp = findInt(this.dataText, "HP", 10);
        this.maxHp = findInt(this.dataText, "XP", 10);
        this.mp = findInt(this.dataText, "MP", 10);
        this.maxMp = findInt(this.dataText, "XM", 10);
        this.attack = findInt(this.dataText, "AK", 10);
        this.defense = findInt(this.dataText, "DF", 10);
        this.width = findInt(this.dataText, "WI", 24);
        this.height = findInt(this.dataText, "HE", 24);
        this.motionType = findInt(this.dataText, "XR", 1);
        this.framesPerDirection = findInt(this.dataText, "RF", 1);
        this.stepSize = findInt(this.dataText, "SZ", 4);
        this.active = findBoolean(this.dataText, "IA", false);
        // FR holds four comma-separated numbers for the hit box; a comma is appended so each of
        // the four fields is followed by a separator before splitField reads fields 1 to 4.
        final String frameBox = new StringBuffer().append(findString(this.dataText, "FR", "0,0,0,0")).append(",").toString();
        this.imageName = findString(this.dataText, "IM", "");
        this.overlayImageName = findString(this.dataText, "FI", "");
        this.scriptFile = findString(this.dataText, "SF", "");
        this.canFlee = findBoolean(this.dataText, "TP", true);
        this.boxX = GameCanvas.parseInt(GameCanvas.splitField(frameBox, 1, ","));
        this.hitTop = GameCanvas.parseInt(GameCanvas.splitField(frameBox, 2, ","));
        this.hitWidth = GameCanvas.parseInt(GameCanvas.splitField(frameBox, 3, ","));
        this.hitHeight = GameCanvas.parseInt(GameCanvas.splitField(frameBox, 4, ","));
        // Frames are cut from the image named by IM at the sprite's width and height.
        this.frames = GameCanvas.loadCachedImages(dataPack, this.imageName, 0, this.width, this.height);
        // The raw text is only needed while parsing, so it is released before reset sets the
        // starting position and facing.
        this.dataText = null;
        System.gc();
        this.reset();
    }
    
    public void reset() {
        this.screenY = 0;
        this.screenX = 0;
        this.posYTracked = 0;
        this.posX = 0;
        this.facing = 1;
        this.touchable = true;
        this.animated = true;
    }
    
    /**
     * Draws the sprite at its battle position: a black ellipse under the hit box as a shadow, then
     * either the overlay or a fixed frame row, shifted by shake and by depthOffset.
     */
    public void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        // Wraps the timer so it stays near or below 10000.
        if (this.timer > 10000L) {
            this.timer = 0L;
        }
        this.timer += GameCanvas.frameDelay;
        graphics.setColor(0);
        // Shake alternates sides: with shake 5, successive frames draw at -5, +4, -3, +2, -1 and
        // then stop, because the end of this method makes the value positive and lowers it by one.
        if (this.shake % 2 == 1) {
            this.shake = -this.shake;
        }
        if (this.side != 1) {
            graphics.fillArc(CharacterSprite.leftX + offsetX + this.shake + this.boxX, CharacterSprite.overlayBaseY + offsetY + this.hitTop + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
            // Side 0 uses the fourth frame row, the one drawMoving uses for facing 4; with too few
            // frames it falls back to the last image.
            int index = 3 * this.framesPerDirection + this.frame;
            if (index >= this.frames.length) {
                index = this.frames.length - 1;
            }
            GameCanvas.drawImageNullable(graphics, this.frames[index], CharacterSprite.leftX + offsetX + this.shake, CharacterSprite.overlayBaseY + offsetY + this.depthOffset(0, offsetX));
        }
        else {
            graphics.fillArc(CharacterSprite.rightX + offsetX + this.shake + this.boxX, CharacterSprite.overlayBaseY + offsetY + this.hitTop + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
            int index = 1 * this.framesPerDirection + this.frame;
            if (index >= this.frames.length) {
                index = this.frames.length - 1;
            }
            // Only side 1 shows the overlay, and only while the timer is below overlayDuration.
            if (this.timer < this.overlayDuration && this.overlayVisible) {
                GameCanvas.drawImageNullable(graphics, this.overlayImage, CharacterSprite.rightX + offsetX + this.shake, CharacterSprite.overlayBaseY + offsetY);
            }
            else {
                GameCanvas.drawImageNullable(graphics, this.frames[index], CharacterSprite.rightX + offsetX + this.shake, CharacterSprite.overlayBaseY + offsetY + this.depthOffset(1, offsetX));
            }
        }
        if (Math.abs(this.shake) > 0) {
            this.shake = Math.abs(this.shake);
            --this.shake;
        }
    }
    
    // Vertical offset for a sprite on the given side, depending on its horizontal offset.
    private int depthOffset(final int side, final int offsetX) {
        // Example with rightX 125: offsetX -40 gives 85, which is not above 88, so the result is
        // -40/4 + (176-125-40)/4 = -10 + 2 = -8.
        if (side == 1) {
            if (CharacterSprite.rightX + offsetX > 88) {
                return offsetX / 4;
            }
            return offsetX / 4 + (176 - CharacterSprite.rightX + offsetX) / 4;
        }
        else {
            // Example with leftX 40: offsetX 60 gives 100, which is above 88, so the result is
            // -60/5 + (176-40-60)/4 = -12 + 19 = 7.
            if (CharacterSprite.leftX + offsetX > 88) {
                return -offsetX / 5 + (176 - CharacterSprite.leftX - offsetX) / 4;
            }
            return -offsetX / 5;
        }
    }
    
    /**
     * Starts a shake only when none is running, so repeated calls during a shake do not restart
     * it.
     */
    public void startHop(final int shake) {
        if (this.shake <= 0) {
            this.shake = shake;
        }
    }
    
    public void draw(final Graphics graphics) {
        this.draw(graphics, 0, 0);
    }
    
    /**
     * Clears drawCount, which drawMoving increments once per call; the timer is not touched.
     */
    public void resetTimer() {
        this.drawCount = 0;
    }
    
    /**
     * Draws the sprite at posX/posYTracked plus the offsets, in layers: shadow ellipse,
     * attachment, then overlay or current frame, then the effect image above the head.
     */
    public void drawMoving(final Graphics graphics, final int offsetX, final int offsetY) {
        ++this.drawCount;
        if (this.timer > 99999999L) {
            this.timer = 0L;
        }
        // The timer advances only when the offsets stored by the previous call differ from the
        // current position.
        if (this.lastOffsetX != this.posX || this.lastOffsetY != this.posYTracked) {
            this.timer += GameCanvas.frameDelay;
        }
        graphics.fillArc(this.posX + offsetX + this.boxX, this.posYTracked + offsetY + this.hitTop + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
        if (this.attachment == null) {
            // The frame row is facing-1, so with 3 frames per direction, facing 2 and frame 1
            // select image 4.
            this.frameIndex = (this.facing - 1) * this.framesPerDirection + this.frame;
            if (this.frameIndex >= this.frames.length) {
                this.frameIndex = this.frames.length - 1;
            }
        }
        int bob = 0;
        // A one-pixel bob, toggled by the timer's parity, applies only to single-frame sprites of
        // motion type 4 in game state 11.
        if (this.animated && this.motionType == 4 && this.framesPerDirection == 1 && GameCanvas.gameState == 11) {
            bob = (int)this.timer % 2;
        }
        GameCanvas.drawImageNullable(graphics, this.attachment, this.posX + offsetX + this.attachX, this.posYTracked + offsetY - bob + this.attachY);
        // Once the overlay has run out, clearOverlay drops it so later calls draw the normal
        // frame.
        if (this.timer < this.overlayDuration && this.overlayVisible) {
            GameCanvas.drawImageNullable(graphics, this.overlayImage, this.posX + offsetX, this.posYTracked + offsetY - bob);
        }
        else {
            this.clearOverlay();
            GameCanvas.drawImageNullable(graphics, this.frames[this.frameIndex], this.posX + offsetX, this.posYTracked + offsetY - bob);
        }
        // The effect image shows for timer values under 20 after showEffect resets the timer,
        // drawn 5 pixels right and 12 pixels up.
        if (this.effectVisible && this.timer < 20L) {
            GameCanvas.drawImageNullable(graphics, this.effectImages[this.effectIndex], this.posX + offsetX + 5, this.posYTracked + offsetY - bob - 12);
        }
        else {
            this.effectVisible = false;
        }
        // Stored for the next call's timer check.
        this.lastOffsetX = offsetX;
        this.lastOffsetY = offsetY;
    }
    
    /**
     * Moves one step within the bounds: 2 and 4 change screenX against maxX and minX, and 3 and 1
     * change screenY against maxY and minY. Each bound is tested before the step is added, and
     * step then mirrors the move on posX/posYTracked and advances the frame; other directions do
     * nothing.
     */
    public void tryMove(final int direction, final int minX, final int minY, final int maxX, final int maxY) {
        switch (direction) {
            case 2: {
                if (this.screenX < maxX) {
                    this.screenX += this.stepSize;
                    this.step(direction);
                    break;
                }
                break;
            }
            case 3: {
                if (this.screenY < maxY) {
                    this.screenY += this.stepSize;
                    this.step(direction);
                    break;
                }
                break;
            }
            case 4: {
                if (this.screenX > minX) {
                    this.screenX -= this.stepSize;
                    this.step(direction);
                    break;
                }
                break;
            }
            case 1: {
                if (this.screenY > minY) {
                    this.screenY -= this.stepSize;
                    this.step(direction);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Moves the drawn position by stepSize without bounds and advances the frame on even timer
     * values, wrapping at framesPerDirection; with 2 frames the frame goes 0, 1, 0.
     */
    public void step(final int direction) {
        if (this.timer % 2L == 0L) {
            ++this.frame;
        }
        if (this.frame >= this.framesPerDirection) {
            this.frame = 0;
        }
        switch (direction) {
            case 2: {
                this.posX += this.stepSize;
                break;
            }
            case 3: {
                this.posYTracked += this.stepSize;
                break;
            }
            case 4: {
                this.posX -= this.stepSize;
                break;
            }
            case 1: {
                this.posYTracked -= this.stepSize;
                break;
            }
        }
    }
    
    /**
     * Hit test against the hit box at the drawn position, edges included; an untouchable sprite
     * never matches.
     */
    public boolean contains(final int x, final int y) {
        return this.touchable && (x >= this.posX + this.boxX && y >= this.posYTracked + this.hitTop && x <= this.posX + this.boxX + this.hitWidth && y <= this.posYTracked + this.hitTop + this.hitHeight);
    }
    
    /**
     * Values outside 1 to 4 leave facing unchanged.
     */
    public void setFacing(final int direction) {
        switch (direction) {
            case 1: {
                this.facing = 1;
                break;
            }
            case 2: {
                this.facing = 2;
                break;
            }
            case 3: {
                this.facing = 3;
                break;
            }
            case 4: {
                this.facing = 4;
                break;
            }
        }
    }
    
    /**
     * Faces opposite to the given direction: 1 and 3 swap, 2 and 4 swap, and other values are
     * ignored.
     */
    public void turnBack(final int direction) {
        switch (direction) {
            case 1: {
                this.facing = 3;
                break;
            }
            case 2: {
                this.facing = 4;
                break;
            }
            case 3: {
                this.facing = 1;
                break;
            }
            case 4: {
                this.facing = 2;
                break;
            }
        }
    }
    
    // Returns the text after the '=' of the first line that starts with key and '=', up to the line end.
    public static String findValue(final String s, final String key) {
        // A match counts only at the start of the text or right after a line break; in a text
        // whose first line is XHP=5 and second is HP=9, the hit inside XHP is passed over for key
        // HP.
        int index = s.indexOf(key + "=");
        while (index > 0 && s.charAt(index - 1) != '\n' && s.charAt(index - 1) != '\r') {
            index = s.indexOf(key + "=", index + 1);
        }
        if (index >= 0) {
            int start = 0;
            for (int i = index; i < s.length(); ++i) {
                if (s.charAt(i) == '=') {
                    start = i + 1;
                    break;
                }
            }
            if (start == 0) {
                return null;
            }
            int end = 0;
            for (int j = start; j < s.length(); ++j) {
                // The value stops at the next carriage return, so entries are read as lines ending
                // in \r.
                if (s.charAt(j) == '\r' || j == s.length() - 1) {
                    end = j;
                    break;
                }
            }
            return s.substring(start, end);
        }
        return null;
    }
    
    /**
     * Missing or blank values return fallback; anything else goes through GameCanvas.parseInt.
     */
    public static int findInt(final String s, final String key, final int fallback) {
        int result = 0;
        final String value = findValue(s, key);
        if (value != null && value.trim().compareTo("") != 0) {
            result = GameCanvas.parseInt(value);
        }
        else {
            result = fallback;
        }
        return result;
    }
    
    /**
     * A found value is trimmed, and a missing one falls back to fallback; a blank fallback yields
     * null, so a missing IM gives null rather than an empty string.
     */
    public static String findString(final String s, final String key, final String fallback) {
        String value = findValue(s, key);
        if (value == null) {
            value = fallback;
            if (value.trim().length() <= 0) {
                return null;
            }
        }
        return value.trim();
    }
    
    public void clearOverlay() {
        this.overlayImage = null;
        this.overlayVisible = false;
    }
    
    /**
     * Only mode 0 loads the image named by FI, from the current map first and then the common
     * archive, and restarts the timer so the image shows for overlayDuration. Any other mode just
     * marks the existing overlay visible.
     */
    public void setOverlay(final int n, final int overlayDuration) {
        switch (n) {
            case 0: {
                this.overlayImage = GameCanvas.currentMap.loadImage(this.overlayImageName);
                if (this.overlayImage == null) {
                    this.overlayImage = GameCanvas.commonPack.loadImage(this.overlayImageName);
                }
                this.overlayDuration = overlayDuration;
                this.timer = 0L;
                break;
            }
        }
        this.overlayVisible = true;
    }
    
    /**
     * Any present value other than FALSE, in any case and ignoring spaces, counts as true, so 0 or
     * no read as true.
     */
    public static boolean findBoolean(final String s, final String key, final boolean fallback) {
        boolean result = false;
        final String value = findValue(s, key);
        if (value == null) {
            result = fallback;
        }
        else {
            result = true;
            if (value.trim().toUpperCase().compareTo("FALSE") == 0) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Restarts the timer so drawMoving shows the effect for timer values below 20; this also
     * restarts the timing of any running overlay.
     */
    public void showEffect(final int effectIndex) {
        this.effectIndex = effectIndex;
        this.timer = 0L;
        this.effectVisible = true;
    }
}
