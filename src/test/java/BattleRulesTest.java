import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BattleRulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    private static Warrior fighter(int index) {
        Warrior w = new Warrior();
        w.warriorIndex = index;
        w.attack = 500;
        w.defense = 100;
        w.critChance = 0;
        return w;
    }

    @Test
    public void aBlowThatLandsTakesItsDamageOffTheTarget() {
        Warrior attacker = fighter(0);
        Warrior target = fighter(2);
        // A dodge chance far below zero makes the blow land, which the damage check needs.
        attacker.dodgeChance = -1000;
        int damage = attacker.attack(target);
        // A landed blow must lie within 10% of mitigation times defense over 100; a base of 300
        // accepts 270 to 330.
        int base = GameResources.computeMitigation(attacker.attack, 0) * target.defense / 100;
        assertTrue("damage " + damage + " near " + base, damage >= base - base / 10 && damage <= base + base / 10);
        assertEquals(target.maxHp - damage, target.currentHp);
    }

    @Test
    public void aMissedBlowLeavesTheTargetWhole() {
        Warrior attacker = fighter(0);
        Warrior target = fighter(2);
        attacker.dodgeChance = 1000;
        // A miss comes back as 10001, not as damage, and no HP is taken.
        assertEquals(10001, attacker.attack(target));
        assertEquals(target.maxHp, target.currentHp);
    }

    @Test
    public void poisonTicksEachTurnUntilItsTurnsRunOut() {
        Warrior caster = fighter(0);
        Warrior target = fighter(2);
        // Type 2 poison worth 10 for 2 turns; harmful sends it into the target's bad slot.
        Spell poison = new Spell(0, 2, 10, 6, 2, 0, 0);
        poison.harmful = true;
        caster.attack(target, poison);
        int hp = target.currentHp;
        int tick = target.processSpellEffects();
        assertTrue(tick > 0);
        assertEquals(hp - tick, target.currentHp);
        target.processSpellEffects();
        // With no turns left, the third call returns -10000 and empties the bad slot to type -1.
        assertEquals(-10000, target.processSpellEffects());
        assertEquals(-1, target.badSpells.type);
    }

    @Test
    public void loadSpellFillsTheSharedSpellFromItsRecord() {
        GameResources.PL_sortSpells();
        Spell shared = BattleScene.spell;
        int heal = 45;
        // loadSpell refills the one shared Spell instead of making a new one, so every holder of
        // BattleScene.spell sees each load.
        BattleScene.loadSpell(heal, 0, true);
        GameResources.loadSpellFields(heal);
        assertSame(shared, BattleScene.spell);
        assertEquals(8, GameResources.loadedData[7]);
        assertEquals(4, shared.type);
        assertEquals(GameResources.loadedData[8], shared.value);
        assertEquals(GameResources.loadedData[3], shared.manaCost);
        assertTrue(!shared.harmful);
        // With false the same spell loads but costs no mana.
        BattleScene.loadSpell(heal, 0, false);
        assertEquals(0, shared.manaCost);
        assertNotEquals(-1, shared.type);
    }

    @Test
    public void aCureOfTheSecondSlotEndsAStun() {
        Warrior caster = fighter(0);
        Warrior target = fighter(2);
        Spell stun = new Spell(0, 1, 0, 6, 3, 0, 0);
        stun.harmful = true;
        caster.attack(target, stun);
        assertTrue(target.stunned);
        // The cure returns -1; the stun only clears on the next processSpellEffects.
        assertEquals(-1, caster.attack(target, new Spell(0, 13, 1, 6, 1, 0, 0)));
        target.processSpellEffects();
        assertFalse(target.stunned);
    }

    @Test
    public void anObjectToldToMoveWhereItStandsStaysThere() {
        int[] obj = new int[1];
        // Creating and moving inside whilePaused keeps the game loop from running between the two
        // calls.
        Game.whilePaused(() -> {
            obj[0] = GameResources.BATTLE_getNewObj(1519, 7, 0);
            GameResources.BATTLE_moveTo(obj[0], 7, 4, 0);
        });
        // objMoving has two entries per object; the first drops to 0 when the move ends, even for
        // a move to the spot it already holds.
        Game.waitFor("the move's end", () -> GameResources.objMoving[obj[0] * 2] == 0);
        // The object is removed so it does not stay in later tests.
        Game.whilePaused(() -> GameResources.BATTLE_removeObj(obj[0]));
    }
}
