// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** The inventory screen, with the button field the Accessories mod adds to it. */
public class class_490 extends Screen {
    public class_339 accessoryButton;
}
