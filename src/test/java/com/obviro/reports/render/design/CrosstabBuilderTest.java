/*
 * Builds a bare JasperDesign with three fields and a DeliveryDelay variable and asks
 * CrosstabBuilder for a crosstab. The test puts the crosstab in the summary band and fills the
 * design from a BeanEntityReportDataProvider wrapped in ReportDataSource. It then exports a PDF
 * and compares its words with the expected grid of counts and delay totals.
 */
package com.obviro.reports.render.design;

import static org.junit.Assert.assertEquals;

import com.obviro.reports.api.ReportDataSource;
import com.obviro.reports.render.ReportTestSupport;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.transport.attributes.DataType;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.junit.Test;

public class CrosstabBuilderTest extends ReportTestSupport {

	/**
	 * Adds a typed field; the names match the captions given to the provider's columns below.
	 */
	private static void field(JasperDesign pDesign, String pName, Class<?> pClass) throws Exception {
		JRDesignField _field = new JRDesignField();
		_field.setName(pName);
		_field.setValueClass(pClass);
		pDesign.addField(_field);
	}

	@Test
	public void countsTheDelayedOrdersPerCountryAndFreightHundred() throws Exception {
		JasperDesign _design = new JasperDesign();
		_design.setName("Orders");
		field(_design, "ShipCountry", String.class);
		field(_design, "Freight", Integer.class);
		field(_design, "Delay", Integer.class);
		// The variable takes $F{Delay}, which is null for the rows that have no delay.
		JRDesignVariable _delay = new JRDesignVariable();
		_delay.setName("DeliveryDelay");
		_delay.setValueClass(Integer.class);
		_delay.setExpression(new JRDesignExpression("$F{Delay}"));
		_design.addVariable(_delay);
		JRDesignBand _summary = new JRDesignBand();
		_summary.setHeight(200);
		JRDesignCrosstab _crosstab = CrosstabBuilder.create(_design).build();
		// The crosstab has to end exactly at the right edge of the printable width, which is the
		// page width minus both margins.
		assertEquals(_design.getPageWidth() - _design.getLeftMargin() - _design.getRightMargin(),
				_crosstab.getX() + _crosstab.getWidth());
		_summary.addElement(_crosstab);
		_design.setSummary(_summary);
		BeanEntityReportDataProvider _orders = new BeanEntityReportDataProvider(Arrays.asList(
				row("country", "France", "freight", 50, "delay", 1), row("country", "France", "freight", 150, "delay", 2),
				row("country", "France", "freight", 120), row("country", "France", "freight", 30, "delay", 4),
				row("country", "Germany", "freight", 80, "delay", 3), row("country", "Germany", "freight", 90)),
				columns("ShipCountry", "country", DataType.STRING, "Freight", "freight", DataType.INTEGER, "Delay", "delay",
						DataType.INTEGER));
		// Compiles the design and fills it with no parameters.
		JasperPrint _print = JasperFillManager.fillReport(JasperCompileManager.compileReport(_design),
				new HashMap<String, Object>(), new ReportDataSource(_orders));
		File _pdf = file("crosstab/orders.pdf");
		_pdf.getParentFile().mkdirs();

		// The PDF is read back as text, so the grid can be checked as it prints.
		JasperExportManager.exportReportToPdfFile(_print, _pdf.getPath());

		// The buckets are freight 0-100 and 100-200, counting only rows with a delay. France has
		// 50 and 30 low, then 150 high (120 has no delay), giving 2, 1, 3; Germany gives 1, 0, 1.
		// The total row gives count and delay sum per column: 3 and 8 (1+4+3), 1 and 2, 4 and 10.
		assertEquals(Arrays.asList("0-100", "100-200", "TOTAL", "France", "2", "1", "3", "Germany", "1", "0", "1", "3", "8", "1", "2",
				"4", "10"), Arrays.asList(pdfText(_pdf).trim().split("\\s+")));
	}
}
