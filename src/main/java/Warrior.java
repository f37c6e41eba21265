/**
 * Holds one combatant's battle state and resolves physical and spell attacks against another
 * instance. Both attack methods roll damage from attack and defense through GameResources and
 * scale it by the target's per-element multiplier. They roll hit and critical chances with
 * GameCanvas.randomInt, then route the damage through the target's takeDamage, which clamps HP and
 * MP and handles death. Each warrior has one beneficial and one harmful Spell slot: casting copies
 * a spell into a slot, and processSpellEffects applies both slots and counts their turns down.
 * Drain amounts and a message flag go to BattleScene through its static fields.
 */
public final class Warrior {
    public int classId;
    public String name;
    public int currentHp;
    public int maxHp;
    public int currentMp;
    public int maxMp;
    public boolean dead;
    public boolean defenseScaled;
    public boolean stunned;
    public boolean marked;
    public Spell goodSpells;
    public Spell badSpells;
    public int spellResult;
    public int warriorIndex;
    public int unusedCounter;
    public int attack;
    public int defense;
    public int critChance;
    public int dodgeChance;
    public int extraCrit;
    public int dodgeBonus;
    public int spellAttackBonus;
    public int attackBonus;
    public int defenseBonus;
    /**
     * Per-element offset added to baseStats at the same index; positive values raise damage taken
     * and are stripped by clearBadEffects, negative ones by clearGoodEffects.
     */
    public int[] statModifiers = new int[8];
    public int defaultElement;
    /**
     * Index 0 blocks every harmful spell, 1 blocks type 6, 2 blocks type 2 of element 3, and 3
     * blocks type 1; all are checked before a spell is copied into a slot.
     */
    public boolean[] immunities = new boolean[4];
    public int spellPower;
    public int resistance;
    public int healingPower;
    public boolean hitsHp;
    public boolean hitsMp;
    public int pendingDamage;
    public int pendingHeal;
    public int speed;
    public boolean instantKill;
    public int[] stanceSlots;
    public int[] statusSlots;
    public int[] cooldownSlots;
    public int[] effectTimers;
    public int[] rangeSlots;
    public boolean invulnerable;
    public boolean canDie;
    public int[] extraSlots = new int[4];
    public int imageId;
    public int rank;
    public int status;
    /**
     * Per-element damage multiplier in percent, summed with statModifiers, so 100 with a modifier
     * of -50 halves damage of that element.
     */
    public int[] baseStats = new int[8];

    public Warrior() {
        invulnerable = false;
        canDie = true;
        name = null;
        classId = 0;
        imageId = 0;
        warriorIndex = 0;
        unusedCounter = 0;
        dead = false;
        defenseScaled = true;
        maxHp = 100;
        currentHp = 100;
        maxMp = 100;
        currentMp = 100;
        rank = 1;
        attack = 0;
        defense = 0;
        critChance = 3;
        dodgeChance = 3;
        extraCrit = 0;
        dodgeBonus = 0;
        spellAttackBonus = 0;
        attackBonus = 0;
        defenseBonus = 0;
        marked = false;
        // Element index used to scale plain attacks; element 6 is also the one a defender's type
        // 18 good spell lets through.
        defaultElement = 6;
        spellPower = 100;
        resistance = 100;
        healingPower = 100;
        hitsHp = false;
        hitsMp = false;
        pendingDamage = 0;
        pendingHeal = 0;
        speed = 100;
        instantKill = false;
        stunned = false;

        for (int i = 0; i < 8; i++) {
            baseStats[i] = 0x64;
            statModifiers[i] = 0;
        }

        for (int i = 0; i < 4; i++)
            immunities[i] = false;

        for (int i = 0; i < 4; i++)
            extraSlots[i] = 0;

        // These two fields are never reassigned in this class; later casts call copyFrom on these
        // same objects.
        goodSpells = new Spell(0, -1, 0, 0, 0, 0, 0);
        badSpells = new Spell(0, -1, 0, 0, 0, 0, 0);
        goodSpells.reset();
        badSpells.reset();
    }

