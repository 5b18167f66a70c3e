package com.obviro.reports.render.datasource;

import com.obviro.common.binder.Factory;
import com.obviro.core.image.IImageResolver;
import com.obviro.reports.api.IReportAttributeInfoProvider;
import com.obviro.reports.api.IReportDataProvider;
import com.obviro.reports.api.ReportAtttributeInfoProviderImpl;
import com.obviro.reports.api.model.SortPreferenceInfo;
import com.obviro.reports.api.model.SortType;
import com.obviro.transport.attributes.DataType;
import com.obviro.transport.beans.AttributeInfo;
import com.obviro.transport.beans.AttributeListValue;
import com.obviro.transport.beans.BeanAttribute;
import com.obviro.transport.beans.BeanEntity;
import com.obviro.transport.beans.BeanGraphicAttribute;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Report data provider that receives a list of BeanEntity objects and presents the
 * objects' data according to the column map provided.
 */
public class BeanEntityReportDataProvider implements IReportDataProvider {

	private List<BeanEntity> dataSource = null;

	private Map<String, AttributeInfo> columnToAttrNameMap = null;

	private Iterator<BeanEntity> rowIterator = null;

	private BeanEntity currentRow = null;

	private DecimalFormat decimalFormatter;

	protected Logger log4j = Logger.getLogger(this.getClass());

	protected String not_applicable = "Not applicable";
	protected String not_available = "Not Available";

	ReportAtttributeInfoProviderImpl attributeProvider ;

	/**
	 * Report data provider that receives a list of BeanEntity objects and presents the
	 * objects' data according to the column map provided.
	 * 
	 * @param pDataSource The list of data to analyze
	 * @param pColToAttrMap The map of column name to Bean Entity attribute name that contains the data.
	 */
	public BeanEntityReportDataProvider(List<BeanEntity> pDataSource, Map<String, AttributeInfo> pColToAttrMap) {
		this(pDataSource, pColToAttrMap, null);
	}
	
	/**
	 * Report data provider that receives a list of BeanEntity objects and presents the
	 * objects' data according to the column map provided.
	 * 
	 * @param pDataSource The list of data to analyze
	 * @param pColToAttrMap The map of column name to Bean Entity attribute name that contains the data.
	 * @param pColSortPreference The map of column name to sort preference.  An additional property field that can be used to
	 * 	group rows of data.
	 */
	public BeanEntityReportDataProvider(List<BeanEntity> pDataSource, Map<String, AttributeInfo> pColToAttrMap, Map<String, SortPreferenceInfo> pColSortPreference) {
		dataSource = pDataSource;
		columnToAttrNameMap = pColToAttrMap;

		attributeProvider = new ReportAtttributeInfoProviderImpl(pColToAttrMap,pColSortPreference);

		decimalFormatter = new DecimalFormat();
		
		//If we don't set the formatter to not use grouping
		//one will end up with inserted digit grouping characters.
		decimalFormatter.setGroupingUsed(false);
		// Without a data source no iterator is built, so getNextRecord() returns null at once;
		// resetDataSource() later builds an iterator even if the column map was null, and still no
		// rows come without the map.
		if(dataSource!=null) {
			if(log4j.isDebugEnabled())
				log4j.debug("In constructor, dataList.sz: "+pDataSource.size()+"; columnToAttrNameMap.values().sz: "+((columnToAttrNameMap!=null)&&(columnToAttrNameMap.values()!=null)?""+columnToAttrNameMap.values().size():"null")+"; pColSortPreference.values().sz: "+((pColSortPreference!=null)&&(pColSortPreference.values()!=null)?""+pColSortPreference.values().size():"null")+"; starting sort.");
			// Sorting and iterator creation need a column map; with a null map rowIterator stays
			// null and no rows are produced.
			if(columnToAttrNameMap!=null) {
				// Sorts the caller's list in place, so the caller sees the reordered list too.
				Collections.sort(dataSource, new BeanComparator());
				
				if(log4j.isDebugEnabled())
					log4j.debug("constructor returned from sorting collection");
				
				// The iterator is created after sorting so rows are returned in sorted order.
				rowIterator = pDataSource.iterator();
			} 
		}
	}
	
