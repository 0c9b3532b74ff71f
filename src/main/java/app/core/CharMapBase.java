package app.core;

/** A table that turns a key code into the character that key stands for. */
public abstract class CharMapBase {

    /**
     * Each subclass supplies the mapping from a key code to its character.
     */
    public abstract char keyToChar(int keyCode);
}