    public final int attack(Warrior target) {
        // -10000 means no drain happened and stays so unless hitsHp or hitsMp drains below.
        BattleScene.drainAmount = -10000;


        int baseDamage = 0;
        // With defenseScaled, mitigation is taken against zero defense and then multiplied by the
        // target's defense as a percent; otherwise the target's defense plus defenseBonus go into
        // the mitigation call.
        if (defenseScaled)
            baseDamage = GameResources.computeMitigation(attack + attackBonus, 0) * target.defense / 100;
        else
            baseDamage = GameResources.computeMitigation(attack + attackBonus, target.defense + target.defenseBonus);

        // Ten percent spread, at least 1: baseDamage 50 gives variance 5, so the result is 45 plus
        // GameCanvas.randomInt(10), then clamped to 1..999.
        int variance = baseDamage * 10 / 100;
        if (variance <= 0)
            variance = 1;
        baseDamage = baseDamage - variance + GameCanvas.randomInt(variance * 2);
        int finalDamage = GameResources.clamp(baseDamage, 1, 999);


        // Element scaling comes after the clamp, so 80 damage against a multiplier of 100 with
        // modifier -50 becomes 40, and a multiplier of 0 gives 0.
        finalDamage = finalDamage * (target.baseStats[defaultElement] + target.statModifiers[defaultElement]) / 100;


        int hitRoll = GameCanvas.randomInt(100);
        // Miss chance grows with the rank gap: dodgeChance 3, target rank 4, own rank 1 and no
        // bonus makes any roll under 6 a miss.
        if (hitRoll < dodgeChance + (target.rank - rank) + dodgeBonus)
            return 10001;            // 10001 = miss


        int critRoll = GameCanvas.randomInt(100);
        if (critRoll < critChance)
            finalDamage <<= 1;               // double damage on crit

        int dealt;
        // hitsMp sends the damage to the target's MP instead of HP.
        if (hitsMp)
            dealt = target.takeDamage(finalDamage, false);
        else
            dealt = target.takeDamage(finalDamage, true);


        if (hitsHp) {
            // One third of the dealt amount, negated: dealt 100 gives -33, so currentHp rises by
            // 33, capped at maxHp.
            BattleScene.drainAmount = -(dealt * 33) / 100;
            currentHp -= BattleScene.drainAmount;
            if (currentHp > maxHp) currentHp = maxHp;
            if (currentHp < 0) currentHp = 0;
        } else if (hitsMp) {
            BattleScene.drainAmount = -(dealt * 33) / 100;
            currentMp -= BattleScene.drainAmount;
            if (currentMp > maxMp) currentMp = maxMp;
            if (currentMp < 0) currentMp = 0;
        }

        return dealt;
    }

    public final int attack(Warrior defender, Spell spell) {
        // Mana is paid before any resist, miss or immunity check, so a failed cast still costs MP.
        BattleScene.drainAmount = -10000;


        currentMp -= spell.manaCost;


        // A defender whose good slot holds type 18 ignores every harmful spell not of element 6,
        // returning 0.
        if (defender.goodSpells.type == 18 && spell.harmful && spell.element != 6)
            return 0;                   // 0 = resisted

// check for special spell types
        if (spell.type == 0 || spell.type == 10 || spell.type == 11 || spell.type == 21) {
            // Types 0, 10, 11 and 21 deal direct damage and reach the damage roll after this hit
            // check; every other type returns inside the else branch.
            int dodgeRoll = GameCanvas.randomInt(100);
            if (dodgeRoll < dodgeChance + (defender.rank - rank) + dodgeBonus)
                return 10001;    // 10001 = missed
        } else {
            if (spell.type == 13) {
                // Type 13 removes an effect chosen by spell.value and returns -1.
                defender.expireEffect(spell.value);
                return -1;
            }
            // Restoratives skip dodge and immunity checks; the amount is returned negated, so
            // healing 40 returns -40.
            if (spell.type == 4 || spell.type == 5) {
// heal or mana restore
                int restored = applyRestorative(spell, defender);
                return -restored;
            }

// check immunities
            if (defender.immunities[1] && spell.type == 6)
                return 0;
            if (defender.immunities[2] && spell.type == 2 && spell.element == 3)
                return 0;
            if (defender.immunities[3] && spell.type == 1)
                return 0;

            // Only one harmful and one beneficial spell can be active: the old one's effects are
            // undone before the new spell is copied in.
            if (spell.harmful) {
                if (defender.immunities[0])
                    return 0;
                defender.clearBadEffects();
                defender.badSpells.copyFrom(spell);
            } else {
                defender.clearGoodEffects();
                defender.goodSpells.copyFrom(spell);
            }

            int dodgeRoll = -10000;
            // Type 2 is not applied now; its first tick comes from a later processSpellEffects,
            // whose result is a tick's takeDamage amount or -10000.
            if (spell.type != 2)
                dodgeRoll = defender.processSpellEffects();   // apply the new effect right away

            return dodgeRoll;
        }


        // Same mitigation as the plain attack with spellAttackBonus added; the next line adds 10
        // percent per point of spell.value, so value 2 gives 120 percent.
        int baseDamage = 0;
        if (defenseScaled)
            baseDamage = GameResources.computeMitigation(attack + attackBonus + spellAttackBonus, 0) * defender.defense / 100;
        else
            baseDamage = GameResources.computeMitigation(attack + attackBonus + spellAttackBonus,
                    defender.defense + defender.defenseBonus);

// spell power multiplier
        baseDamage = baseDamage * (spell.value * 0xA + 100) / 100;
        int variance = baseDamage * 10 / 100;


        if (variance <= 0)
            variance = 1;
        baseDamage = baseDamage - variance + GameCanvas.randomInt(variance * 2);
        int finalDamage = GameResources.clamp(baseDamage, 1, 999);


        // Scaled by the defender's multiplier for the spell's own element, not defaultElement.
        finalDamage = finalDamage * (defender.baseStats[spell.element] + defender.statModifiers[spell.element]) / 100;


        int critRoll = GameCanvas.randomInt(100);
        if (critRoll < critChance)
            finalDamage <<= 1;


        // Both values are percents: spellPower 150 and resistance 80 give 120 percent, and 100
        // with 100 leaves damage unchanged.
        finalDamage = finalDamage * spellPower * defender.resistance / 10000;


        // Type 21 discards everything computed above, including crits and element scaling: maxHp
        // 300 and value 4 give 75.
        if (spell.type == 21)                          // 21 = damage as a fraction of max HP
            finalDamage = defender.maxHp / spell.value;

        int dealt;
        // Type 11 hits the defender's MP, which the branch below then drains to the caster.
        if (spell.type == 11)
            dealt = defender.takeDamage(finalDamage, false);
        else
            dealt = defender.takeDamage(finalDamage, true);


// apply lifesteal (10 = hp drain, 11 = mp drain)
        if (spell.type == 10) {
            BattleScene.drainAmount = -(dealt * 33) / 100;
            currentHp -= BattleScene.drainAmount;
            if (currentHp > maxHp) currentHp = maxHp;
            if (currentHp < 0) currentHp = 0;
        } else if (spell.type == 11) {
            BattleScene.drainAmount = -(dealt * 33) / 100;
            currentMp -= BattleScene.drainAmount;
            if (currentMp > maxMp) currentMp = maxMp;
            if (currentMp < 0) currentMp = 0;
        } else {
            // Every non-draining spell type leaves the no-drain marker.
            BattleScene.drainAmount = -10000;
        }

        return dealt;
    }

