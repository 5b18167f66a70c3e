package com.obviro.reports.render.chart;

import com.obviro.reports.api.chart.IRCBaseChart;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.AbstractDataset;

/**
 * Holds the shared chart state and the JPEG, PNG and PDF export paths; the export and image
 * methods assume chart was already built by a subclass's createChart.
 */
public abstract class BaseChart implements IRCBaseChart {
	private static Logger log4j = Logger.getLogger(BaseChart.class);

	/*
	 * Member Variables
	 */
	protected JFreeChart chart;

	protected AbstractDataset dataSet;

	protected String title;

	protected List<TextTitle> subTitles;

	protected String fileName;

	protected String pngName;

	protected String pdfName;

	protected boolean showLegend;

	protected boolean showTooltips;

	protected boolean showURLs;

	protected boolean show3D;

	protected Font legendItemFont = null;

	/**
	 * Used by the single-argument export overloads, so every default export is 500 by 300.
	 */
	protected int DEFAULT_WIDTH = 500;

	protected int DEFAULT_HEIGHT = 300;

	/**
	 * Printing is not implemented; only logs a warning.
	 */
	public void printGraph() {
		log4j.warn("RCBaseGraph: printGraph: not implemented...");
	}

	/**
	 * <P>
	 * Exports a graphic in JPEG file format.
	 * </P>
	 * 
	 * @param pFileName
	 *            Indicates the name of the JPEG file that will house the image.
	 */
	public void exportToJPG(String pFileName) {
		exportToJPG(pFileName, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * Export the chart object to a jpeg file.
	 * 
	 * @param pFileName
	 *            Full file and path name.
	 * @param pWidth
	 *            Width of the chart.
	 * @param pHeight
	 *            Height of the chart.
	 */
	public void exportToJPG(String pFileName, int pWidth, int pHeight) {
		try {
			// isFilePathWritable deletes an existing file first, so an earlier image is gone even
			// if the save below then fails.
			if (isFilePathWritable(pFileName)) {
				ChartUtilities.saveChartAsJPEG(new File(pFileName), chart,
						pWidth, pHeight);
			}
		} catch (IOException _ioe) {
			// Export failures are logged and swallowed; callers get no signal that the file was
			// not written.
			log4j.error("exportToJPG: Exception Thrown: " + _ioe.getMessage());
			_ioe.printStackTrace();
		}
	}

	/**
	 * Save as a PNG file using the default size.
	 * 
	 * @param pFileName
	 *            Full file and path name.
	 */
	public void exportToPNG(String pFileName) {
		exportToPNG(pFileName, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * Save as a PNG file.
	 * 
	 * @param pFileName
	 *            Full file and path name.
	 * @param pWidth
	 *            The chart width.
	 * @param pHeight
	 *            The Chart height.
	 */
	public void exportToPNG(String pFileName, int pWidth, int pHeight) {
		try {
			if (isFilePathWritable(pFileName)) {
				ChartUtilities.saveChartAsPNG(new File(pFileName), chart,
						pWidth, pHeight);
			}
		} catch (IOException _ioe) {
			log4j.error("exportToPNG: Exception Thrown: " + _ioe.getMessage());
			_ioe.printStackTrace();
		}
	}

	/**
	 * Create a PDF file.
	 * 
	 * @param pFileName
	 *            File name and path.
	 */
	public void exportToPDF(String pFileName) {
		exportToPDF(pFileName, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	/**
	 * Creates a PDF document.
	 * 
	 * @param pFileName
	 *            The file name and path where the PDF document will be created.
	 * @param pWidth
	 *            The chart width.
	 * @param pHeight
	 *            The chart height.
	 */
	public void exportToPDF(String pFileName, int pWidth, int pHeight) {
		// The PDF page is exactly the chart size, so the chart fills the whole page with no
		// margins.
		Document document = new Document(new Rectangle(pWidth, pHeight));
		try {
			// When the path check fails no writer is attached, and the finally block only closes
			// the unopened document, so no file is produced.
			if (isFilePathWritable(pFileName)) {
				PdfWriter writer = PdfWriter.getInstance(document,
						new FileOutputStream(pFileName));
				document.addAuthor("Acme Charting");
				document.open();
				PdfContentByte cb = writer.getDirectContent();
				PdfTemplate tp = cb.createTemplate(pWidth, pHeight);
				// DefaultFontMapper maps AWT fonts to PDF fonts so that chart text can be drawn
				// through Graphics2D.
				Graphics2D g2 = tp.createGraphics(pWidth, pHeight,
						new DefaultFontMapper());
				Rectangle2D rectangle2D = new Rectangle2D.Double(0, 0, pWidth, pHeight);
				chart.draw(g2, rectangle2D);
				// The graphics must be disposed before the template is placed, so that all drawing
				// is flushed into it.
				g2.dispose();
				cb.addTemplate(tp, 0, 0);
				document.close();
			}
		} catch (Exception e) {
			log4j.error("exportToPDF: Exception Thrown: " + e.getMessage(), e);
		} finally {
			// Closing again here also covers failures after open; by then the document was already
			// closed once on the success path.
			document.close();
		}
	}

	/**
	 * Chart creation is not implemented here; only logs a warning.
	 */
	public void createChart() {

		log4j.warn("RCBaseGraph: createChart: not implemented...");
	}

	/**
	 * @return The underlying JFreeChart object.
	 */
	@Override
	public Object getChart() {
		return this.chart;
	}

	/**
	 * @param pWidth
	 *            The image width.
	 * @param pHeight
	 *            The image height.
	 * @return The chart rendered as an image.
	 */
	public Image getImage(int pWidth, int pHeight) {
		return this.chart.createBufferedImage(pWidth, pHeight);
	}

	/**
	 * Replaces any earlier subtitles rather than appending; a null list leaves the subtitles
	 * empty.
	 */
	public void setSubTitles(List<String> pSubtitles) {
		if (subTitles == null) {
			subTitles = new ArrayList<TextTitle>();
		} else {
			subTitles.clear();
		}

		try {
			for (int i = 0; pSubtitles != null && i < pSubtitles.size(); i++) {
				subTitles.add(new TextTitle(pSubtitles.get(i)));
			}
		} catch (ClassCastException _castEx) {
			_castEx.printStackTrace();
		}
	}

	/**
	 * Same replacement rules as the single-argument version, with every subtitle given the same
	 * font.
	 */
	public void setSubTitles(List<String> pSubtitles, Font pFont) {
		if (subTitles == null) {
			subTitles = new ArrayList<TextTitle>();
		} else {
			subTitles.clear();
		}

		try {
			for (int i = 0; pSubtitles != null && i < pSubtitles.size(); i++) {
				TextTitle _title = new TextTitle(pSubtitles.get(i));
				_title.setFont(pFont);
				subTitles.add(_title);
			}
		} catch (ClassCastException _castEx) {
			_castEx.printStackTrace();
		}
	}

	protected boolean doShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean pShowLegend) {
		if (log4j.isDebugEnabled()) {
			log4j.debug("setting ShowLegend = " + pShowLegend);
		}

		this.showLegend = pShowLegend;
	}

	protected boolean doShowTooltips() {
		return showTooltips;
	}

	public void setShowTooltips(boolean pShowTooltips) {
		this.showTooltips = pShowTooltips;
	}

	protected boolean doShowURLs() {
		return showURLs;
	}

	public void setShowURLs(boolean pShowURLs) {
		this.showURLs = pShowURLs;
	}

	public void setLegendItemFont(Font pFont) {
		this.legendItemFont = pFont;
	}

	protected boolean doShow3D() {
		return show3D;
	}

	public void setShow3D(boolean pShow3D) {
		if (log4j.isDebugEnabled()) {
			log4j.debug("setting Show3D = " + pShow3D);
		}
		this.show3D = pShow3D;
	}

	protected String getTitle() {
		return title;
	}

	public void setTitle(String pTitle) {
		this.title = pTitle;
	}

	protected List<TextTitle> getSubTitles() {
		return subTitles;
	}

	/**
	 * Maps 1 to vertical and anything else to horizontal.
	 * 
	 * @param pPlotOrientation
	 * @return
	 */
	protected PlotOrientation getPlotOrientation(int pPlotOrientation) {
		// Only 1 gives vertical; 2 and every other value, including 0 and negatives, give
		// horizontal.
		switch (pPlotOrientation) {
		case 1:
			return PlotOrientation.VERTICAL;
		case 2:
			return PlotOrientation.HORIZONTAL;
		default:
			return PlotOrientation.HORIZONTAL;
		}
	}

	/**
	 * Checks that the file name has a good path and the file can be written. If
	 * the path doesn't exist, it will try to create the path. If the file
	 * exists it deletes it.
	 * 
	 * @param pFileName
	 *            The file name and path where the file will be created.
	 */
	private boolean isFilePathWritable(String pFileName) throws IOException {
		File _chartFile = new File(pFileName);
		String _abPath = _chartFile.getAbsolutePath();
		// Cuts the absolute path at its last separator to get the parent directory; for example
		// "/tmp/c/a.png" gives "/tmp/c".
		String _path = _abPath.substring(0, _abPath
				.lastIndexOf(File.separator));
		File _dir = new File(_path);
		if (!_dir.exists()) {
			if (!_dir.mkdirs()) {
				log4j.error("Unable to create Path: '" + _path + "'.");
				return false;
			}
		}
		if (_chartFile.exists()) {
			if (!_chartFile.delete()) {
				log4j.error("Exception, can't delete existing file: '"
						+ pFileName + "'.");
				return false;
			}
		}
		return true;
	}
}
