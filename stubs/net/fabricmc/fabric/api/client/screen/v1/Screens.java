// Plain stand-in for Fabric API's screen helpers, written for this mod's build; not Fabric API's code.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.Screen;
import net.minecraft.class_339;

public final class Screens {
    private Screens() {}

    /** The screen's live list of buttons: removing from it removes the button from the screen. */
    public static List<class_339> getButtons(Screen screen) {
        return screen.buttons;
    }
}