    /**
     * Applies a signed amount, so a negative amount raises HP or MP; returns the clamped amount,
     * or 9999 when instantKill fired.
     */
    private int takeDamage(int amount, boolean hitHp) {
// clamp to +/-9999
        if (amount > 9999) amount = 9999;
        else if (amount < -9999) amount = -9999;

        // The amount is still returned, so an attacker's drain is computed from it even though
        // nothing was applied.
        if (invulnerable) return amount;        // invulnerable: nothing is applied

        if (hitHp) currentHp -= amount;
        else
            currentMp -= amount;


        // One-shot flag: it forces HP to 0 and then switches itself off.
        if (instantKill) {
            amount = 9999;
            currentHp = 0;
            instantKill = false;
        }


        // The death branch runs only on the first fatal hit; the HP cap below applies only when
        // this branch is not taken.
        if (currentHp <= 0 && !dead) {
            // When canDie is false, a fatal hit leaves 1 HP instead, and the warrior never gets
            // marked dead.
            if (canDie) {
                currentHp = 0;
                dead = true;
                // Indexes 0 and 1 keep their sprite and show it downed. Any other index
                // has its sprite removed from the battle.
                if (warriorIndex == 0 || warriorIndex == 1)
                    GameResources.BATTLE_setNewAniType(BattleScene.actorSprites[warriorIndex], imageId + 1);
                else
                    GameResources.BATTLE_removeObj(BattleScene.actorSprites[warriorIndex]);
            } else {
                currentHp = 1;
            }
        } else if (currentHp > maxHp) {
            currentHp = maxHp;
        }


        // MP is clamped on every path, including HP hits, so it always ends within 0..maxMp.
        if (currentMp < 0) currentMp = 0;
        else if (currentMp > maxMp) currentMp = maxMp;

        return amount;
    }

    public final int processSpellEffects() {
        // Stays -10000 unless a damage-over-time tick runs this call.
        spellResult = -10000;


        // Expired slots are cleared before applying, so a spell copied in with turns 3 applies on
        // three calls and is cleared at the start of the fourth.
        if (badSpells.turns <= 0) clearBadEffects();
        if (goodSpells.turns <= 0) clearGoodEffects();


        // Types 14 and 15 add their value on every call, so a +5 defense spell lasting three turns
        // gives +15 in total.
        applyEffect(goodSpells);

// then bad spell effects
        applyEffect(badSpells);


        goodSpells.turns--;
        badSpells.turns--;

        return spellResult;
    }


