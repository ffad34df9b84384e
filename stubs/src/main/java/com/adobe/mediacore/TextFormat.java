// Stand-in for Adobe TVSDK's TextFormat: a closed-caption style, as built by TextFormatBuilder.
package com.adobe.mediacore;

public class TextFormat {
    public enum Font {
        DEFAULT, MONOSPACED_WITH_SERIFS, PROPORTIONAL_WITH_SERIFS, MONOSPACED_WITHOUT_SERIFS,
        PROPORTIONAL_WITHOUT_SERIFS, CASUAL, CURSIVE, SMALL_CAPITALS
    }

    public enum Size { DEFAULT, SMALL, MEDIUM, LARGE }

    public enum FontEdge { DEFAULT, DEPRESSED, RAISED, UNIFORM, DROP_SHADOW_RIGHT }

    public enum Color { DEFAULT, BRIGHT_WHITE, BLACK, RED, GREEN, BLUE, YELLOW, MAGENTA, BRIGHT_CYAN }

    private final String style;

    TextFormat(String style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return style;
    }
}