	/**
	 * Returns the column values of the next row, or null when there are no more rows.
	 * Graphic attributes are resolved to images and set attributes are rendered as strings.
	 */
	@Override
	public Object[] getNextRecord() {
		if(rowIterator!=null && columnToAttrNameMap!=null) {
			if(rowIterator.hasNext()) {
				currentRow = rowIterator.next();
								
				//build fields for next row of data.
				Object[] _retVal = new Object[columnToAttrNameMap.size()];
				// Values are written in the map's iteration order, so column positions in the
				// returned array follow that order, not any insertion order unless the map keeps
				// one.
				Iterator<AttributeInfo> _iter = columnToAttrNameMap.values().iterator();
				BeanAttribute _data = null;
				BeanGraphicAttribute _imageData = null;
				AttributeInfo _attr = null;
				int i=0;

				while(_iter.hasNext()) {
					_attr = _iter.next();
					// A missing attribute leaves its slot null; the index still advances so later
					// columns stay aligned.
					_data = currentRow.getAttribute(_attr.getAttrName());
					
					if(_data!=null){
						if(_attr.getDataType()==DataType.GRAPHIC) {
							_imageData = (BeanGraphicAttribute)_data;
							String imageData = _imageData.getValue();
							
							if(imageData!=null && imageData.length()>0) {
								try{
									// Any failure in resolving or decoding the image is logged and
									// the slot left null; the row is still returned.
									byte[] imageByteData = ((IImageResolver) Factory.getInstance(IImageResolver.class)).resolve(imageData);
									InputStream  imageStream = new ByteArrayInputStream (imageByteData);
									BufferedImage imageBuff=ImageIO.read(imageStream);
									
									_retVal[i++] = imageBuff;
								}catch(Exception _e){
									log4j.warn("Image not found: "+_data.getValue());
									log4j.error("Exception thrown was: "+_e.getMessage(),_e);
									// The slot must still be consumed or every following column
									// would shift one place left.
									i++; //increment number of fields
								}
							} else {
								i++; //increment number of fields
							}
						} else if (_attr.getDataType()==DataType.SET) {
							List<Comparable<?>> values = new ArrayList<Comparable<?>>();
							if(_data.getTypedValue() != null){
								values.addAll((AttributeListValue) _data.getTypedValue()); 
								// The system property is read per value, so changing it takes
								// effect on the next record without rebuilding the provider.
								boolean excludeBrackets = Boolean.valueOf(System.getProperty("com.obviro.redcell.reports.set.excludebracket", "false"));
								if(excludeBrackets){
									String valueString = values.toString();
									// Strips the list's enclosing brackets: "[1, 2]" becomes "1,
									// 2", and "[]" (length 2) becomes substring(1,1), the empty
									// string.
									_retVal[i++] = valueString.substring(1, valueString.length() > 2 ? valueString.length() - 1 : 1);
								} else {
									_retVal[i++] = values.toString();
								}
							} else {
								i++; //increment number of fields
							}
						} else {
							// Float, Double and BigDecimal columns are String fields in the report
							// design, so they are given as text without digit grouping.
							Object _value = _data.getTypedValue();
							_retVal[i++] = (_value instanceof Float || _value instanceof Double || _value instanceof BigDecimal) ? decimalFormatter.format(_value) : _value;
						} 
					} else {
						_retVal[i++] = null; 
					}
									
				}
				return _retVal;
			}
		}
		return null;
	}

	/**
	 * Like getNextRecord(), but returns each attribute's typed value as is,
	 * without image or set handling.
	 */
	public Object[] getNextTrendRecord() {
		// Iteration state is shared with getNextRecord(), so mixing the two calls advances the
		// same row cursor.
		if(rowIterator!=null && columnToAttrNameMap!=null) {
			if(rowIterator.hasNext()) {
				currentRow = rowIterator.next();

				//build fields for next row of data.
				Object[] _retVal = new Object[columnToAttrNameMap.size()];
				Iterator<AttributeInfo> _iter = columnToAttrNameMap.values().iterator();
				BeanAttribute _data = null;
				AttributeInfo _attr = null;
				int i=0;

				while(_iter.hasNext()) {
					_attr = _iter.next();
					_data = currentRow.getAttribute(_attr.getAttrName());
					if(_data!=null){	
						_retVal[i++] = _data.getTypedValue(); 
					} else {
						_retVal[i++] = null; 
					}				
				}
				return _retVal;
			}
		}
		return null;
	}

	@Override
	public void resetDataSource() {
		// Restarts from the first row in the list's current order, which is the last sort applied.
		if(dataSource!=null)
			rowIterator = dataSource.iterator();
		else if(log4j.isDebugEnabled())
			log4j.debug("resetDataSource() was called and the dataList was NULL; not resetting!");
	}