    private void applyEffect(Spell spell) {
        // Works on a copy, so the slot's Spell fields are not changed by the effect.
        Spell copy = new Spell(0, -1, 0, 0, 0, 0, 0);
        copy.copyFrom(spell);


        switch (copy.type) {

            case 1:               // stun
                stunned = true;
                break;

            case 2: {               // damage over time
                // Percent of maxHp per tick: value 5 with maxHp 200 gives 10, then element scaling
                // applies.
                int burnDmg = copy.value * maxHp / 100;
                spellResult = takeDamage(burnDmg * (baseStats[copy.element] + statModifiers[copy.element]) / 100, true);
                break;
            }
            case 3:               // raises miss chance
                dodgeBonus = copy.value;
                break;

            case 7:              // spell attack buff
                spellAttackBonus = copy.value;
                break;


            case 12:                // stat modifier
                // Type 12 overwrites the element's modifier rather than adding to it.
                statModifiers[copy.element] = copy.value;
                break;

            case 14:               // defense buff/debuff
                defenseBonus += copy.value;
                break;

            case 15:               // attack buff/debuff
                attackBonus += copy.value;
                break;

            case 16:
                // Type 16 only raises BattleScene's message flag.
                BattleScene.messageShown = true;
                break;

            case 17:                // revive
                // Value is a percent of maxHp: 50 with maxHp 300 revives at 150, restores the
                // standing sprite, and empties both slots, including the one holding this spell.
                currentHp = maxHp * copy.value / 100;
                dead = false;
                GameResources.BATTLE_setNewAniType(BattleScene.actorSprites[warriorIndex], imageId);
                clearBadEffects();
                clearGoodEffects();
                break;


            case 19:                // cancels stat slot 6
                // Makes the element 6 multiplier sum to zero, so element 6 damage becomes 0.
                statModifiers[6] = -baseStats[6];
                break;

            case 20:                       // sets the first 6 stat modifiers
                // Sets only indexes 0 to 5; 6 and 7 keep their modifiers.
                for (int i = 0; i < 6; i++)
                    statModifiers[i] = copy.value;
                break;


        }
    }


    /**
     * Undoes only harmful results: negative attack and defense bonuses and positive
     * (damage-raising) element modifiers.
     */
    private void clearBadEffects() {
        stunned = false;
        dodgeBonus = 0;
        if (attackBonus < 0) attackBonus = 0;
        if (defenseBonus < 0) defenseBonus = 0;

        for (int i = 0; i < 8; i++) if (statModifiers[i] > 0) statModifiers[i] = 0;

        badSpells.reset();
    }


    /**
     * Sets attack and defense bonuses to zero even when they are negative.
     */
    private void clearGoodEffects() {
        spellAttackBonus = 0;
        attackBonus = 0;
        defenseBonus = 0;

        for (int i = 0; i < 8; i++) if (statModifiers[i] < 0) statModifiers[i] = 0;

        goodSpells.reset();
    }

    /**
     * Slot 0 cures damage over time, 1 cures types 1, 3 and 6 with their stun and miss bonus, 2
     * clears the whole harmful slot; other values do nothing.
     */
    private void expireEffect(int effectSlot) {
        switch (effectSlot) {
            default:
                break;

            case 0:
//  cure damage over time
                if (badSpells.type == 2) badSpells.reset();
                break;

            case 1:                // effect slot 1 — stun/miss bad status
                if (badSpells.type == 1 || badSpells.type == 3 || badSpells.type == 6) {
                    badSpells.reset();
                    stunned = false;
                    dodgeBonus = 0;
                }
                break;

            case 2:             // effect slot 2 — clear all bad spells
                clearBadEffects();
                break;

        }
    }

    /**
     * Uses the caster's healingPower but changes the target, and overwrites spell.value with the
     * amount added before the maxHp cap.
     */
    private int applyRestorative(Spell spell, Warrior target) {
        switch (spell.type) {

            case 4: {                // heal
                // A negative value means a full restore: maxHp 200 and currentHp 150 give 50;
                // otherwise 30 with healingPower 150 gives 45.
                if (spell.value < 0) {
                    spell.value = target.maxHp - target.currentHp;
                } else {
                    spell.value = spell.value * healingPower / 100;
                }
                target.currentHp += spell.value;
                if (target.currentHp > target.maxHp) target.currentHp = target.maxHp;
                return spell.value;
            }


            case 5: {                // mana restore
                // Mana restore uses the same negative-means-full rule, but healingPower does not
                // scale it.
                if (spell.value < 0) {
                    spell.value = target.maxMp - target.currentMp;
                }
                target.currentMp += spell.value;
                if (target.currentMp > target.maxMp) target.currentMp = target.maxMp;
                return spell.value;
            }

        }
        // Other spell types restore nothing.
        return 0;
    }
}
