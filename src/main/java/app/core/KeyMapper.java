/*
 * Turns a key code into a character through a shared mapper that can be replaced.
 */
package app.core;

public final class KeyMapper
{
    public static CharMapBase mapper = new KeyCharMap();

    public static char charFor(int keyCode)
    {
        return mapper.keyToChar(keyCode);
    }
}
