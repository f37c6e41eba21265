/**
 * One spell as the battle uses it: what it does (type, value, element), how long it lasts, what
 * it costs, its sort level, and whether it goes into the target's bad or good slot. Type -1 is
 * the empty slot.
 */
final class Spell {
    public int id;
    public int type;
    public int value;
    public int element;
    public int turns;
    public int manaCost;
    public int level;
    public boolean harmful;

    public Spell(int id, int type, int value, int element, int turns, int manaCost, int level) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.element = element;
        this.turns = turns;
        this.manaCost = manaCost;
        this.level = level;
        // New spells start in the good slot; a caller sets harmful afterwards to send one into the
        // target's bad slot.
        this.harmful = false;
    }

    // Empties the slot: type -1 with no turns left
    public void reset() {
        id = 0;
        type = -1;
        value = 0;
        element = 0;
        turns = 0;
        manaCost = 0;
        level = 0;
        harmful = false;
    }

    /**
     * Copies each field into this object, so the slot stays its own instance and later changes to
     * other do not reach it.
     */
    public void copyFrom(Spell other) {
        id = other.id;
        type = other.type;
        value = other.value;
        element = other.element;
        turns = other.turns;
        manaCost = other.manaCost;
        level = other.level;
        harmful = other.harmful;
    }
}
