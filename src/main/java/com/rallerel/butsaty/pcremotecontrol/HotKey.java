package com.rallerel.butsaty.pcremotecontrol;

/**
 * A user-made hot key: the name shown in the list and the key combination sent to the PC.
 */
public class HotKey {
    public String name;
    public String keyCombination;

    public HotKey(String name, String keyCombination) {
        this.name = name;
        this.keyCombination = keyCombination;
    }
}
