/*
 * Builds the six server rows, a design provider sorted on Server, a design with four columns and a
 * title, and a chart that ChartProvider makes from a second provider. It then writes the PDF to
 * the temporary home and checks the extracted text for the title, the creator, today's dates, one
 * load value and the server order.
 */
package com.obviro.reports.render;

import static org.junit.Assert.assertTrue;

import com.obviro.reports.api.RCReportTitle;
import com.obviro.reports.api.chart.model.ChartAttributeInfo;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.chart.ChartProvider;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.reports.render.design.DesignImpl;
import com.obviro.transport.beans.BeanEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The README example's chain: rows, provider, design with a chart, PDF.
 */
public class ExampleReportTest extends ReportTestSupport {

	@Test
	public void createsThePdfOfTheExample() throws Exception {
		List<BeanEntity> _rows = servers();
		// The ascending Server sort is what lets the last assertion expect cache1, db1, db2, web1,
		// web2, web3, although servers() yields web3 first.
		DesignImpl _design = new DesignImpl("ServerReport", "Server Load",
				new BeanEntityReportDataProvider(_rows, serverColumns(), sortOn("Server", SortType.ASCENDING)), "Six servers");
		_design.setReportTitleParams(new RCReportTitle("Server Load", "Six servers", "tester", null, new Date()));
		_design.addColumn("Server", "Server", String.class);
		_design.addColumn("Requests", "Requests", Integer.class);
		_design.addColumn("Load", "Load", Double.class);
		_design.addColumn("Checked", "Checked", Date.class);
		Map<String, Object> _settings = Collections.<String, Object> singletonMap("RPT_CHART_TYPE_KEY", 4);
		// The chart provider gets its own copy of the rows. ChartProviderTest shows that a
		// provider built over a list another provider sorts can fail with
		// ConcurrentModificationException.
		_design.addChart(new ChartProvider().createChart(
				new BeanEntityReportDataProvider(new ArrayList<BeanEntity>(_rows), columns("Server", "name", null, "Requests", "requests", null),
						null), null, _settings, new ChartAttributeInfo("Server", null, null)));
		File _pdf = file("example/report.pdf");

		_design.createPDF(_pdf.getPath());

		String _text = pdfText(_pdf);
		assertTrue(_text, _text.contains("Server Load") && _text.contains("Six servers"));
		// Run At and Collected On are both checked against today in this pattern, so the report
		// must print both dates this way.
		String _today = new SimpleDateFormat("EEE, d MMM yyyy").format(new Date());
		assertTrue(_text, _text.contains("Created By: tester") && _text.contains("Requests"));
		assertTrue(_text, _text.contains("Run At: " + _today) && _text.contains("Collected On: " + _today));
		// 6172.5 is the load of db2: servers() gives it index 4, so its load is 1234.5 × 5.
		assertTrue(_text, _text.contains("6172.5"));
		assertTrue(_text, ascending(positions(_text, "cache1", "db1", "db2", "web1", "web2", "web3")));
	}
}
