/*
 * Shows a pageable book as a two-page spread, with one PrintPreviewComponent per half and a
 * toolbar for the page number, the page range and collapsed margins. For a file, the BookFactory
 * plays the file back as a FilePlaybackPageable, outlines its link areas in red, and wraps it in a
 * RangePageable when a range is set. Every rebuild goes through updateBook, which hands the new
 * book to both halves and then rebuilds the page list. Reactivating the window triggers a rebuild
 * when the file is newer than the stored time stamp.
 */
package org.jallerex.utils.printing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.TitleProvider;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;

/**
 * @tip provides a print preview utility
 */
public class PrintPreviewFrame extends MyFrame {

	public static final String PRINT_EXT = "kprn.zip";

	// m Construction
	
	public PrintPreviewFrame() {
		this(null);
	}
	
	/**
	 * Both components must exist before createToolbar, because building the page list reads
	 * comp1's page count; setFile runs last and loads the first book.
	 */
	public PrintPreviewFrame(final File file) {
		factory = createFactory(file);
		JPanel panel = new JPanel(new GridLayout(1, 2, 2, 2));
		panel.add(comp1 = new PrintPreviewComponent(0));
		panel.add(comp2 = new PrintPreviewComponent(1));
		PrintPreviewListener listener = new PrintPreviewListener(){
			public void pageChanged(int pageIndex) {
				// Turns the zero-based index into a page number clamped to 1..getPageCount(); the
				// combo model then snaps that number to the spread that holds it.
				pageNo.setSelectedItem(MathUtils.fix(pageIndex + 1, 1, getPageCount()));
			}
		};
		comp1.addPrintPreviewListener(listener);
		comp2.addPrintPreviewListener(listener);
		jobTitle = null;
		updateTitle();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(createToolbar(), BorderLayout.PAGE_START);
		if (!OptionsCache.restoreFrameState(this)) {
			pack();
		}
		setVisible(true);
		addWindowListener(new WindowAdapter(){
			public void windowActivated(WindowEvent e) {
				// Checks the file passed to this constructor, not one passed later to setFile.
				if (file != null) {
					long thisTimeStamp = file.lastModified();
					if (thisTimeStamp > timeStamp) {
						timeStamp = thisTimeStamp;
						updateBook();
					}
				}
			}
		});
		comp1.requestFocusInWindow();
		setFile(file);
	}
	
	/**
	 * Needs a loaded book; pageable holds whatever updateBook last built, which may be the range
	 * wrapper.
	 */
	protected int getPageCount() {
		return pageable.getNumberOfPages();
	}
	
	// m Ivars
	
	private long timeStamp;
	protected Pageable pageable;

	protected String jobTitle; 
	private BookFactory factory;
	private PrintPreviewComponent comp1, comp2;
	
