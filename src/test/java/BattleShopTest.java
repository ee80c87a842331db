/*
 * Drives one shared running game through a chest, the game menu, two shops and three battles, then
 * checks damage, level and item-box rules by calling the canvas directly. Each step starts where
 * the one before left the hero, so the steps hold only when run in order from the title screen.
 * The helpers wait for the hero's battle turn and move the battle menu cursor to an entry before
 * selecting it.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 11, 13-16 on the shipped data, through the running MIDlet; one game, steps in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleShopTest {
    /**
     * Game.start launches the game only once per JVM and returns after the title and its music are
     * up, so every step shares this canvas.
     */
    static GameCanvas canvas = Game.start();
    static CharacterSprite hero() {
        return GameCanvas.hero;
    }

    // waits for the hero's turn: the battle menu takes keys and no effect runs, still so a frame later
    static void battle() {
        // Two frames pass between the checks, so a turn seen for a single frame just before an
        // effect starts is not taken as the hero's turn.
        do {
            Game.until("the hero's turn", BattleShopTest::heroTurn);
            Game.frames(2);
        } while (!heroTurn());
    }

    static boolean heroTurn() {
        // State 19 is the battle state in these steps; the menu must exist and accept keys, and no
        // effect may be playing.
        return GameCanvas.gameState == 19 && canvas.battleMenu != null && canvas.battleMenu.enabled && !canvas.effectActive;
    }

    static void menuAction(int index) {
        battle();
        // RIGHT moves one entry. In these steps entry 0 attacks, 1 opens skills (state 32), 2
        // opens items (state 25) and 3 tries to flee.
        while (canvas.battleMenu.getSelectedIndex() != index)
            Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
    }

    @Test
    public void b_giftsFromAChest() {
        // SELECT takes the title's first entry; UP is then pressed at most 12 times until the
        // chest's text (state 14) shows.
        Game.press(Game.SELECT);
        Game.idle();
        Game.pressUntilState(Game.UP, 14, 12);
        assertEquals("掌握：落石术", GameCanvas.textLines[0]);
        Game.idle();
        assertEquals(1, canvas.skillCount);
        assertEquals(1, canvas.equipCount);
        assertEquals(1, GameCanvas.itemList.size());
        assertEquals(200, hero().money);
        // A second text scene to the right raises the hero to level 2.
        Game.pressUntilState(Game.RIGHT, 14, 30);
        Game.idle();
        assertEquals(2, hero().level);
    }

    @Test
    public void c_gameMenu() {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(16);
        Game.press(Game.SELECT);
        Game.waitFor(17);
        assertEquals("经验：0 (2级)", canvas.itemDetail.items[0]);
        assertEquals("武器：空", canvas.itemDetail.items[4]);
        Game.press(Game.SELECT);

        // The game menu keeps its cursor between openings, so each later single DOWN reaches the
        // next entry: items (24), equipment (30), then skills (28). From 10 hp the potion gives 10
        // + 100 = 110.
        hero().hp = 10;
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(24);
        assertEquals("补100点生命值", canvas.useMenu.title);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals(110, hero().hp);
        assertEquals(0, GameCanvas.itemList.size());
        Game.press(Game.LEFT_SOFT);

        int attack = hero().attack;
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(30);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        // Equipping adds 50 attack and fills slot 0, and selecting it again only shows the in-use
        // message.
        assertEquals(attack + 50, hero().attack);
        assertEquals(0, canvas.weaponSlot);
        Game.press(Game.SELECT);
        assertEquals("此装备正在使用中！", GameCanvas.messageLines[0]);
        Game.press(Game.LEFT_SOFT);

        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(28);
        assertEquals("落石术", canvas.skillListMenu.items[0]);
        assertEquals("攻:50 法:-20", canvas.skillListMenu.title);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(11);
    }

    @Test
    public void d_itemShop() {
        Game.walkTo(144, 144);
        Game.walkTo(32, 144);
        Game.press(Game.DOWN);
        Game.waitFor(20);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        // Buying item 0 costs 200 - 170 = 30 and stores its id as the string "0".
        assertEquals(170, hero().money);
        assertEquals("0", GameCanvas.itemList.elementAt(0));
        hero().money = 20;
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals("金钱不足！", GameCanvas.messageLines[0]);
        assertEquals(1, GameCanvas.itemList.size());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(22);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        // Selling pays half the price: 20 + 15 = 35.
        assertEquals(35, hero().money);
        assertEquals(0, GameCanvas.itemList.size());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(11);
    }

    @Test
    public void e_equipmentShop() {
        Game.walkTo(64, 144);
        // 1200 covers one purchase of the second entry, which costs 1200 - 200 = 1000, but not a
        // second one.
        hero().money = 1200;
        Game.press(Game.DOWN);
        Game.waitFor(33);
        Game.press(Game.SELECT);
        Game.waitFor(34);
        assertEquals(5, canvas.buyMenu.items.length);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals(200, hero().money);
        assertEquals(2, canvas.equipCount);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals("金钱不足！", GameCanvas.messageLines[0]);
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(35);
        Game.press(Game.SELECT);
        // In the sell list (state 35) the worn weapon can't be sold; the bought one sells for
        // half: 200 + 500 = 700.
        Game.press(Game.SELECT);
        assertEquals("此装备正在使用中！", GameCanvas.messageLines[0]);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        assertEquals(700, hero().money);
        assertEquals(1, canvas.equipCount);
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(11);
    }

    @Test
    public void f_battleSkillItemFleeAndVictory() {
        Game.walkTo(128, 144);
        // Added directly so the item action has something to use in this battle.
        GameCanvas.itemList.addElement("0");
        Game.press(Game.DOWN);
        battle();
        CharacterSprite bandit = canvas.spriteByIndex(canvas.blockingNpc);
        hero().mp = 0;
        menuAction(1);
        Game.waitFor(32);
        Game.press(Game.SELECT);
        assertEquals("法力不足！", GameCanvas.messageLines[0]);
        Game.press(Game.LEFT_SOFT);

        hero().hp = 10;
        menuAction(2);
        Game.waitFor(25);
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        battle();
        assertEquals(0, GameCanvas.itemList.size());
        assertTrue(hero().hp > 10);

        // The skill costs 20 mana (100 to 80) and ends the fight; the victory text reports level 3
        // and the bandit leaves the sprite list.
        hero().mp = 100;
        menuAction(1);
        Game.press(Game.SELECT);
        assertEquals(80, hero().mp);
        Game.waitFor(14);
        assertEquals("升级至：3", GameCanvas.textLines[0]);
        assertTrue(GameCanvas.textLines[1].startsWith("经验增加："));
        Game.idle();
        assertEquals(-1, GameCanvas.sprites.indexOf(bandit));
        assertTrue(hero().exp >= 240);
        assertEquals(3, hero().level);
    }

    @Test
    public void g_wanderingMonsterFightsAndItsKScriptRuns() {
        // the slime wanders over the whole map (to the notice board too): set it down beside the hero while the
        // game menu holds every sprite still, then walk into it
        CharacterSprite slime = canvas.spriteByIndex(6);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(16);
        slime.posX = hero().posX + 32;
        slime.posYTracked = hero().posYTracked;
        Game.press(Game.LEFT_SOFT);
        // At most 300 loops: while walking (state 11) the hero is steered across until within 8
        // pixels of the slime, then up or down; in other states frames pass until state 19.
        for (int i = 0; i < 300 && GameCanvas.gameState != 19; i++) {
            if (GameCanvas.gameState == 11)
                Game.press(Math.abs(slime.posX - hero().posX) > 8 ? (slime.posX < hero().posX ? Game.LEFT : Game.RIGHT)
                        : (slime.posYTracked < hero().posYTracked ? Game.UP : Game.DOWN));
            else
                Game.frames(1);
        }
        battle();
        assertSame(slime, canvas.spriteByIndex(canvas.blockingNpc));
        hero().attack = 500;
        menuAction(0);
        Game.until("the K script's text", () -> "史莱姆化作一滩清水。".equals(GameCanvas.textLines[0]));
        Game.idle();
        assertEquals(-1, GameCanvas.sprites.indexOf(slime));
    }

    @Test
    public void h_defeatRunsTheEndScript() {
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor(101);
        Game.press(Game.SELECT);
        Game.idle();
        Game.walkTo(64, 32);
        Game.walkTo(144, 144);
        Game.walkTo(128, 144);
        Game.press(Game.DOWN);
        battle();
        assertEquals("山贼", canvas.spriteByIndex(canvas.blockingNpc).name);
        // With 1 hp, no defense and an enemy of attack 1000, the failed flee is followed by the
        // defeat text, and the end script returns to the title.
        hero().hp = 1;
        hero().defense = 0;
        canvas.spriteByIndex(canvas.blockingNpc).attack = 1000;
        menuAction(3);
        assertEquals("撤退失败！", GameCanvas.messageLines[0]);
        Game.waitFor(14);
        assertEquals("你被打败了……", GameCanvas.textLines[0]);
        Game.waitFor(101);
    }

    @Test
    public void i_battleLevelAndItemRules() {
        CharacterSprite hero = hero(), enemy = new CharacterSprite("/rl.r", 9);
        GameCanvas.sprites.addElement(enemy);
        canvas.blockingNpc = 9;
        hero.attack = 0;
        enemy.defense = 100;
        enemy.attack = 0;
        hero.defense = 100;
        // Attack 0 against defense 100 both ways keeps both damage values in 0..19 for either
        // argument over 20 random tries.
        for (int i = 0; i < 20; i++) {
            canvas.prepareBattleStats(i % 2);
            assertTrue(canvas.damageToEnemy >= 0 && canvas.damageToEnemy < 20);
            assertTrue(canvas.damageToHero >= 0 && canvas.damageToHero < 20);
        }
        hero.attack = 1000;
        enemy.defense = 0;
        // Attack 1000 against defense 0 lands in 800..1199 for argument 0, while argument 1 still
        // stays below 20.
        canvas.prepareBattleStats(0);
        assertTrue(canvas.damageToEnemy >= 800 && canvas.damageToEnemy < 1200);
        canvas.prepareBattleStats(1);
        assertTrue(canvas.damageToEnemy < 20);

        GameCanvas.equipSlots[0] = 1;
        GameCanvas.equipSlots[1] = 7;
        canvas.weaponSlot = 0;
        canvas.armorSlot = 1;
        assertEquals(80, canvas.attackBonus());
        assertEquals(100, canvas.defenseBonus());
        hero.level = 1;
        hero.attack = 181;
        hero.maxHp = 100;
        assertEquals(100, canvas.expForNextLevel());
        // Level 1 needs 100 exp. Leveling up raises max hp from 100 to 130, refills hp and turns
        // attack 181 into 80 + 101 * 130 / 101 = 210; level 2 then needs 214.
        canvas.levelUp();
        assertEquals(2, hero.level);
        assertEquals(130, hero.maxHp);
        assertEquals(130, hero.hp);
        assertEquals(80 + 101 * 130 / 101, hero.attack);
        assertEquals(100 * (220 - 6) / 100, canvas.expForNextLevel());
        // At level 25 the requirement is the 9999999 cap, and levelUp leaves the level unchanged.
        hero.level = 25;
        assertEquals(9999999, canvas.expForNextLevel());
        canvas.levelUp();
        assertEquals(25, hero.level);

        GameCanvas.itemList.removeAllElements();
        // Thirty items fill the box; a 31st is refused with the box-full text and the count stays
        // 30.
        for (int i = 0; i < 30; i++)
            canvas.addItem(i % 5, false);
        assertEquals(30, GameCanvas.itemList.size());
        canvas.addItem(0, false);
        assertEquals(30, GameCanvas.itemList.size());
        assertEquals("物品箱已满！", GameCanvas.textLines[0]);
    }
}
