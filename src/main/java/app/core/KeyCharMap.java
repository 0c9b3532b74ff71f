/*
 * Translates the negative key codes -1 to -8 into fixed control characters; keyToChar returns a
 * backspace character for any other code.
 */
package app.core;

public final class KeyCharMap extends CharMapBase {


    public final char keyToChar(int keyCode) {

        {
            switch (keyCode) {

                case -1:
                    return '\005';

                case -2:
                    return '\006';

                case -3:
                    return '\003';

                case -4:
                    return '\004';

                case -5:
                    return '\002';

                case -6:
                    return '\0';

                case -7:
                    return '\001';

                case -8:
                    return '\t';

            }
        }
    // Non-negative codes and codes below -8 all end here.
    return '\b';}
}
