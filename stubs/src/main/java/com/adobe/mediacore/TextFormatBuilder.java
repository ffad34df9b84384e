// Stand-in for Adobe TVSDK's TextFormatBuilder: collects a closed-caption style.
package com.adobe.mediacore;

public class TextFormatBuilder {
    private TextFormat.Font font;
    private TextFormat.Size size;
    private TextFormat.FontEdge fontEdge;
    private TextFormat.Color fontColor;
    private TextFormat.Color backgroundColor;
    private TextFormat.Color fillColor;
    private TextFormat.Color edgeColor;
    private int fontOpacity;
    private int backgroundOpacity;
    private int fillOpacity;
    private final String bottomInset;

    public TextFormatBuilder(TextFormat.Font font, TextFormat.Size size, TextFormat.FontEdge fontEdge,
                             TextFormat.Color fontColor, TextFormat.Color backgroundColor, TextFormat.Color fillColor,
                             TextFormat.Color edgeColor, int fontOpacity, int backgroundOpacity, int fillOpacity,
                             String bottomInset) {
        this.font = font;
        this.size = size;
        this.fontEdge = fontEdge;
        this.fontColor = fontColor;
        this.backgroundColor = backgroundColor;
        this.fillColor = fillColor;
        this.edgeColor = edgeColor;
        this.fontOpacity = fontOpacity;
        this.backgroundOpacity = backgroundOpacity;
        this.fillOpacity = fillOpacity;
        this.bottomInset = bottomInset;
    }

    public void setFont(TextFormat.Font font) { this.font = font; }

    public void setSize(TextFormat.Size size) { this.size = size; }

    public void setFontEdge(TextFormat.FontEdge fontEdge) { this.fontEdge = fontEdge; }

    public void setFontColor(TextFormat.Color color) { this.fontColor = color; }

    public void setBackgroundColor(TextFormat.Color color) { this.backgroundColor = color; }

    public void setFillColor(TextFormat.Color color) { this.fillColor = color; }

    public void setEdgeColor(TextFormat.Color color) { this.edgeColor = color; }

    public void setFontOpacity(int opacity) { this.fontOpacity = opacity; }

    public void setBackgroundOpacity(int opacity) { this.backgroundOpacity = opacity; }

    public void setFillOpacity(int opacity) { this.fillOpacity = opacity; }

    public TextFormat toTextFormat() {
        return new TextFormat("font=" + font + " size=" + size + " edge=" + fontEdge + " fontColor=" + fontColor
                + " backgroundColor=" + backgroundColor + " fillColor=" + fillColor + " edgeColor=" + edgeColor
                + " fontOpacity=" + fontOpacity + " backgroundOpacity=" + backgroundOpacity
                + " fillOpacity=" + fillOpacity + " bottomInset=" + bottomInset);
    }
}
