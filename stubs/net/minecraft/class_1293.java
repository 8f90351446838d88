// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A status effect instance; a hidden effect of the same type may stand behind it. */
public class class_1293 {
    private final class_1291 effect;
    private final int duration;
    private final int amplifier;
    private class_1293 hiddenEffect;

    public class_1293(class_1291 effect, int duration, int amplifier, class_1293 hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.hiddenEffect = hiddenEffect;
    }

    public class_1291 method_5579() { return effect; }

    public int duration() { return duration; }

    public int amplifier() { return amplifier; }

    public class_1293 hidden() { return hiddenEffect; }

    /** Writes this effect, and its hidden chain under "HiddenEffect", into the compound. */
    public class_2487 method_5582(class_2487 tag) {
        tag.method_10569("Id", class_7923.field_41174.rawId(effect));
        tag.method_10569("Duration", duration);
        tag.method_10569("Amplifier", amplifier);
        if (hiddenEffect != null) tag.method_10566("HiddenEffect", hiddenEffect.method_5582(new class_2487()));
        return tag;
    }

    /** Reads an effect back, or null when its id is not a registered effect. */
    public static class_1293 method_5583(class_2487 tag) {
        class_1291 effect = class_7923.field_41174.method_10200((Integer) tag.get("Id"));
        if (effect == null) return null;
        class_2487 hidden = (class_2487) tag.get("HiddenEffect");
        return new class_1293(effect, (Integer) tag.get("Duration"), (Integer) tag.get("Amplifier"),
                hidden == null ? null : method_5583(hidden));
    }
}
