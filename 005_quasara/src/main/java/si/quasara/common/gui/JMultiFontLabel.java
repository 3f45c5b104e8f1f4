/*
 * Draws a label as a vertical stack of text entries, each with its own font style and either an
 * absolute point size or a factor of the label's font size. Entries are kept in painting order in
 * a list. paintText measures an entry, and draws it only when it is given graphics.
 * getPreferredSize adds up the measured heights and takes the widest entry, while paintComponent
 * draws each entry and then moves the graphics down by that entry's height. Newlines split an
 * entry into lines, and wrapping entries also break lines at the available width.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JLabel;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Mulitfont label widget.
 */
@SuppressWarnings("unused")
public class JMultiFontLabel extends JLabel {

   /**
    * Anti-aliased render context with integer metrics and no transform, shared by measuring and
    * wrapping so both see the same glyph metrics.
    */
   private final FontRenderContext frc = new FontRenderContext(null, true, false);

   /**
    * Top-to-bottom order; the indexes used by setText and removeTextsFrom refer to positions in
    * this list.
    */
   private List<Entry> entries = new ArrayList<>();

   public void clear() {
      entries.clear();
   }

   /**
    * Adds a non-wrapping entry, because the Entry constructor used here leaves lineWrap false.
    */
   public void addText(String text, int fontStyle, int fontSize) {
      entries.add(new Entry(text, fontStyle, fontSize));
   }

   /**
    * Adds a wrapping entry sized relative to the label font; for example, a factor of 1.5 on a 12
    * pt font gives 18 pt.
    */
   public void addText(String text, int fontStyle, float fontSizeFactor) {
      addText(text, true, fontStyle, fontSizeFactor);
   }

   public void addText(String text, boolean lineWrap, int fontStyle, float fontSizeFactor) {
      entries.add(new Entry(text, lineWrap, fontStyle, fontSizeFactor));
   }

   /**
    * Keeps only the first row entries; a row at or past the size removes nothing, while a negative
    * row makes entries.remove throw.
    */
   public void removeTextsFrom(int row) {
      while (entries.size() > row)
         entries.remove(row);
   }

   public void setText(int index, String text, boolean lineWrap, int fontStyle, int fontSize) {
      setText(index, text, lineWrap, fontStyle, fontSize, 0);
   }

   public void setText(int index, String text, boolean lineWrap, int fontStyle, float fontSizeFactor) {
      setText(index, text, lineWrap, fontStyle, 0, fontSizeFactor);
   }

   /**
    * Updates the entry at index in place, or appends one entry when index is at or past the end. A
    * fontSize of 0 makes paintText use the factor; any nonzero fontSize takes precedence over it.
    */
   private void setText(int index, String text, boolean lineWrap, int fontStyle, int fontSize, float fontSizeFactor) {
      if (index < entries.size()) {
         Entry entry = entries.get(index);
         entry.text = text;
         entry.lineWrap = lineWrap;
         entry.fontStyle = fontStyle;
         entry.fontSizeFactor = fontSizeFactor;
         entry.fontSize = fontSize;
      }
      else {
         addText(text, lineWrap, fontStyle, fontSizeFactor);
         entries.get(entries.size() - 1).fontSize = fontSize;
      }
   }

   @Override
   public Dimension getPreferredSize() {
      Dimension prefSize = new Dimension(0, 0);
      for (Entry entry : entries) {
         // A null graphics means measure only, and wrapping then breaks at 2000 pixels instead of
         // the current width.
         Dimension size = paintText(null, entry);
         prefSize.height += size.height;
         prefSize.width = Math.max(prefSize.width, size.width);
      }
      prefSize.width += getInsets().left + getInsets().right;
      prefSize.height += getInsets().top + getInsets().bottom;
      return prefSize;
   }

