/*
 * Holds one event's text, kind, flag bytes and two extra integers that default to 0; the
 * constructors only store what they are given.
 */
package app.core;

public final class CipherConfig
{
    public char[] eventText;
    public int eventKind;
    public byte[] flags;
    public int eventSubType;
    public int param2;

    public CipherConfig(char[] text, char[] charset, byte[] flagArr, int type)
    {
        this.eventSubType = 0;
        this.param2 = 0;
        this.flags = new byte[4];
        this.eventText = text;
        
        // A null flag array keeps the zeroed 4-byte default, so flags is never null right after
        // construction; a given array is stored as is, not copied.
        if (flagArr != null) {
            this.flags = flagArr;
        }
        
        this.eventKind = type;
    }

    /**
     * Same as the four-argument form, then also sets the sub-type and second parameter.
     */
    public CipherConfig(char[] text, char[] charset, byte[] flagArr, int type, int subType, int extra2)
    {
        this.eventSubType = 0;
        this.param2 = 0;
        this.flags = new byte[4];
        this.eventText = text;
        
        if (flagArr != null) {
            this.flags = flagArr;
        }
        
        this.eventKind = type;
        this.param2 = extra2;
        this.eventSubType = subType;
    }
}
