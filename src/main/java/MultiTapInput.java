/**
 * Multi-tap text entry: repeated presses of a digit key cycle through the
 * characters assigned to it, and a short pause commits the pending character.
 */
public final class MultiTapInput {

    public MultiTapInput() {
        // Seven bytes, while length is capped at 5, so committed characters only go to indices 0
        // to 4.
        buffer = new byte[7];
    }

    /**
     * More than 1000 ms with no key commits the pending character if one exists and fewer than 5
     * are stored; a pending 0 at an empty buffer is dropped instead. Past 1200 ms elapsed restarts
     * at 0, which also drives the blink in render.
     */
    public final void tick(int delta) {
        elapsed += delta;
        if (elapsed > 1000 && pendingKey != 62 && length < 5) {
            if (length < 1 && pendingKey == 0) {
                cycleIndex = 0;
                pendingKey = 62;
                return;
            }
            if (length <= 5) {
                buffer[length] = pendingKey;
                length++;
            }
            cycleIndex = 0;
            pendingKey = 62;
        }
        if (elapsed > 1200) {
            elapsed = 0;
        }
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * -5 with text trims buffer to exactly length bytes and returns true, so getBuffer then yields
     * only the entered characters; -7 or -22 drops the last character and the pending one, and -6
     * or -21 resets the race phase before the key is still processed.
     */
    public final boolean onKey(int keyCode) {
        if (keyCode == -6 || keyCode == -21) {
            RaceScreen3.phase = 0;
        }
        if (keyCode == -5 && length > 0) {
            byte[] bs = new byte[length];
            System.arraycopy(buffer, 0, bs, 0, length);
            buffer = bs;
            length = 0;
            cycleIndex = 0;
            pendingKey = 62;
            return true;
        }
        if ((keyCode == -7 || keyCode == -22) && length > 0) {
            cycleIndex = 0;
            pendingKey = 62;
            length--;
        }
        elapsed = 0;
        if (length <= 5) {
            switch (keyCode) {
                case 48: currentKey = 11; break;
                case 49: currentKey = 1; break;
                case 50: currentKey = 2; break;
                case 51: currentKey = 3; break;
                case 52: currentKey = 4; break;
                case 53: currentKey = 5; break;
                case 54: currentKey = 6; break;
                case 55: currentKey = 7; break;
                case 56: currentKey = 8; break;
                case 57: currentKey = 9; break;
                case 42: currentKey = 10; break;
                default: currentKey = 0; break;
            }
            // A different key commits the character pending from the previous one
            if (lastKey != currentKey && pendingKey != 62 && length < 5) {
                if (length < 1 && pendingKey == 0) {
                    pendingKey = 62;
                    cycleIndex = 0;
                    return false;
                }
                if (length <= 5) {
                    buffer[length] = pendingKey;
                    length++;
                }
                cycleIndex = 0;
                pendingKey = 62;
            }
            // From a fresh state, pressing '2' yields 33, then 34 and 35, and a fourth press
            // passes the row end and wraps to 18; a code with no row maps to row 0, leaving
            // nothing pending.
            cycleIndex++;
            if (cycleIndex > keyTable[currentKey].length - 1) {
                cycleIndex = 0;
            }
            pendingKey = keyTable[currentKey][cycleIndex];
            lastKey = currentKey;
        }
        return false;
    }

    public final void render(int x, int y) {
        GameCanvas2.TextRenderer.drawText(buffer, x, y, length);
        // The pending glyph blinks, hidden while elapsed is between 400 and 700 ms, and sits right
        // after the committed text.
        if (elapsed < 400 || elapsed > 700) {
            GameCanvas2.TextRenderer.drawGlyph(pendingKey, x + GameCanvas2.TextRenderer.textWidth(buffer, length), y);
        }
    }

    /**
     * Rows are indexed by currentKey: 1 to 9 for the digit keys, 10 for '*', 11 for '0' and 0 for
     * any other code.
     */
    private final byte[][] keyTable = {
        {62},
        {17},
        {18, 33, 34, 35},
        {19, 36, 37, 38},
        {20, 39, 40, 41},
        {21, 42, 43, 44},
        {22, 45, 46, 47},
        {23, 48, 49, 50, 51},
        {24, 52, 53, 54},
        {25, 55, 56, 57, 58},
        {10, 14},
        {16, 0}
    };

    private byte[] buffer = null;
    private int elapsed = 0;
    private byte currentKey = 0;
    private byte lastKey = 0;
    private byte cycleIndex = 0;
    private byte length = 0;
    /**
     * 62 marks that no character is pending.
     */
    private byte pendingKey = 62;
}