	/**
	 * The factory's getPageable reuses the pageable field, so it creates a new
	 * FilePlaybackPageable only after updateBook has cleared that field.
	 */
	private BookFactory createFactory(final File file) {
		return new BookFactory() {
			public Pageable createPageable() {
				Pageable pageable = getPageable();
				return pageable != null ? transformPageable(pageable) : null;
			}
			public String getTitle() {
				// Falls back to toString when the book gives no localized title, and refreshes the
				// frame title as a side effect.
				jobTitle = getPageable() instanceof TitleProvider ? 
						((TitleProvider)getPageable()).getTitle(getLocale()) : getPageable().toString();
				updateTitle();
				return jobTitle;
			}
			private Pageable getPageable() {
				if (pageable == null && file != null) {
					pageable = new FilePlaybackPageable(file){
						public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
							Printable printable = super.getPrintable(pageIndex);
							// Wraps each page so that link outlines are painted only after the
							// page itself printed; a missing printable reports NO_SUCH_PAGE.
							return new Printable(){
								public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) 
									throws PrinterException {
										if (printable != null) {
											int print = printable.print(graphics, pageFormat, pageIndex);
											if (print == Printable.PAGE_EXISTS)
												showHyperlinks(graphics, pageFormat, pageIndex);
											return print;
										}
										else 
											return Printable.NO_SUCH_PAGE;
								}
							};
						}
					};
				}
				return pageable;		
			}
		};
	}

	private void showHyperlinks(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Once a range is set, the field holds a RangePageable, so this test fails and no links
		// are drawn.
		if (pageable instanceof FilePlaybackPageable) {
			FilePlaybackPageable fpPageable = (FilePlaybackPageable)pageable;
			ElementPageMap pageMap = fpPageable.getPageMap();
			Graphics2D g2 = (Graphics2D)graphics; 
			g2.setStroke(new BasicStroke(0.25f));
			if (pageMap != null) {
				for (ElementPageMap.LinkSource s : pageMap.getLinkSources(pageIndex)) {
					// Each link rectangle gets a faint red fill (alpha 16 of 255) under an opaque
					// red outline 0.25 units wide.
					g2.setColor(new Color(255, 0, 0, 16));
					g2.fill(s.getRect().toAwt());
					g2.setColor(new Color(255, 0, 0));
					g2.draw(s.getRect().toAwt());
				}
			}
		}
	}

	public void setFile(File file) {
		factory = createFactory(file);
		if (file != null)
			timeStamp = file.lastModified();
		else 
			timeStamp = -1;
		updateBook();
	}
	
	private IntRange pageRange = IntRange.FULL;
	private String subTitle;
	private JComboBox pageNo;
	
	private Component createToolbar() {
		LeftPanel bar = new LeftPanel();
		// page no
		bar.add(pageNo = new JComboBox());
		pageNo.setMaximumRowCount(30);
		pageNo.setEditable(true);
		Dimension size = new JTextField("99999").getPreferredSize();
		pageNo.setPreferredSize(size);
		pageNo.setMaximumSize(size);
		updateComboModel();
		pageNo.setSelectedItem(1);
		bar.add(new LowButton(new AbstractAction("Range"){
			public void actionPerformed(ActionEvent e) {
				Object newRange = JOptionPane.showInputDialog(PrintPreviewFrame.this,
						"Enter Page Range", pageRange.offset(1).toStringClosed());
				// Cancel returns null, so only an entered string replaces the range, which is
				// shown and parsed as a one-based closed range.
				if (newRange instanceof String) {
					pageRange = IntRange.parseRangeClosedOffset((String)newRange);
					updateBook();
				}
			}
		}));
		bar.add(new LowButton(new AbstractAction("Collapse Margins") {
			public void actionPerformed(ActionEvent e) {
				CollapseMarginsPanel panel =
					new CollapseMarginsPanel(pageable != null ? pageable.getPageFormat(0) : null); 
				if (MyDialog.launchOkCancelDialog(PrintPreviewFrame.this,
						"Collapse margins", panel)) {
						Insets collapseBorders = panel.getMarginInsets();
						comp1.setCollapseBorders(collapseBorders);
						comp2.setCollapseBorders(collapseBorders);
				}
			}
		}));
		return bar;
	}

	private void updateComboModel() {
		pageNo.setModel(new ListListModel<Integer>(ArrayUtils.asList(ArrayUtils.createIntegerSeries(1, 1, comp1.getNumberOfPages()))) {
			public Integer getSelectedItem() {
				return comp1.getPageIndex() + 1;
			}
			public void setSelectedItem(Object anItem) {
				int index = ((Integer)anItem).intValue() - 1;
				// Rounds down to an even index so the left half always starts a spread: choosing 4
				// gives index 3, then 2, so the halves show pages 3 and 4.
				index = index / 2 * 2;
				comp1.setPageIndex(index);
				comp2.setPageIndex(index + 1);
				fireItemsChanged(-1, -1);
				comp1.requestFocusInWindow();
			}
		});
	}

	private void updateTitle() {
		// Only the subtitle part is trimmed; with jobTitle "Report" and subtitle "draft" the text
		// becomes "Report [draft] - " before " Print Preview", and with neither set only " Print
		// Preview" remains.
		String title = (jobTitle != null ? jobTitle + " " : "") +
			(subTitle != null ? "[" + subTitle + "]" : "").trim(); 
		setTitle(StringUtils.consolidateWhitespaces(title.length() > 0 ? title + " - " : "") + 
				" Print Preview");
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		updateTitle();
	}
	
	private Pageable transformPageable(Pageable pageable) {
		// Compared by identity, so any range the user enters wraps the book, even one that covers
		// every page.
		if (pageRange != IntRange.FULL)
			return new RangePageable(pageRange, pageable);
		else 
			return pageable;
	}

	private void updateBook() {
		// Clearing the field first makes the factory play the file back again instead of reusing
		// the old book.
		pageable = null;
		pageable = factory.createPageable();
		updateTitle();
		ElementPageMap pageMap = null; 
		if (pageable instanceof FilePlaybackPageable) {
			FilePlaybackPageable fpPageable = (FilePlaybackPageable)pageable;
			pageMap = fpPageable.getPageMap();
		}
		comp1.setPageable(pageable, pageMap);
		comp2.setPageable(pageable, pageMap);
		// The page list is built from comp1's page count, so only once it holds the new pageable.
		updateComboModel();
	}

}
