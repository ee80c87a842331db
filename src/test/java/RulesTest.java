/*
 * Checks the rules the game rests on by calling its classes directly, with the game started so the
 * canvas exists. Covered are list menus, pack lookup and loading, sprite file keys, text helpers,
 * and script variables, conditions and labels.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

// The rules the jobs rest on: menus, packs, sprite files, text helpers and the script engine.
public class RulesTest {
    static GameCanvas canvas = Game.start();

    @Test
    public void listMenuMovesAndWrapsAround() {
        final int[] chosen = { -1 };
        // With these arguments the menu shows two rows of one column.
        ListMenu list = new ListMenu(null, new String[] { "a", "b", "c" }, 0, 0, 2, 1, 50);
        list.setHandler(new EventHandler() {
            public void handle(Object source, int action, int data) {
                chosen[0] = data;
            }
        });
        // Two DOWNs select item 2 and scroll topRow to 1; the next DOWN wraps to 0 and UP wraps
        // back, and SELECT hands the index to the handler.
        list.handleKey(Game.DOWN);
        list.handleKey(Game.DOWN);
        assertEquals(2, list.getSelectedIndex());
        assertEquals(1, list.topRow);
        list.handleKey(Game.DOWN);
        assertEquals(0, list.getSelectedIndex());
        assertEquals(0, list.topRow);
        list.handleKey(Game.UP);
        assertEquals(2, list.getSelectedIndex());
        assertEquals(1, list.topRow);
        list.handleKey(Game.SELECT);
        assertEquals(2, chosen[0]);
        // RIGHT does nothing in a one-column list.
        list.handleKey(Game.RIGHT);
        assertEquals(2, list.getSelectedIndex());

        ListMenu row = new ListMenu(null, new String[] { "a", "b", "c", "d" }, 0, 0, 1, 4, 29);
        row.handleKey(Game.RIGHT);
        assertEquals(1, row.getSelectedIndex());
        // In one row of four, LEFT from 1 reaches 0 then wraps to 3, and removing the selected
        // last item moves the selection to 2.
        row.handleKey(Game.LEFT);
        row.handleKey(Game.LEFT);
        assertEquals(3, row.getSelectedIndex());
        row.removeItem(3);
        assertEquals(2, row.getSelectedIndex());
    }

    @Test
    public void listMenuWithSeveralColumnsWrapsToTheLastItemAndDrawsOnlyItsItems() {
        ListMenu grid = new ListMenu(null, new String[] { "a", "b", "c", "d", "e" }, 0, 0, 3, 3, 20);
        // In a three-by-three grid of five items, UP from 0 wraps to item 4 and topRow stays 0
        // since two rows hold them all.
        grid.handleKey(Game.UP);
        assertEquals(4, grid.getSelectedIndex());
        assertEquals(0, grid.topRow);
        grid.handleKey(Game.RIGHT);
        assertEquals(0, grid.getSelectedIndex());
        grid.handleKey(Game.LEFT);
        assertEquals(4, grid.getSelectedIndex());
        assertEquals(0, grid.topRow);
        // After removal, draw emits each remaining item twice and the removed one not at all.
        grid.removeItem(4);
        final StringBuffer drawn = new StringBuffer();
        grid.draw(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text);
            }

            public void setFont(Font font) {
            }

            public void setColor(int color) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }
        });
        assertEquals("aabbccdd", drawn.toString());

        ListMenu titled = new ListMenu("没有任何物品", new String[] { "a", "b" }, 0, 0, 2, 1, 50);
        titled.centerY();
        // (224 - 87) / 2 = 68.
        assertEquals((224 - (2 * 23 + 25 + 16)) / 2, titled.y);
    }

    @Test
    public void packEntriesAreFoundByName() {
        ResourceArchive pack = new ResourceArchive("/co.pak");
        assertTrue(pack.loaded);
        // Lookup matches whole names only: a prefix or null gives -1.
        assertTrue(pack.indexOf("/rl.r") >= 0);
        assertEquals(-1, pack.indexOf("/rl"));
        assertEquals(-1, pack.indexOf(null));
        assertTrue(pack.getString("/end.s").startsWith("4你被打败了……\r"));
        ResourceArchive slowly = new ResourceArchive();
        // Reads are capped at 100 bytes, so load must loop over short reads to get the same text.
        slowly.load(new FilterInputStream(ResourceArchive.open("/co.pak")) {
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return super.read(bytes, offset, Math.min(length, 100));
            }
        });
        assertTrue(slowly.getString("/end.s").startsWith("4你被打败了……\r"));
        assertEquals(64, pack.loadImage("/fbg.i").getWidth());
        // Missing entries and packs give null rather than throwing.
        assertNull(pack.loadImage("/mg5.i"));
        assertNull(ResourceArchive.open("/nothing.pak"));
        assertEquals("m2pak", ResourceArchive.normalizeName("/m2.pak"));
    }

    @Test
    public void spriteFilesAreReadByKeyWithDefaults() {
        // Sprites built below follow setting the shared pack.
        GameCanvas.commonPack = new ResourceArchive("/co.pak");
        CharacterSprite hero = new CharacterSprite("/rl.r", 3);
        assertEquals("亚奇", hero.name);
        assertEquals(0, hero.exp);
        assertEquals(200, hero.maxHp);
        assertEquals(16, hero.height);
        assertEquals(2, hero.hitTop);
        assertEquals(12, hero.hitWidth);
        assertEquals(3, hero.spriteIndex);
        assertEquals(4, hero.frames.length);
        assertEquals(0, hero.price);
        assertNull(hero.overlayImageName);
        assertEquals(1, hero.facing);

        // A missing key gives the default. For booleans false reads as false and yes as true; a
        // missing string gives null, not the default, and found values are trimmed.
        assertEquals(7, CharacterSprite.findInt("A=1\r\n", "B", 7));
        assertEquals(12, CharacterSprite.findInt("A=1\r\nB=12\r\n", "B", 7));
        assertFalse(CharacterSprite.findBoolean("IA=false\r\n", "IA", true));
        assertTrue(CharacterSprite.findBoolean("IA=yes\r\n", "IA", false));
        assertNull(CharacterSprite.findString("A=1\r\n", "IM", ""));
        assertEquals("/x.i", CharacterSprite.findString("IM= /x.i \r\n", "IM", ""));
    }

    @Test
    public void textHelpers() throws Exception {
        // Fields count from 1, and a trailing comma makes an empty field 4; fields 0 and 5 give
        // null.
        assertEquals("b", GameCanvas.splitField("a,b,c,", 2, ","));
        assertEquals("", GameCanvas.splitField("a,b,c,", 4, ","));
        assertNull(GameCanvas.splitField("a,b,c,", 5, ","));
        assertNull(GameCanvas.splitField("a,b,c,", 0, ","));
        // Text that isn't a number gives 0, and decodeBytes drops the UTF-8 byte order mark.
        assertEquals(-12, GameCanvas.parseInt("-12"));
        assertEquals(0, GameCanvas.parseInt("x1"));
        byte[] text = "\uFEFF中a\r".getBytes("UTF-8");
        assertEquals("中a\r", GameCanvas.decodeBytes(text, 0, text.length).trim() + "\r");
        assertEquals("a", new String(GameCanvas.copyBytes("xay".getBytes(), 1, 1)));

        // Breaks at each newline, so two in a row give an empty line.
        String[] lines = GameCanvas.wrapText("ab\n\ncd", 1000);
        assertEquals(3, lines.length);
        assertEquals("", lines[1]);
        assertEquals("cd", lines[2]);
        // a line breaks where the measured width reaches the limit: four characters' width of the font at hand
        int width = GameCanvas.smallFont.charWidth('十'), limit = 4 * width;
        // With room for four characters a line holds three, no line passes one character over the
        // limit, and together the lines keep every character.
        lines = GameCanvas.wrapText("一二三四五六七八九十", limit);
        assertEquals("一二三", lines[0]);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++)
            assertTrue(GameCanvas.measureText(lines[i]) <= limit + width);
        assertEquals("一二三四五六七八九十", join(lines));
    }

    static String join(String[] lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            all.append(lines[i]);
        return all.toString();
    }

    /**
     * Appends the lines, starts at position 0 and steps until sceneMode leaves 3, then returns v.
     */
    static int run(String[] script) throws Exception {
        Field lines = GameCanvas.class.getDeclaredField("scriptLines"), pos = GameCanvas.class.getDeclaredField("scriptPos");
        lines.setAccessible(true);
        pos.setAccessible(true);
        Vector vector = (Vector) lines.get(null);
        for (int i = 0; i < script.length; i++)
            vector.addElement(script[i]);
        pos.setInt(null, 0);
        GameCanvas.sceneMode = 3;
        while (GameCanvas.sceneMode == 3)
            canvas.stepScript();
        return canvas.getVariable("v");
    }

    @Test
    public void scriptVariables() throws Exception {
        canvas.initVariables();
        // A second 7 line leaves v at 5; 8 applies its operator (5 + 3 = 8, then * 3, / 4, - 1) or
        // without one sets the value.
        assertEquals(5, run(new String[] { "7v,5", "7v,9" }));
        assertEquals(8, run(new String[] { "8v,3,+" }));
        assertEquals(24, run(new String[] { "8v,3,*" }));
        assertEquals(6, run(new String[] { "8v,4,/" }));
        assertEquals(5, run(new String[] { "8v,1,-" }));
        assertEquals(7, run(new String[] { "8v,7" }));
        // An 8 line on an unknown name does not create it.
        run(new String[] { "8nothing,1" });
        assertEquals(-1, canvas.findVariable("nothing"));
    }

    @Test
    public void scriptConditionsLabelsAndEnd() throws Exception {
        canvas.initVariables();
        // v = 2 < 3 jumps to yes:. False 9v=5 skips to the next a, and true 9v>1 adds 10 to make
        // 12. 9v!12 doesn't jump, :end jumps to end:, and ; stops before 8v,99.
        assertEquals(12, run(new String[] { "7v,2", "9v<3,yes", "8v,100", "yes:", "9v=5", "8v,100", "a",
                "9v>1", "8v,10,+", "a", "9v!12,bad", ":end", "bad:", "8v,0", "end:", ";", "8v,99" }));
        // v is still 12, so v != 1 jumps past 8v,50 to bad: and sets 0.
        assertEquals(0, run(new String[] { "9v!1,bad", "8v,50", "bad:", "8v,0" }));
        // Unknown V makes the condition false, so 8v,5 is skipped; v > 0 fails at 0, so v stays 0.
        assertEquals(0, run(new String[] { "9V<1", "8v,5", "a", "9v>0", "8v,6", "a" }));
    }
}
