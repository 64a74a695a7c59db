/*
 * Draws one month as a focusable grid: a header row of one-letter weekday names, then one row per
 * week, with the day of the held date highlighted. The date field is the only selection state;
 * clicks, arrow and page keys and the setters replace it and repaint, and paint rebuilds the whole
 * grid from it through a fresh locale Calendar each time. Cell size is measured once from the font
 * in addNotify, so painting, clicks and the preferred size depend on the component having been
 * made displayable first. Key moves that cross into another month fire a "month" property change.
 */
package org.jallerex.utils.swing.date;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.MySwingUtils;

public class DaysFrame extends JComponent {
	private static final int YPAD = 2;
	private static final int XPAD = 7;
	/**
	 * Padding between a cell's edges and its number; it feeds the cell size computed in configure.
	 */
	private Insets cellInsets = new Insets(YPAD, XPAD, YPAD, XPAD);
	/**
	 * Minus one means unset: configure then uses one cell height, unless setHeaderHeight gave a
	 * value first.
	 */
	private int headerHeight = -1;
	private Dimension cellSize;

	public DaysFrame() {
		setOpaque(true);
		setFocusable(true);
		setBackground(UIManager.getColor("List.background"));
		setForeground(UIManager.getColor("List.foreground"));
		// Focus is requested on click so arrow keys work afterwards and the focus border is drawn
		// on the selected cell.
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				requestFocusInWindow();
				processClick(e.getPoint());
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_PAGE_UP:
					// Calendar.add clamps the day, so Page Up from March 31 lands on the last day
					// of February.
					dayDelta(-1, Calendar.MONTH);
					break;
				case KeyEvent.VK_PAGE_DOWN:
					dayDelta(1, Calendar.MONTH);
					break;
				case KeyEvent.VK_LEFT:
					dayDelta(-1, Calendar.DATE);
					break;
				case KeyEvent.VK_UP:
					// Up and down move seven days, which is one row of the grid.
					dayDelta(-7, Calendar.DATE);
					break;
				case KeyEvent.VK_RIGHT:
					dayDelta(1, Calendar.DATE);
					break;
				case KeyEvent.VK_DOWN:
					dayDelta(7, Calendar.DATE);
					break;
				}
			}

			// The month is read before the add so a crossing can be reported; for example January
			// 31 plus one day gives February 1 and fires "month" with 0 then 1, as Calendar months
			// start at zero.
			private void dayDelta(int amount, int field) {
				Calendar cal = getCalendar();
				cal.setTime(date);
				int m = cal.get(Calendar.MONTH);
				cal.add(field, amount);
				date = cal.getTime();
				if (cal.get(Calendar.MONTH) != m) {
					firePropertyChange("month", m, cal.get(Calendar.MONTH));
				}
				repaint();
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Repainting on focus loss removes the focus border, which paint draws only while
				// focused.
				repaint();
			}
		});
	}

	protected void processClick(Point point) {
		Calendar cal = getCurrentCalendar();
		// Maps the column back to a DAY_OF_WEEK value by adding the first day of the week. With
		// Monday first (2), column 0 gives 2 and column 6 wraps to Sunday (1).
		int x = (point.x / cellSize.width + cal.getFirstDayOfWeek() - 1) % 7 + 1;
		// Row 0 is the week of day 1, which is week 0 where the locale's first week needs more days.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int y = (point.y - headerHeight) / cellSize.height + cal.get(Calendar.WEEK_OF_MONTH);
		// Clicks on the header or right of the seven columns are ignored.
		if (point.y < headerHeight || point.x >= 7 * cellSize.width) {
			return;
		}
		// The calendar recomputes the date from these fields; a blank cell resolves into a
		// neighbouring month, whose week number differs from y, so the check below drops that
		// click.
		cal.set(Calendar.DAY_OF_WEEK, x);
		cal.set(Calendar.WEEK_OF_MONTH, y);
		if (cal.get(Calendar.DAY_OF_WEEK) == x && cal.get(Calendar.WEEK_OF_MONTH) == y) {
			date = cal.getTime();
			repaint();
		}
	}

	/**
	 * getGraphics returns null until the component is displayable, so configure must run after
	 * super.addNotify; the null check keeps the size from being measured twice.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (cellSize == null) {
			configure();
		}
	}

	/**
	 * Cells are sized to fit "99" plus the insets; a 14 by 16 pixel string with the default insets
	 * gives 28 by 20 pixel cells.
	 */
	private void configure() {
		Graphics g = getGraphics();
		FontMetrics fm = g.getFontMetrics(getFont());
		Rectangle2D b = fm.getStringBounds("99", g).getBounds2D();
		cellSize = new Dimension(MathUtils.ceil(b.getWidth() + cellInsets.left + cellInsets.right),
				MathUtils.ceil(b.getHeight() + cellInsets.top + cellInsets.bottom));
		g.dispose();
		if (headerHeight == -1) {
			headerHeight = cellSize.height;
		}
	}

	/**
	 * This does not repaint; the new height shows on the next paint.
	 */
	public void setHeaderHeight(int headerHeight) {
		this.headerHeight = headerHeight;
	}

	/**
	 * The selected date; everything painted, and the month shown, derive from it.
	 */
	Date date = new java.util.Date();
	/**
	 * Null means no grid lines are drawn.
	 */
	private Color frameColor;

	/**
	 * Overriding paint means the component fills its own background and draws everything itself.
	 */
	@Override
	public void paint(Graphics g) {
		Calendar cal = getCalendar();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		Graphics2D g2 = (Graphics2D) g;
		MySwingUtils.setTextAntialiasing(g, true);
		g.setColor(getBackground());
		g.setFont(getFont());
		g.fillRect(0, 0, getWidth(), getHeight());
		int month = cal.get(Calendar.MONTH);
		FontMetrics fm = getFontMetrics(getFont());
		int y, x;
		y = x = 0;
		g.setColor(UIManager.getColor("TableHeader.background"));
		g2.fillRect(0, 0, getWidth(), headerHeight);
		g.setColor(getForeground());

		cal.set(Calendar.DAY_OF_MONTH, 10);
		int first = cal.getFirstDayOfWeek();
		cal.setTimeInMillis(cal.getTimeInMillis());
		cal.clear(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < 7; i++) {
			// Values above 7 are accepted by the lenient calendar, so with Monday first (2) column
			// 6 asks for day 8, which resolves to a Sunday; only the weekday name is used.
			cal.set(Calendar.DAY_OF_WEEK, i + first);
			// Only the first letter of the locale's short weekday name is shown, centred in its
			// column.
			String text = new SimpleDateFormat("E", getLocale()).format(cal.getTime()).substring(0, 1);
			Rectangle2D b = fm.getStringBounds(text, g).getBounds2D();
			g2.drawString(text, (float) (x * cellSize.width + (cellSize.width - b.getWidth()) / 2d),
					y * cellSize.height + fm.getAscent());
			x++;
		}
		// Clearing the weekday and recomputing lets the next set of day 1 start from a settled
		// date.
		cal.clear(Calendar.DAY_OF_WEEK);
		cal.setTimeInMillis(cal.getTimeInMillis());

		y = 0;

		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Column of day 1 relative to the first weekday; a Wednesday (4) with Monday first (2)
		// gives (4 - 2 + 7) % 7 = 2, the third column.
		x = (cal.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;

		int week = cal.get(Calendar.WEEK_OF_MONTH);
		int dayOfMonth = 1;
		// Walks the month one day at a time; a new row starts whenever the week number changes,
		// and y ends as the last row index, which paintFrame uses.
		while (cal.get(Calendar.MONTH) == month) {
			if (cal.get(Calendar.WEEK_OF_MONTH) != week) {
				y++;
				x = 0;
				week++;
			}
			String text = String.valueOf(dayOfMonth);
			// Offset that centres a one-digit number inside the width reserved for "99".
			double off = (fm.getStringBounds("99", g).getWidth() - fm.getStringBounds(text, g).getWidth()) / 2d;
			Rectangle cellRect = new Rectangle(x * cellSize.width, y * cellSize.height + headerHeight, cellSize.width,
					cellSize.height); // cell bounds
			// The selected day gets the list selection colours, plus the table focus border while
			// this component has focus.
			if (dayOfMonth == day) {
				g.setColor(UIManager.getColor("List.selectionBackground"));
				g2.fill(cellRect);
				if (hasFocus()) {
					Border border = UIManager.getBorder("Table.focusCellHighlightBorder");
					border.paintBorder(this, g, cellRect.x, cellRect.y, cellRect.width, cellRect.height);
				}
				g.setColor(UIManager.getColor("List.selectionForeground"));
			} else {
				int dow = cal.get(Calendar.DAY_OF_WEEK);
				// Weekends are drawn in a mix of the foreground and background colours.
				if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
					g.setColor(ColorManager.mixColors(getForeground(), getBackground(), .3f));
				} else {
					g.setColor(getForeground());
				}
			}
			g2.drawString(text, (float) (cellRect.x + cellInsets.left + off),
					cellRect.y + cellInsets.top + fm.getAscent());
			dayOfMonth++;
			x++;
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (frameColor != null) {
			paintFrame(g2, y);
		}
	}

	/**
	 * height is the last row index; it draws a line under each of the height + 1 week rows and six
	 * column separators down through them.
	 */
	private void paintFrame(Graphics2D g, int height) {
		g.setColor(frameColor);
		for (int i = 1; i <= height + 1; i++) {
			g.drawLine(0, i * cellSize.height + headerHeight, getWidth(), i * cellSize.height + headerHeight);
		}
		for (int i = 1; i < 7; i++) {
			g.drawLine(i * cellSize.width, headerHeight, i * cellSize.width,
					cellSize.height * (height + 1) + headerHeight);
		}

	}

	/**
	 * Seven columns by seven cell heights, room for a one-cell header and six week rows.
	 */
	@Override
	public Dimension getPreferredSize() {
		return new Dimension(cellSize.width * 7, cellSize.height * 7);
	}

	public void setDate(Date date) {
		this.date = date;
		repaint();
	}

	public Date getDate() {
		return date;
	}

	/**
	 * A new Calendar on every call, so callers may change it freely; with a null date it keeps the
	 * current time.
	 */
	public Calendar getCurrentCalendar() {
		Calendar cal = getCalendar();
		if (date != null)
			cal.setTime(date);
		return cal;
	}

	/**
	 * The locale decides the first day of the week and how weeks of the month are counted.
	 */
	private Calendar getCalendar() {
		return Calendar.getInstance(getLocale());
	}

	/**
	 * Unlike keyboard moves, these setters fire no "month" property change.
	 */
	public void setMonth(int month) {
		Calendar cal = getCurrentCalendar();
		cal.set(Calendar.MONTH, month);
		setDate(cal.getTime());
	}

	public void setYear(int year) {
		Calendar cal = getCurrentCalendar();
		cal.set(Calendar.YEAR, year);
		setDate(cal.getTime());
	}

	/**
	 * Uses add, which clamps the day; January 31 moved by one gives the last day of February.
	 */
	public void moveMonth(int disp) {
		Calendar cal = getCurrentCalendar();
		cal.add(Calendar.MONTH, disp);
		setDate(cal.getTime());
	}

	/**
	 * The cell size is not recomputed here, so insets set after addNotify do not change the cell
	 * size.
	 */
	public void setCellInsets(int top, int left, int bottom, int right) {
		cellInsets = new Insets(top, left, bottom, right);
	}

	public void setFrameColor(Color color) {
		frameColor = color;
	}

}
