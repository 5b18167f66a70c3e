/*
 * Opens the filled report in JasperViewer, opens the layout in JasperDesignViewer and prints to
 * the default printer. The test finds each opened window by scanning Frame.getFrames and checks
 * the page labels it shows. Printing is checked by waiting for a new PDF to appear in the user's
 * home folder.
 */
package com.obviro.reports.render.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obviro.reports.api.exceptions.ReportException;
import com.obviro.reports.render.ReportTestSupport;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.transport.beans.BeanEntity;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.view.JasperDesignViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.Test;

/**
 * The jobs that reach a screen and a printer: they need a display and a default printer.
 */
public class ViewerAndPrinterTest extends ReportTestSupport {

	private static DesignImpl design() {
		// Uses the serverProvider rows with four columns, one of them a date.
		DesignImpl _design = new DesignImpl("Servers", "Server Load", serverProvider(), "Six servers");
		_design.addColumn("Server", "Server", String.class);
		_design.addColumn("Requests", "Requests", Integer.class);
		_design.addColumn("Load", "Load", Double.class);
		_design.addColumn("Checked", "Checked", Date.class);
		return _design;
	}

	/**
	 * Returns the first visible frame of the class, or null if there is none.
	 */
	private static <T extends Frame> T openFrame(Class<T> pClass) {
		for (Frame _frame : Frame.getFrames()) {
			if (pClass.isInstance(_frame) && _frame.isVisible()) {
				return pClass.cast(_frame);
			}
		}
		return null;
	}

	/**
	 * Collects JLabel texts depth first through all nested containers.
	 */
	private static List<String> labels(Component pComponent) {
		List<String> _labels = new ArrayList<String>();
		if (pComponent instanceof JLabel) {
			_labels.add(((JLabel) pComponent).getText());
		}
		if (pComponent instanceof Container) {
			for (Component _child : ((Container) pComponent).getComponents()) {
				_labels.addAll(labels(_child));
			}
		}
		return _labels;
	}

	@Test
	public void showsTheFilledReportWithItsPageNumbers() throws Exception {
		List<BeanEntity> _rows = new ArrayList<BeanEntity>();
		// 17 copies of the server rows make the report run over more than one page.
		for (int i = 0; i < 17; i++) {
			_rows.addAll(servers());
		}
		DesignImpl _design = design();
		_design.setDataSource(new BeanEntityReportDataProvider(_rows, serverColumns()));
		_design.setPageHeaderPosition(1);

		_design.showViewer(0);

		JasperViewer _viewer = openFrame(JasperViewer.class);
		try {
			List<String> _numbers = new ArrayList<String>();
			List<String> _expected = new ArrayList<String>();
			List<JRPrintPage> _pages = _design.getJasperPrint().getPages();
			for (JRPrintPage _page : _pages) {
				for (JRPrintElement _element : _page.getElements()) {
					if (_element.getKey() != null && _element.getKey().endsWith("PAGE_NUMBER")) {
						_numbers.add(((JRPrintText) _element).getText());
					}
				}
				// Each page should show its number and then the total; before page 1 the list is
				// empty, so the number is 0/2+1 = 1, and after page 1 it is 2/2+1 = 2.
				_expected.addAll(Arrays.asList(String.valueOf(_expected.size() / 2 + 1), String.valueOf(_pages.size())));
			}
			assertTrue(_pages.size() > 1);
			assertEquals(_expected, _numbers);
			assertTrue(labels(_viewer).toString(), labels(_viewer).contains("Page 1 of " + _pages.size()));
		} finally {
			// Disposes of the viewer even when a check fails, so no window stays open.
			_viewer.dispose();
		}
	}

	@Test
	public void showsTheLaidOutDesign() throws Exception {
		DesignImpl _design = design();

		_design.showDesign(0);

		JasperDesignViewer _viewer = openFrame(JasperDesignViewer.class);
		try {
			assertTrue(labels(_viewer).toString(), labels(_viewer).contains("Page 1 of 1"));
		} finally {
			_viewer.dispose();
		}
	}

	@Test
	public void printsToTheDefaultPrinter() throws Exception {
		// The default printer is expected to write its output as a PDF into the PDF folder under
		// the user's home.
		File _printed = new File(System.getProperty("user.home"), "PDF");
		// Going one second back lets a file still count if its timestamp is rounded.
		long _start = System.currentTimeMillis() - 1000;

		design().printReport();

		File _pdf = null;
		// Polls up to 120 times at 500 ms, about a minute, until a new PDF shows up.
		for (int i = 0; i < 120 && _pdf == null; i++) {
			File[] _files = _printed.listFiles();
			for (File _file : _files == null ? new File[0] : _files) {
				if (_file.getName().endsWith(".pdf") && _file.lastModified() >= _start) {
					_pdf = _file;
				}
			}
			Thread.sleep(500);
		}
		assertTrue(_pdf != null);
		assertTrue(pdfText(_pdf), pdfText(_pdf).contains("Server Load"));
		try {
			// The two-argument constructor leaves no data source, so printing fails.
			new DesignImpl("Servers", "No data").printReport();
			fail();
		} catch (ReportException _e) {
			assertTrue(_e.getMessage().startsWith("No Data Source Specified"));
		}
	}
}
