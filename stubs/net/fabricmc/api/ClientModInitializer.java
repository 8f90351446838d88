// Plain stand-in for the Fabric loader's client entrypoint type, written for this mod's build; not the loader's code.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