	@Override
	public IReportAttributeInfoProvider getAttributeInfoProvider() {
		return attributeProvider;
	}

	/**
	 * Orders beans by the attributes of the attribute provider's current sort preference.
	 */
	public class BeanComparator< T extends Comparable <?> > implements Comparator<BeanEntity>

	{
		@Override
		public int compare(BeanEntity bean1, BeanEntity bean2) 
		{
			if(bean1 == null && bean2 == null)
				return 0;
			else if(bean1 == null && bean2 != null)
				return -1;
			else if(bean1 != null && bean2 == null)
				return 1;

			// The preference is read on every comparison, so it reflects whatever
			// setSortPreference last stored.
			Map<Integer, String> columnSortPreference = attributeProvider.getSortPreference();
			if(columnSortPreference!= null && columnSortPreference.size()>0){

				Iterator<Map.Entry<Integer, String>> attributeIterator = columnSortPreference.entrySet().iterator();
				while(attributeIterator.hasNext()){
					String attributeName = attributeIterator.next().getValue();
					// A bean missing the attribute is ordered as one whose value is null.
					if(bean1!=null && bean2!=null)
					{
						@SuppressWarnings("unchecked")
						Comparable<Comparable<?>> value1 = bean1.getAttribute(attributeName)==null ? null : (Comparable<Comparable<?>>) bean1.getAttribute(attributeName).getTypedValue();
						Comparable<?> value2 = bean2.getAttribute(attributeName)==null ? null : bean2.getAttribute(attributeName).getTypedValue();
						//swap values if sort is descending.
						if(attributeProvider!=null && attributeProvider.getAttributeSortInfo(attributeName)!=null && attributeProvider.getAttributeSortInfo(attributeName).getSortType()==SortType.DESCENDING){
							Comparable<?> temp = value1;
							value1 = (Comparable<Comparable<?>>) value2;
							value2 = temp;
						}
						if(value1 == null && value2 == null)
							continue;
						else if(value1 == null && value2 != null)
							return -1;
						else if(value1 != null && value2 == null)
							return 1;
						else
						{
							int result = (value1 != null ? value1.compareTo(value2) : value2 == null ? 0 : -1);
							// A tie on this key moves on to the next preference key; ties on all
							// keys give 0.
							if(result == 0)
								continue;
							else
								return result;
						}
					}
				}
			}
			
			return 0;
		}
	}
	

	/**
	 * Applies a new sort preference, re-sorts the data and resets the row iterator.
	 * @param attributeMap
	 */
	public void groupDataByAttributes(Map<String, SortPreferenceInfo> attributeMap){
		if(attributeProvider!=null){
			attributeProvider.setSortPreference(attributeMap);
			// An empty or null preference leaves the current order and iterator untouched.
			if(dataSource!=null && attributeProvider.getSortPreference()!=null && attributeProvider.getSortPreference().size()>0){
				Collections.sort(dataSource, new BeanComparator());
				rowIterator = dataSource.iterator();
			}
		}
	}
	
	/**
	 * Prints the bracket-trimmed string form of several sample lists.
	 * @param args
	 */

	public static void main(String[] args) {
		// The property is set but the code below trims brackets itself; it does not call
		// getNextRecord().
		System.setProperty("com.obviro.redcell.reports.set.excludebracket", "true");
		
		List<String> values = new ArrayList<String>();
		String valueString = values.toString();
		String result = valueString.substring(1,valueString.length() > 2 ? valueString.length()-1 : 1);
		System.out.println("Result: '"+result+"'");
		
		values.add("1");
		valueString = values.toString();
		result = valueString.substring(1,valueString.length() > 2 ? valueString.length()-1 : 1);
		System.out.println("Result: '"+result+"'");
	
		values.clear();
		// Shows that only the outer brackets are removed: elements containing brackets keep them,
		// giving "[1, 2, 3]".
		values.add("[1");
		values.add("2");
		values.add("3]");
		valueString = values.toString();
		result = valueString.substring(1,valueString.length() > 2 ? valueString.length()-1 : 1);
		System.out.println("Result: '"+result+"'");
		
		values.clear();
		values.add("1");
		values.add("2");
		values.add("3");
		valueString = values.toString();
		result = valueString.substring(1,valueString.length() > 2 ? valueString.length()-1 : 1);
		System.out.println("Result: '"+result+"'");
		
	}
	
}
