/*
 * Builds six server rows as bean entities, describes their four columns and a sort on the server
 * name, and feeds both to a report design through a data provider. A second provider, over a copy
 * of the rows without the date column, feeds a column chart added to the same design. createPDF
 * writes the file to args[0], and that path is printed.
 */
import com.obviro.reports.api.RCReportTitle;
import com.obviro.reports.api.chart.IRCBaseChart;
import com.obviro.reports.api.chart.model.ChartAttributeInfo;
import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.reports.api.model.SortType;
import com.obviro.reports.render.chart.ChartProvider;
import com.obviro.reports.render.datasource.BeanEntityReportDataProvider;
import com.obviro.reports.render.design.DesignImpl;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.AttributeInfo;
import com.obviro.transport.beans.BeanAttribute;
import com.obviro.transport.beans.BeanEntity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out a report of six servers, with a column chart of their figures, and writes it as a PDF.
 * Arguments: the PDF path, then optionally the folder to use as oware.home.
 */
public class ReportExample {

	public static void main(String[] args) throws Exception {
		// With no second argument, a fresh temporary directory is made on every run.
		System.setProperty("oware.home", args.length > 1 ? args[1] : Files.createTempDirectory("oware").toString());

		String[] _names = { "web3", "db1", "web1", "cache1", "db2", "web2" };
		List<BeanEntity> _rows = new ArrayList<BeanEntity>();
		for (int i = 0; i < _names.length; i++) {
			BeanEntity _row = new BeanEntity();
			_row.addAttribute(new BeanAttribute("name", _names[i]));
			// Row i gets requests 100*(i+1) and load 12.5*(i+1), so web3 has 100 and 12.5 and web2
			// has 600 and 75.0.
			_row.addAttribute(new BeanAttribute("requests", Integer.valueOf(100 * (i + 1))));
			_row.addAttribute(new BeanAttribute("load", Double.valueOf(12.5 * (i + 1))));
			// Each row's check time is 3600000 ms, one hour, later than the row before.
			_row.addAttribute(new BeanAttribute("checked", new Date(1767225600000L + i * 3600000L)));
			_rows.add(_row);
		}

		// Insertion order matters: ReportAtttributeInfoProviderImpl gives a column's record
		// position by its place among these keys.
		Map<String, AttributeInfo> _columns = new LinkedHashMap<String, AttributeInfo>();
		_columns.put("Server", new AttributeInfo("Server", "name", DataType.STRING));
		_columns.put("Requests", new AttributeInfo("Requests", "requests", DataType.INTEGER));
		_columns.put("Load", new AttributeInfo("Load", "load", DataType.DOUBLE));
		_columns.put("Checked", new AttributeInfo("Checked", "checked", DataType.DATE));
		Map<String, SortPreferenceInfo> _sort = new HashMap<String, SortPreferenceInfo>();
		// The sort map is keyed by column name, the same key as _columns, not by attribute name.
		_sort.put("Server", new SortPreferenceInfo(1, SortType.ASCENDING));

		DesignImpl _design = new DesignImpl("ServerReport", "Server Load",
				new BeanEntityReportDataProvider(_rows, _columns, _sort), "Six servers, by name");
		_design.setReportTitleParams(new RCReportTitle("Server Load", "Six servers, by name", "example", null, new Date()));
		_design.addColumn("Server", "Server", String.class);
		_design.addColumn("Requests", "Requests", Integer.class);
		_design.addColumn("Load", "Load", Double.class);
		_design.addColumn("Checked", "Checked", Date.class);

		// This is a copy, so removing Checked leaves the table's four columns intact, and the
		// chart reads Server, Requests and Load.
		Map<String, AttributeInfo> _chartColumns = new LinkedHashMap<String, AttributeInfo>(_columns);
		_chartColumns.remove("Checked");
		Map<String, Object> _chartSettings = new HashMap<String, Object>();
		// Code 4 is ChartType.COLUMN.
		_chartSettings.put("RPT_CHART_TYPE_KEY", Integer.valueOf(4));
		IRCBaseChart _chart = new ChartProvider().createChart(
				new BeanEntityReportDataProvider(new ArrayList<BeanEntity>(_rows), _chartColumns, _sort), null,
				_chartSettings, new ChartAttributeInfo("Server", null, null));
		_design.addChart(_chart);

		_design.createPDF(args[0]);
		System.out.println(args[0]);
	}
}
