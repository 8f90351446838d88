// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.ArrayList;

/** A list tag of compounds. */
public class class_2499 extends ArrayList<class_2487> {
    /** The compound at an index. */
    public class_2487 method_10602(int index) { return get(index); }
}