   @Override
   protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Color prevColor = g.getColor();
      g.setColor(getForeground());
      int y = getInsets().top;
      // Each entry is drawn with its top at local y 0, so translating by the running height stacks
      // the entries, and y keeps the total so it can be undone.
      g.translate(0, getInsets().top);
      for (Entry entry : entries) {
         int height = paintText(g, entry).height;
         g.translate(0, height);
         y += height;
      }
      // Undoes the top inset plus every entry height, which leaves the graphics where it was
      // received.
      g.translate(0, -y);
      g.setColor(prevColor);
   }

   private Dimension paintText(Graphics g, Entry entry) {
      Graphics2D g2 = (Graphics2D) g;
      // Example: with a base font of 12 pt, fontSize 0 and a factor of 0.75, the derived font is 9
      // pt.
      Font font = entry.fontSize == 0 ? getFont().deriveFont(entry.fontStyle, getFont().getSize2D() * entry.fontSizeFactor) : getFont().deriveFont(entry.fontStyle, entry.fontSize);
      String text = entry.text;
      // Null or empty text takes up no space.
      if (text == null || text.length() <= 0)
         return new Dimension(0, 0);

      float maxWidth = 0;
      float y = 0;
      // StringTokenizer merges consecutive newlines and drops leading and trailing ones, so blank
      // lines add no height.
      StringTokenizer tokenizer = new StringTokenizer(text, "\n");
      while (tokenizer.hasMoreTokens()) {
         String textLine = tokenizer.nextToken();
         if (entry.lineWrap) {
            AttributedString as = new AttributedString(textLine);
            as.addAttribute(TextAttribute.FONT, font);
            AttributedCharacterIterator aci = as.getIterator();
            LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);
            while (lbm.getPosition() < aci.getEndIndex()) {
               TextLayout textLayout = lbm.nextLayout(g2 == null ? 2000 : getWidth());
               if (g2 != null)
                  textLayout.draw(g2, getX(textLayout.getVisibleAdvance()), y + textLayout.getAscent());
               // Line height is ascent plus descent plus leading, which puts the next baseline
               // below this line.
               y += textLayout.getDescent() + textLayout.getLeading() + textLayout.getAscent();
               maxWidth = Math.max(maxWidth, textLayout.getVisibleAdvance());
            }
         }
         else {
            LineMetrics lineMetrics = font.getLineMetrics(textLine, frc);
            Rectangle2D stringBounds = font.getStringBounds(textLine, frc);
            float stringWidth = (float) stringBounds.getWidth();
            if (g2 != null) {
               g2.setFont(font);
               g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
               g2.drawString(textLine, getX(stringWidth), y + lineMetrics.getAscent());
            }
            maxWidth = Math.max(maxWidth, stringWidth);
            y += lineMetrics.getDescent() + lineMetrics.getLeading() + lineMetrics.getAscent();
         }
      }
      // Rounds up so the fractional height of the last line is never clipped.
      return new Dimension((int) Math.ceil(maxWidth), (int) Math.ceil(y));
   }


   /**
    * Left alignment skips the left inset and any icon, center ignores the insets and centers on
    * the full width, and right ends the text at the right inset; any other alignment throws.
    */
   private float getX(float textWidth) {
      int actualAlignment = MgWidgetUtils.normalizeHorizontalAlignment(getComponentOrientation(), getHorizontalAlignment());
      switch (actualAlignment) {
         case LEFT    : return getInsets().left + getLeftOffset();
         case CENTER  : return (getWidth() / 2) - (textWidth / 2f);
         case RIGHT   : return getWidth() - getInsets().right - textWidth;
         default: throw new UnsupportedOperationException("Not implemented!");
      }
   }

   private int getLeftOffset() {
      if (getIcon() == null)
         return 0;
      else
         return getIcon().getIconWidth() + getIconTextGap();
   }

   /**
    * Mutable settings of one entry; setText changes them in place.
    */
   private static class Entry {
      private String text;
      private boolean lineWrap;
      private int fontStyle;
      private int fontSize;
      private float fontSizeFactor;

      public Entry(String text, int fontStyle, int fontSize) {
         this.text = text;
         this.fontStyle = fontStyle;
         this.fontSize = fontSize;
      }

      public Entry(String text, boolean lineWrap, int fontStyle, float fontSizeFactor) {
         this.text = text;
         this.lineWrap = lineWrap;
         this.fontStyle = fontStyle;
         this.fontSizeFactor = fontSizeFactor;
      }
   }
}
