/*
 * Builds one JasperReports crosstab that groups records by ship country in rows and by freight
 * bands of 100 in columns, counting and summing delivery delays. The constructor, reached through
 * create, registers the text and cell styles on the given design and sets the dataset condition
 * and both measures. build then adds the row group and its total cell, then the column group and
 * its detail cell, and returns the crosstab. The styles are kept in fields so that the later group
 * methods can attach them to cells. Any JRException is printed and swallowed, so a failed step
 * leaves a partly built design.
 */
package com.obviro.reports.render.design;

import java.awt.Color;

import net.sf.jasperreports.crosstabs.design.JRDesignCellContents;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstab;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabBucket;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabCell;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabColumnGroup;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabDataset;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabMeasure;
import net.sf.jasperreports.crosstabs.design.JRDesignCrosstabRowGroup;
import net.sf.jasperreports.crosstabs.type.CrosstabTotalPositionEnum;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignConditionalStyle;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

public class CrosstabBuilder {

	/**
	 * Kept because every text field and static text created later needs the design passed to its
	 * constructor.
	 */
	private JasperDesign jasperDesign;

	/**
	 * The single crosstab that the constructor and both group methods fill in and that build
	 * returns.
	 */
	private JRDesignCrosstab crosstab;
	
	/**
	 * Each of these styles is registered on the design in the constructor and referenced later by
	 * cell contents, so a failure there leaves the later ones null.
	 */
	JRDesignStyle Sans_Normal;
	JRDesignStyle Sans_Large;
	JRDesignStyle Sans_Bold;
	JRDesignStyle CellStyle;
	JRDesignConditionalStyle CellStyleConditional0;
	JRDesignStyle Detail;
	JRDesignConditionalStyle DetailConditional0;
	JRDesignConditionalStyle DetailConditional1;

	private CrosstabBuilder() {

	}

	private CrosstabBuilder(JasperDesign jasperDesign) {
		this.jasperDesign = jasperDesign;
		crosstab = new JRDesignCrosstab(jasperDesign);
		// When the crosstab runs over several pages, the column headers are printed only on the
		// first page.
		crosstab.setRepeatColumnHeaders(false);
		crosstab.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);

		// Band coordinates start at the left margin, so x 0 keeps the crosstab inside the margins.
		crosstab.setX(0);
		crosstab.setY(jasperDesign.getTopMargin());
		// This is the printable width. For example, a page width of 595 with margins of 20 and 20
		// gives 555.
		crosstab.setWidth(jasperDesign.getPageWidth()
				- jasperDesign.getLeftMargin() - jasperDesign.getRightMargin());
		
