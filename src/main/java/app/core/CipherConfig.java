package app.core;

public final class CipherConfig
{
    public char[] keyStream;
    public int mode;
    public byte[] flags;
    public int param1;
    public int param2;

    public CipherConfig(char[] text, char[] charset, byte[] flagArr, int type)
    {
        this.param1 = 0;
        this.param2 = 0;
        this.flags = new byte[4];
        this.keyStream = text;
        
        if (flagArr != null) {
            this.flags = flagArr;
        }
        
        this.mode = type;
    }

    public CipherConfig(char[] text, char[] charset, byte[] flagArr, int type, int subType, int extra2)
    {
        this.param1 = 0;
        this.param2 = 0;
        this.flags = new byte[4];
        this.keyStream = text;
        
        if (flagArr != null) {
            this.flags = flagArr;
        }
        
        this.mode = type;
        this.param2 = extra2;
        this.param1 = subType;
    }
}
