package app.core;

public final class KeyMapper
{
    public static CharSource mapper = new DefaultCharSource();

    public static char charFor(int keyCode)
    {
        return mapper.charFor(keyCode);
    }
}
