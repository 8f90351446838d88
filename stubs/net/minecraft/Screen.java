// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A screen and its buttons. */
public class Screen {
    public final List<class_339> buttons = new ArrayList<>();
}
