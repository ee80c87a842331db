/*
 * Plays one shared game in name order: title menu toggles, a new game, walking and scrolling, a
 * cell script, talking, save and continue, collision checks and pause. Each step relies on the
 * hero's place and the menu cursors left by the one before.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 2-5, 8-10, 12 on the shipped data, through the running MIDlet; one game, steps in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    static GameCanvas canvas = Game.start();
    static CharacterSprite hero() {
        return GameCanvas.hero;
    }

    @Test
    public void a_titleSoundHelpAndAbout() throws Exception {
        // Two DOWNs reach entry 2, the sound switch; each SELECT toggles soundOn and the entry's
        // label.
        Game.press(Game.DOWN, 2);
        Game.press(Game.SELECT);
        assertEquals(0, GameCanvas.soundOn);
        assertEquals("音效：关", canvas.mainMenu.items[2]);
        Game.press(Game.SELECT);
        assertEquals("音效：开", canvas.mainMenu.items[2]);

        // Entry 3 opens help text (state 102), which scrolls by itself; entry 4 shows the version
        // page.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(102);
        assertTrue(canvas.storyMenu.items.length > 7);
        assertEquals("         - 塔利亚传说 -", canvas.storyMenu.items[2]);
        Game.until("the help text to scroll", () -> canvas.storyMenu.topRow > 0);
        Game.press(Game.SELECT);
        Game.waitFor(101);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(102);
        assertEquals("版本号：1.0", canvas.storyMenu.items[4]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(101);
    }

    @Test
    public void b_continueWithoutSaveStartsANewGame() {
        // From entry 4, three UPs reach continue. With no save, a new game starts on the first map
        // with the hero at cell (4, 3), which is (64, 48) in pixels.
        Game.press(Game.UP, 3);
        assertEquals(1, canvas.mainMenu.getSelectedIndex());
        Game.press(Game.SELECT);
        Game.idle();
        assertEquals(20, canvas.mapCols);
        assertEquals("亚奇", hero().name);
        assertEquals(4 * 16, hero().posX);
        assertEquals(3 * 16, hero().posYTracked);
        assertEquals(7, GameCanvas.sprites.size());
        assertEquals("/m1.pak", canvas.mapFileSaved);
    }

    @Test
    public void c_walkStopsAtWallsAndScrolls() {
        // Twenty DOWNs stop at y 96 against a wall. Walking on to x 88 scrolls the map, so the
        // screen x is the map x plus the negative offset.
        Game.walkTo(48, 48);
        Game.press(Game.DOWN, 20);
        assertEquals(96, hero().posYTracked);
        assertTrue(canvas.blocked);
        assertEquals(0, canvas.mapOffsetX);
        Game.walkTo(88, 96);
        assertTrue(canvas.mapOffsetX < 0);
        assertEquals(88 + canvas.mapOffsetX, hero().screenX);
    }

    @Test
    public void d_cellScriptRunsWhenSteppedOn() {
        // Stepping onto the well's cell runs its script, which refills hp from 1 to the maximum.
        hero().hp = 1;
        Game.walkTo(88, 84);
        Game.pressUntilState(Game.RIGHT, 14, 30);
        assertEquals("一口古井，井水清澈。", GameCanvas.textLines[0]);
        Game.idle();
        assertEquals(hero().maxHp, hero().hp);
    }

    @Test
    public void e_talkToTheVillager() {
        Game.walkTo(hero().posX, 56);
        // LEFT until state 12 shows the villager's name; SELECT until state 14 shows its line, and
        // a second talk repeats the exchange.
        Game.pressUntilState(Game.LEFT, 12, 30);
        assertEquals("村民", canvas.guideTitle);
        assertEquals(1, canvas.findSpriteIndex("村民"));
        Game.pressUntilState(Game.SELECT, 14, 5);
        assertEquals("一路小心！", GameCanvas.textLines[0]);
        Game.idle();
        Game.press(Game.SELECT);
        Game.waitFor(12);
        Game.pressUntilState(Game.SELECT, 14, 5);
        Game.idle();
    }

    @Test
    public void f_saveBackToTitleAndContinue() throws Exception {
        Game.press(Game.DOWN, 3);
        int x = hero().posX, y = hero().posYTracked, offset = canvas.mapOffsetX;
        hero().money = 345;
        canvas.processLine("7met,4");
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(18);
        Game.press(Game.DOWN, 2);
        Game.press(Game.SELECT);
        assertEquals("音效：关", canvas.systemMenu.items[2]);
        Game.press(Game.UP, 2);
        Game.press(Game.SELECT);
        Game.waitFor(14);
        assertEquals("游戏已保存", GameCanvas.textLines[0]);
        Game.idle();

        hero().money = 0;
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(101);
        // Record 1 of the settings store holds 0 at byte 1, so the sound setting was written out.
        RecordStore settings = RecordStore.openRecordStore("ST", false);
        assertEquals(0, settings.getRecord(1)[1]);
        settings.closeRecordStore();
        assertEquals("音效：关", canvas.mainMenu.items[2]);

        // Continue restores the saved place, scroll offset, money 345 and variable, though money
        // was zeroed before leaving.
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.idle();
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posYTracked);
        assertEquals(offset, canvas.mapOffsetX);
        assertEquals(345, hero().money);
        assertEquals(4, canvas.getVariable("met"));
        assertEquals(20, canvas.mapCols);
    }

    @Test
    public void g_canMoveAgainstWallsAndMapEdges() {
        // in the game menu the game thread moves no sprite, so it can't change blocked between the calls
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(16);
        CharacterSprite hero = hero();
        int x = hero.posX, y = hero.posYTracked;
        // At (16, 48) facing 2 a wall blocks and sets blocked; at x 0 the map edge stops the move
        // without setting it.
        hero.posX = 16;
        hero.posYTracked = 48;
        hero.facing = 2;
        assertFalse(canvas.canMove(hero));
        assertTrue(canvas.blocked);
        hero.facing = 4;
        assertTrue(canvas.canMove(hero));
        hero.posX = 0;
        hero.facing = 2;
        assertFalse(canvas.canMove(hero));
        assertFalse(canvas.blocked);
        hero.posX = x;
        hero.posYTracked = y;
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void h_pauseWhileWalkingThenResume() {
        Game.idle();
        int x = hero().posX;
        // Two pause calls leave state 38 with 11 kept to return to, so the second call does not
        // overwrite it.
        org.microemu.MIDletBridge.getMIDletAccess(iApp.instance).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(iApp.instance).pauseApp();
        assertEquals(38, GameCanvas.gameState);
        assertEquals(11, GameCanvas.resumeState);
        // While paused RIGHT and SELECT change nothing, and LEFT_SOFT resumes walking.
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        assertEquals(38, GameCanvas.gameState);
        assertEquals(x, hero().posX);
        Game.press(Game.LEFT_SOFT);
        assertEquals(11, GameCanvas.gameState);
        Game.press(Game.RIGHT);
        assertTrue(hero().posX > x);
    }
}
