// Plain stand-in for the Curios mod's inventory button, written for this mod's build; not that mod's code.
package top.theillusivec4.curios.client.gui;

import net.minecraft.class_339;

public class CuriosButton extends class_339 {
    public CuriosButton(String message) { super(message); }
}
