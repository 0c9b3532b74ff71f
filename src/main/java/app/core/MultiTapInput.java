/*
 * Collects phone keypad input in two modes. Normally each press or release is stored as a mode and
 * character pair in a 60-slot ring buffer and read back with readChar. In text entry mode, digit
 * keys cycle through per-key character sets built from a '^'-separated string and append to text,
 * while other mapped keys still go to the buffer. The flags textEntryMode, shortLimit and
 * longLimit are static, so all instances share them.
 */
package app.core;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput
{
    public char currentChar;
    /**
     * Mode of the last character read: 0 for a press, 1 for a release.
     */
    public byte pressMode;
    private char[][] keyChars;
    private byte[] modeQueue;
    private char[] charQueue;
    private short writeIndex;
    private short readIndex;
    public boolean ready;
    public static boolean textEntryMode;
    public static boolean shortLimit;
    public static boolean longLimit;
    private long lastPressTime;
    public boolean inputEnabled;
    public StringBuffer text;

    private int lastKey;
    private int cycleIndex;
    public boolean alphaEnabled;

    public MultiTapInput(String keySource)
    {
        this.ready = false;
        this.cycleIndex = 0;
        this.lastKey = -1;
        this.inputEnabled = true;
        this.alphaEnabled = true;
        
        setKeys(keySource);
    }

    /**
     * The source must split into at least ten segments, since index i is read for every digit key
     * 0 to 9. A segment "abc" at index 2 makes key 2 cycle a, b, c, and an empty segment gives
     * that key no characters.
     */
    public final void setKeys(String keySource)
    {
        char[][] keys = new char[10][];
        String[] parts = StringSplitter.split(keySource, '^');
        
        for (int i = 0; i < keys.length; i++) {
            String part;
            if ((part = parts[i]) != null) {
                keys[i] = new char[part.length()];
                
                for (int j = 0; j < part.length(); j++) {
                    keys[i][j] = part.charAt(j);
                }
            } else {
                keys[i] = new char[0];
            }
        }

        this.init(keys, 60);
        textEntryMode = false;
        this.cycleIndex = 0;
    }

    /**
     * Discards every unread entry by moving the read position up to the write position.
     */
    public final synchronized void reset() 
    {
        this.readIndex = this.writeIndex;
        this.ready = false;
    }

    private void init(char[][] charset, int size)
    {
        this.keyChars = charset;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.modeQueue = new byte[size];
        this.charQueue = new char[size];
        this.ready = false;
    }
    
    /**
     * Returns '\b' when nothing is queued; otherwise sets pressMode and currentChar from the
     * oldest entry and consumes it.
     */
    public final synchronized char readChar() 
    {
        if (!this.ready) {
            return '\b';
        }
        
        this.pressMode = this.modeQueue[this.readIndex];
        this.currentChar = this.charQueue[this.readIndex];
                
        this.dequeue();
        
        return this.currentChar;
    }
    
    /**
     * Digit keys map straight to '0' to '9'; other keys go through KeyMapper, and a '\b' result
     * means no mapping, so the key is ignored.
     */
    public final synchronized void keyPressed(int keyCode) 
    {
        if (!this.inputEnabled) {
            return;
        }
        
        if (textEntryMode) {
            this.handleTextEntryKey(keyCode);
            return;
        }
        
        int digit;
        char ch;
        boolean released;
        
        if ((digit = digitValue(keyCode)) != -1) {
            ch = "0123456789".charAt(digit);
            released = false;
        } else {
            char mapped = KeyMapper.charFor(keyCode);
            if (mapped == '\b') {
                return;
            }
            ch = mapped;
            released = false;
        }

        this.enqueue((byte) (released ? 1 : 0), ch);
    }

    public final synchronized void keyReleased(int keyCode) 
    {
        // Releases are ignored when alphaEnabled is false or text entry mode is on, and are queued
        // with mode 1.
        if (!this.alphaEnabled | textEntryMode) {
            return;
        }
        byte mode;
        
        char ch;
        int digit;
        
        if ((digit = digitValue(keyCode)) != -1) {
            ch = "0123456789".charAt(digit);
            mode = 1;
        } else {
            char mapped = KeyMapper.charFor(keyCode);
            if (mapped == '\b') {
                return;
            }
            ch = mapped;
            mode = 1;
        }

        this.enqueue(mode, ch);
    }

    private synchronized void handleTextEntryKey(int keyCode)
    {
        int digit;
        
        // Digits cycle characters into text; other mapped keys are queued as presses.
        if ((digit = digitValue(keyCode)) != -1) {
            this.cycleKey(digit);
        } else {
            char mapped = KeyMapper.charFor(keyCode);
            if (mapped != '\b') {
                this.enqueue((byte) 0, mapped);
            }
        }
    }

    private static int digitValue(int key)
    {
        switch (key) {
            case Canvas.KEY_NUM0: return 0;
            case Canvas.KEY_NUM1: return 1;
            case Canvas.KEY_NUM2: return 2;
            case Canvas.KEY_NUM3: return 3;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 5;
            case Canvas.KEY_NUM6: return 6;
            case Canvas.KEY_NUM7: return 7;
            case Canvas.KEY_NUM8: return 8;
            case Canvas.KEY_NUM9: return 9;
            default: return -1;
        }
    }

    // Repeated presses of the same key within one second cycle through its characters
    private void cycleKey(int which)
    {
        // Uses text, which is created by setTextEntryMode(true). With key set "abc", three presses
        // within a second give a, then b, then c, and a fourth gives a again; keys with one
        // character append on every press. cycleIndex is kept per instance, not per key, so a
        // different key starts again at 0.
        long now = System.currentTimeMillis();

        if (which >= 0 && which < this.keyChars.length && this.keyChars[which].length > 0) {
            if (which == this.lastKey
                    && this.lastPressTime + 1000L > now
                    && this.keyChars[which].length > 1) {
                this.deleteLast();
                this.cycleIndex = (this.cycleIndex + 1) % this.keyChars[which].length;
            } else {
                this.cycleIndex = 0;
            }
            
            // The length caps are checked after the repeat delete, so cycling still works at the
            // limit, but a new key at 8 or 14 characters appends nothing.
            if (shortLimit && this.text.length() == 8) { this.lastPressTime = now; return; }
            if (longLimit && this.text.length() == 14) { this.lastPressTime = now; return; }
            
            // A space chosen as the first character, or after a trailing space once the text is
            // longer than one character, is replaced by '0'. lastKey is not updated in that case.
            if ((this.keyChars[which][this.cycleIndex] == ' '
                    && this.text.length() == 0)
                    || (this.keyChars[which][this.cycleIndex] == ' '
                    && this.text.length() > 1
                    && this.text.charAt(this.text.length() - 1) == ' ')) {
                this.text.append('0');
                this.lastPressTime = now;
            } else {
                this.text.append(this.keyChars[which][this.cycleIndex]);
                this.lastKey = which;
                this.lastPressTime = now;
            }
        }
    }

    private void deleteLast()
    {
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }
    }

    /**
     * Writes at writeIndex and wraps to 0 after the last slot, so positions repeat every 60
     * entries.
     */
    private void enqueue(byte mode, char character)
    {
        this.modeQueue[this.writeIndex] = mode;
        this.charQueue[this.writeIndex] = character;
        this.writeIndex++;
        
        if (this.writeIndex == this.charQueue.length) {
            this.writeIndex = 0;
        }
        
        this.ready = true;
    }
    
    private void dequeue()
    {
        this.readIndex++;
        
        if (this.readIndex == (short)this.charQueue.length) {
            this.readIndex = 0;
        }
        
        // The buffer reads as empty once the read position catches up with the write position.
        this.ready = this.readIndex != this.writeIndex;
    }
    
    static {
        textEntryMode = false;
        shortLimit = false;
        longLimit = false;
    }

    /**
     * Entering text entry mode starts with an empty buffer. Both length caps are cleared on every
     * call, so a cap has to be set after this call.
     */
    public final void setTextEntryMode(boolean flag)
    {
        textEntryMode = flag;
        if (textEntryMode) {
            this.text = new StringBuffer();
        }
        shortLimit = longLimit = false;
    }
}
