/*
 * Header strip that labels the time columns of the reservations view. In daily mode, or when a
 * single user is selected, it marks the whole hours between the view's start and stop hours. In
 * monthly or weekly mode it labels each day of the interval and, from a set zoom factor on, also
 * marks the hours within each day. Mode, zoom factor, date interval and the single-user flag are
 * set from outside and are read when painting. The child label only provides the font for the
 * texts.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import si.quasara.common.data.DateTimeInterval;

public class ReservationsColumnHeader extends JComponent {

  /**
   * Fixed header height in pixels; setPreferredWidth changes only the width.
   */
  public static final int SIZE = 50;
  /** For monthly or weekly view, below this zoom factor show day of week and date; from it on show full date and hours. */
  public static final int MIN_MONTHLY_ZOOM_FACTOR_TO_SHOW_HOURS = 8;
  protected int cols;
  protected DateTimeInterval dateInterval;
  protected int firstLineOffSet;
  protected int lastLineOffSet;
  protected int zoomFactor;
  private ReservationsHeaderPanel.Mode mode;
  private boolean isSingleUserSelected;
  private JLabel fontLabel;
  /**
   * One format gives the short weekday for low zoom, the other the full weekday with day and month
   * for high zoom. Both use the default locale.
   */
  private SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEE");
  private SimpleDateFormat FULL_DAY_FORMAT = new SimpleDateFormat("EEEE, dd.MM.");

  private ReservationsView view;

  public ReservationsColumnHeader(ReservationsView view) {
    fontLabel = new JLabel();
    add(fontLabel);
    this.view = view;
  }
  public DateTimeInterval getDateInterval() {
    return dateInterval;
  }

  public void setDateInterval(DateTimeInterval dateInterval) {
    this.dateInterval = dateInterval;
  }

  public ReservationsHeaderPanel.Mode getMode() {
    return mode;
  }

  public void setMode(ReservationsHeaderPanel.Mode mode) {
    this.mode = mode;
  }

  public boolean isSingleUserSelected() {
    return isSingleUserSelected;
  }

  public void setSingleUserSelected(boolean singleUserSelected) {
    isSingleUserSelected = singleUserSelected;
  }

  public int getZoomFactor() {
    return zoomFactor;
  }

  public void setZoomFactor(int zoomFactor) {
    this.zoomFactor = zoomFactor;
  }

  public void setPreferredWidth(int preferredWidth) {
    setPreferredSize(new Dimension(preferredWidth, SIZE));
    revalidate();
    repaint();
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Color prevColor = g.getColor();
    g.setColor(Color.BLACK);
    if (mode == ReservationsHeaderPanel.Mode.DAILY || isSingleUserSelected) {
      for (int i = view.getStartHour() + 1; i < view.getStopHour(); i++) {
        // Each hour sits at its share of the width. With hours 8 to 16 and a width of 800, hour 9
        // lands at 1*800/8-1 = 99. The start and stop hours themselves get no label.
        int x = (i - view.getStartHour()) * getWidth() / (view.getStopHour() - view.getStartHour()) - 1;
        drawText(g, i + "h", x, getHeight() - 10, true, SwingConstants.CENTER);
        g.drawLine(x, getHeight() - 5, x, getHeight());
      }
    } else if (mode == ReservationsHeaderPanel.Mode.MONTHLY || mode == ReservationsHeaderPanel.Mode.WEEKLY) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(dateInterval.getFromDate());
      // Monthly mode uses the length of the month that holds fromDate, 28 to 31 days. Weekly mode
      // uses the largest day-of-week value, which is 7 in the Gregorian calendar.
      int days = mode == ReservationsHeaderPanel.Mode.MONTHLY ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) :
          cal.getActualMaximum(Calendar.DAY_OF_WEEK);
      for (int i = 0; i < days; i++) {
        int x1 = i * getWidth() / days - 1;
        // Centres the label in its day column. With a width of 700 and 7 days, day 0 gives x1 = -1
        // and x = -1 + 50 - 1 = 48.
        int x = x1 + getWidth() / days / 2 - 1;
        if (zoomFactor < MIN_MONTHLY_ZOOM_FACTOR_TO_SHOW_HOURS) {
          String dayName = DAY_FORMAT.format(cal.getTime());
          drawText(g, dayName, x, getHeight() - 30, false, SwingConstants.CENTER);
          drawText(g, " "+cal.get(Calendar.DAY_OF_MONTH) + ".", x, getHeight() - 10,
              true, SwingConstants.CENTER);
        } else {
          String dayName = FULL_DAY_FORMAT.format(cal.getTime());
          drawText(g, dayName, x, getHeight() - 30, true, SwingConstants.CENTER);
        }
        // Moves the calendar forward so the next column shows the next date.
        cal.add(Calendar.DAY_OF_MONTH, 1);
      }
      if (zoomFactor >= MIN_MONTHLY_ZOOM_FACTOR_TO_SHOW_HOURS) {
        int hoursPerDay = view.getStopHour() - view.getStartHour();
        // Draws one tick per hour slot across all days, skipping the left edge, and the hour
        // restarts each day. With hours 8 to 18, which is 10 per day, slot 13 is labelled 8 + 13 %
        // 10 = 11h.
        for (int i = 1; i < days*hoursPerDay; i++) {
          int x = (i) * getWidth() / (days * hoursPerDay);
          int hour = view.getStartHour() + (i) % (hoursPerDay);
          drawText(g, hour + "h", x, getHeight() - 10, false, SwingConstants.CENTER);
          g.drawLine(x, getHeight() - 5, x, getHeight());
        }
      }
    }
    g.setColor(prevColor);
  }

  private void drawText(Graphics g, String text, int x, int y, boolean large, int alignment) {
    // large: label font, otherwise a smaller font. CENTER centers the text on x, RIGHT ends it at x.
    g.setFont(large ? fontLabel.getFont() : fontLabel.getFont().deriveFont(fontLabel.getFont().getSize2D() * 0.7f));
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    // Width is measured in the font just chosen, so the shift matches the drawn text. Any other
    // alignment leaves x as the start of the text.
    int width = g.getFontMetrics().stringWidth(text);
    if (alignment == SwingConstants.CENTER) x -= width / 2;
    else if (alignment == SwingConstants.RIGHT) x -= width;
    g.drawString(text, x, y);
  }

}