		// If any call below throws, only the stack trace is printed. The remaining styles, the
		// dataset and the measures are skipped, and their fields stay null.
		try {
			Sans_Normal = new JRDesignStyle();
			Sans_Normal.setName("Sans_Normal");
			// As the design default, this style applies to any element that sets no style of its
			// own, such as the detail cell's count field.
			Sans_Normal.setDefault(true);
			Sans_Normal.setFontName("DejaVu Sans");
			Sans_Normal.setFontSize(8);
			Sans_Normal.setBold(false);
			Sans_Normal.setItalic(false);
			Sans_Normal.setUnderline(false);
			Sans_Normal.setStrikeThrough(false);
			jasperDesign.addStyle(Sans_Normal);
	
			
			Sans_Large = new JRDesignStyle();
			Sans_Large.setName("Sans_Large");
			// Inherits the font and flags from Sans_Normal and overrides only the size, 10 instead
			// of 8.
			Sans_Large.setParentStyle(Sans_Normal);
			Sans_Large.setFontSize(10);
			jasperDesign.addStyle(Sans_Large);

			
			// Has no parent, so it repeats Sans_Normal's font settings and differs only in bold.
			Sans_Bold = new JRDesignStyle();
			Sans_Bold.setName("Sans_Bold");
			Sans_Bold.setFontName("DejaVu Sans");
			Sans_Bold.setFontSize(8);
			Sans_Bold.setBold(true);
			Sans_Bold.setItalic(false);
			Sans_Bold.setUnderline(false);
			Sans_Bold.setStrikeThrough(false);
			jasperDesign.addStyle(Sans_Bold);
			
			CellStyle = new JRDesignStyle();
			CellStyle.setName("CellStyle");
			// Opaque mode is needed for the conditional backcolor below to actually be painted.
			CellStyle.setMode(ModeEnum.OPAQUE);
			CellStyle.getParagraph();
			jasperDesign.addStyle(CellStyle);
			
			CellStyleConditional0 = new JRDesignConditionalStyle();
			JRDesignExpression CellStyleConditional0ConditionExpression = new JRDesignExpression();
			CellStyleConditional0ConditionExpression.setId(103);
			// Evaluates true for even counts. A count of 2 gives 2 % 2 == 0, so the cell is grey;
			// a count of 3 leaves it with no grey fill.
			CellStyleConditional0ConditionExpression.setText("new Boolean($V{ROW_COUNT}.intValue() % 2 == 0)");
			CellStyleConditional0.setConditionExpression(CellStyleConditional0ConditionExpression);
			CellStyleConditional0.setParentStyle(CellStyle);
			CellStyleConditional0.setBackcolor(new Color(224, 224, 224));
			CellStyleConditional0.getParagraph();
			CellStyle.addConditionalStyle(CellStyleConditional0);
			
			Detail = new JRDesignStyle();
			Detail.setName("Detail");
			Detail.getParagraph();
			jasperDesign.addStyle(Detail);
			
			DetailConditional0 = new JRDesignConditionalStyle();
			JRDesignExpression DetailConditional0ConditionExpression = new JRDesignExpression();
			DetailConditional0ConditionExpression.setId(104);
			// Even record counts get an opaque grey background, giving alternating shading; odd
			// counts keep the base style.
			DetailConditional0ConditionExpression.setText("$V{REPORT_COUNT}.intValue() % 2 == 0 ? Boolean.TRUE : Boolean.FALSE");
			DetailConditional0.setConditionExpression(DetailConditional0ConditionExpression);
			DetailConditional0.setParentStyle(Detail);
			DetailConditional0.setMode(ModeEnum.OPAQUE);
			DetailConditional0.setBackcolor(new Color(224, 224, 224));
			DetailConditional0.getParagraph();
			Detail.addConditionalStyle(DetailConditional0);
			
			DetailConditional1 = new JRDesignConditionalStyle();
			JRDesignExpression DetailConditional1ConditionExpression = new JRDesignExpression();
			DetailConditional1ConditionExpression.setId(105);
			// Independent of the shading condition above, so one record can be both grey and
			// outlined with the red 0.5 pen.
			DetailConditional1ConditionExpression.setText("$V{DeliveryDelay} != null ? Boolean.TRUE : Boolean.FALSE");
			DetailConditional1.setConditionExpression(DetailConditional1ConditionExpression);
			DetailConditional1.setParentStyle(Detail);
			DetailConditional1.getLinePen().setLineWidth(new Float(0.5));
			DetailConditional1.getLinePen().setLineColor(new Color(255, 0, 0));
			DetailConditional1.getParagraph();
			Detail.addConditionalStyle(DetailConditional1);
			

			JRDesignCrosstabDataset summaryBand_1Dataset = new JRDesignCrosstabDataset();
			JRDesignExpression summaryBand_1DatasetIncrementWhenExpression = new JRDesignExpression();
			summaryBand_1DatasetIncrementWhenExpression.setId(114);
			// Only records with a non-null DeliveryDelay feed the crosstab, so both measures
			// ignore records without a delay.
			summaryBand_1DatasetIncrementWhenExpression.setText("$V{DeliveryDelay} == null ? Boolean.FALSE : Boolean.TRUE");
			summaryBand_1Dataset.setIncrementWhenExpression(summaryBand_1DatasetIncrementWhenExpression);
			crosstab.setDataset(summaryBand_1Dataset);
			JRDesignCrosstabMeasure summaryBand_1Measure0 = new JRDesignCrosstabMeasure();
			summaryBand_1Measure0.setName("OrderCount");
			summaryBand_1Measure0.setValueClassName("java.lang.Integer");
			// COUNT counts the non-null Freight values among the records that passed the increment
			// condition, not all records.
			summaryBand_1Measure0.setCalculation(CalculationEnum.COUNT);
			JRDesignExpression summaryBand_1Measure0ValueExpression = new JRDesignExpression();
			summaryBand_1Measure0ValueExpression.setId(119);
			summaryBand_1Measure0ValueExpression.setText("$F{Freight}");
			summaryBand_1Measure0.setValueExpression(summaryBand_1Measure0ValueExpression);
			crosstab.addMeasure(summaryBand_1Measure0);
			JRDesignCrosstabMeasure summaryBand_1Measure1 = new JRDesignCrosstabMeasure();
			summaryBand_1Measure1.setName("Delay");
			summaryBand_1Measure1.setValueClassName("java.lang.Integer");
			// Sums the delay values of the counted records into an Integer.
			summaryBand_1Measure1.setCalculation(CalculationEnum.SUM);
			JRDesignExpression summaryBand_1Measure1ValueExpression = new JRDesignExpression();
			summaryBand_1Measure1ValueExpression.setId(120);
			summaryBand_1Measure1ValueExpression.setText("$V{DeliveryDelay}");
			summaryBand_1Measure1.setValueExpression(summaryBand_1Measure1ValueExpression);
			crosstab.addMeasure(summaryBand_1Measure1);
		}
		catch (JRException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The constructors are private, so this is the only way to get a builder. The styles and
	 * measures are already registered on the design when it returns.
	 */
	public static CrosstabBuilder create(JasperDesign jasperDesign)
			throws JRException {
		return new CrosstabBuilder(jasperDesign);
	}

	public CrosstabBuilder addColumn() {

		return this;
	}

	/**
	 * Each call adds both groups and their cells to the same crosstab again, so call it only once.
	 * The row group is added first, then the column group.
	 */
	public JRDesignCrosstab build() {
		
		addRowGroup();
		addColumnGroup();		
		
		return crosstab;
	}

	/**
	 * Adds the ShipCountry row group, its header showing the country, and the cell shown in the
	 * country total row.
	 */
	private void addRowGroup() {
		try {
			JRDesignCrosstabRowGroup rowGroup = new JRDesignCrosstabRowGroup();
			rowGroup.setName("CountryRow");
			rowGroup.setWidth(80);
			// END places the total row after the last country.
			rowGroup.setTotalPosition(CrosstabTotalPositionEnum.END);

			JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
			bucket.setValueClassName("java.lang.String");
			JRDesignExpression expression = new JRDesignExpression();
			expression.setId(115);
			expression.setText("$F{ShipCountry}");
			bucket.setExpression(expression);
			rowGroup.setBucket(bucket);

			JRDesignCellContents header = new JRDesignCellContents();
			header.setStyle(CellStyle);
			header.getLineBox().getPen().setLineWidth(new Float(1.0F));
			header.getLineBox().getPen().setLineColor(new Color(0, 0, 0));
			{
				JRDesignTextField element = new JRDesignTextField(jasperDesign);
				element.setStyle(Sans_Bold);
				element.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				// An x of 5 with a width of 75 fills the 80-wide group header, leaving a 5-point
				// indent.
				element.setX(5);
				element.setY(0);
				element.setWidth(75);
				element.setHeight(20);
				element.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				element.getParagraph();
				JRDesignExpression ele0Expression = new JRDesignExpression();
				ele0Expression.setId(116);
				ele0Expression.setText("$V{CountryRow}");
				element.setExpression(ele0Expression);
				header.addElement(element);
			}			
			rowGroup.setHeader(header);

			crosstab.addRowGroup(rowGroup);
			
			JRDesignCrosstabCell summaryBand_1Cell1 = new JRDesignCrosstabCell();
			summaryBand_1Cell1.setWidth(60);
			summaryBand_1Cell1.setHeight(20);
			// A row total group with no column total group makes this the cell printed in the
			// total row under each freight column.
			summaryBand_1Cell1.setRowTotalGroup("CountryRow");

			JRDesignCellContents summaryBand_1Cell1Contents = new JRDesignCellContents();
			summaryBand_1Cell1Contents.setBackcolor(new Color(255, 255, 0));
			summaryBand_1Cell1Contents.setMode(ModeEnum.OPAQUE);
			summaryBand_1Cell1Contents.getLineBox().getPen().setLineWidth(new Float(1.0F));
			summaryBand_1Cell1Contents.getLineBox().getPen().setLineColor(new Color(0, 0, 0));
			
			{
				JRDesignTextField ele0 = new JRDesignTextField(jasperDesign);
				ele0.setStyle(Sans_Bold);
				ele0.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				ele0.setX(0);
				ele0.setY(0);
				ele0.setWidth(60);
				// The two fields are each 10 high, stacked at y 0 and y 10, so together they fill
				// the 20-high cell: the count on top, the delay sum below.
				ele0.setHeight(10);
				ele0.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				ele0.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				ele0.getParagraph();
				JRDesignExpression ele0Expression = new JRDesignExpression();
				ele0Expression.setId(123);
				ele0Expression.setText("$V{OrderCount}");
				ele0.setExpression(ele0Expression);
				summaryBand_1Cell1Contents.addElement(ele0);
			}
			{
				JRDesignTextField ele1 = new JRDesignTextField(jasperDesign);
				// Prints blank instead of the text null when the Delay sum has no value.
				ele1.setBlankWhenNull(true);
				ele1.setStyle(Sans_Bold);
				ele1.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				ele1.setX(0);
				ele1.setY(10);
				ele1.setWidth(60);
				ele1.setHeight(10);
				ele1.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				ele1.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				ele1.getParagraph();
				JRDesignExpression ele1Expression = new JRDesignExpression();
				ele1Expression.setId(124);
				ele1Expression.setText("$V{Delay}");
				ele1.setExpression(ele1Expression);
				summaryBand_1Cell1Contents.addElement(ele1);
			}
			summaryBand_1Cell1.setContents(summaryBand_1Cell1Contents);
			
			crosstab.addCell(summaryBand_1Cell1);
		} catch (JRException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds the freight band column group, its header and TOTAL header, and the detail cell where a
	 * country and a band intersect.
	 */
	private void addColumnGroup() {
		
	
		try{
			JRDesignCrosstabColumnGroup columnGroup = new JRDesignCrosstabColumnGroup();
			columnGroup.setName("FreightColumn");
			columnGroup.setHeight(20);
			
			// END places the total column after the last freight band.
			columnGroup.setTotalPosition(CrosstabTotalPositionEnum.END);
			
			JRDesignCrosstabBucket bucket = new JRDesignCrosstabBucket();
			bucket.setValueClassName("java.lang.Integer");
			JRDesignExpression bktexpression = new JRDesignExpression();
			bktexpression.setId(117);
			// Integer division sorts freight into bands of 100. For example, 250.7 gives intValue
			// 250, and 250/100 gives bucket 2. Because division truncates toward zero, values from
			// -99 to 99 all land in bucket 0.
			bktexpression.setText("Integer.valueOf($F{Freight}.intValue()/100)");
			bucket.setExpression(bktexpression);

			columnGroup.setBucket(bucket);	
			
			JRDesignCellContents header = new JRDesignCellContents();
			header.getLineBox().getPen().setLineWidth(new Float(1.0f));
			header.getLineBox().getPen().setLineColor(new Color(0, 0, 0));
			{
				JRDesignTextField element = new JRDesignTextField(jasperDesign);
				element.setStyle(Sans_Bold);
				element.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				element.setX(0);
				element.setY(0);
				element.setWidth(60);
				element.setHeight(20);
				element.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				element.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				element.getParagraph();
				JRDesignExpression eleExpression = new JRDesignExpression();
				eleExpression.setId(118);
				// Turns the bucket back into a range label. Bucket 2 gives "200" + "-" + "300", so
				// the header reads 200-300.
				eleExpression.setText("String.valueOf($V{FreightColumn}.intValue() * 100) + \"-\" + String.valueOf(($V{FreightColumn}.intValue() + 1) * 100)");
				element.setExpression(eleExpression);
				header.addElement(element);
			}
			columnGroup.setHeader(header);
			
			JRDesignCellContents columnTotalHeader = new JRDesignCellContents();
			columnTotalHeader.getLineBox().getPen().setLineWidth(new Float(1.0f));
			columnTotalHeader.getLineBox().getPen().setLineColor(new Color(0, 0, 0));
			{
				JRDesignStaticText element = new JRDesignStaticText(jasperDesign);
				element.setStyle(Sans_Bold);
				element.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				element.setX(0);
				element.setY(0);
				element.setWidth(60);
				element.setHeight(20);
				element.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				element.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				
				// Raises this label to size 12, overriding Sans_Bold's 8 for this element only.
				element.setFontSize(12);
				
				element.getParagraph();
				element.setText("TOTAL");
				columnTotalHeader.addElement(element);
			}
			columnGroup.setTotalHeader(columnTotalHeader);
			
			crosstab.addColumnGroup(columnGroup);
			
			
			// With no total group set, this cell is the one drawn at each country and freight band
			// intersection. It shows only the order count.
			JRDesignCrosstabCell summaryBand_1Cell0 = new JRDesignCrosstabCell();
			summaryBand_1Cell0.setWidth(60);
			summaryBand_1Cell0.setHeight(20);
			
			JRDesignCellContents summaryBand_1Cell0Contents = new JRDesignCellContents();
			summaryBand_1Cell0Contents.setStyle(CellStyle);
			summaryBand_1Cell0Contents.getLineBox().getPen().setLineWidth(new Float(1.0F));
			summaryBand_1Cell0Contents.getLineBox().getPen().setLineColor(new Color(0, 0, 0));
			
			{
				// No style is set here, so the field falls back to the default Sans_Normal. It
				// fills only the top 10 of the cell's 20 height.
				JRDesignTextField ele0 = new JRDesignTextField(jasperDesign);
				ele0.setPositionType(PositionTypeEnum.FIX_RELATIVE_TO_TOP);
				ele0.setX(0);
				ele0.setY(0);
				ele0.setWidth(60);
				ele0.setHeight(10);
				ele0.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
				ele0.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
				
				ele0.getParagraph();
				JRDesignExpression ele0Expression = new JRDesignExpression();
				ele0Expression.setId(121);
				ele0Expression.setText("$V{OrderCount}");
				ele0.setExpression(ele0Expression);
				
				summaryBand_1Cell0Contents.addElement(ele0);
			}		
			summaryBand_1Cell0.setContents(summaryBand_1Cell0Contents);	
			
			crosstab.addCell(summaryBand_1Cell0);		
			}
		 catch(JRException e){
			e.printStackTrace();
		}

	}
}
