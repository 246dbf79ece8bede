/*
 * Sets one property on the bean at the top of the digester stack from XML attributes naming the
 * property and its text value. The property's declared type picks the conversion: Date values are
 * parsed with a per-element pattern when given, otherwise with the rule's formatter, and TimeZone
 * values are looked up by ID. Any other type is passed to the parent rule.
 */
package com.norrefen.quartz.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.digester.SetPropertyRule;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class SetPropertyDateRule extends SetPropertyRule {
	private Log log = 
		LogFactory.getLog(this.getClass().getName());
	
	protected static final SimpleDateFormat DEFAULT_DATE_FORMAT;
	static {
		// Month/day/year followed by 24-hour time; shared by every instance until setFormatter
		// replaces it.
		DEFAULT_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	}
	
	//default format property is tag format
	protected static final String DEFAULT_FORMAT_PROPERTY = "format";
	
	/**
	 * Attribute name whose value, when present, is the date pattern for that element only.
	 */
	protected String formatProperty;
	protected SimpleDateFormat formatter;

	public SetPropertyDateRule(String name, String value, String formatProperty) {
		super(name,value);

		this.formatProperty = formatProperty;
		this.setFormatter(DEFAULT_DATE_FORMAT);
	}

	public SetPropertyDateRule(String name, String value) {
		this(name, value, DEFAULT_FORMAT_PROPERTY);
	}

	public SimpleDateFormat getFormatter() {

		return this.formatter;
	}

	public void setFormatter(SimpleDateFormat formatter) {
		this.formatter = formatter;
	}

	public void begin(Attributes attrs) throws Exception {
		//get the bean whose property is being set
		Object bean = digester.peek();
		
		String propName = null;
		String propValue = null;
		String propFormat = null;
		
		// An empty local name falls back to the qualified name; a repeated attribute keeps its
		// last value.
		for (int i=0; i<attrs.getLength();i++) {
			String name = attrs.getLocalName(i);
			if ("".equals(name)) {
				name = attrs.getQName(i);
			}

			String value = attrs.getValue(i);

			
			if (name.equals(this.name)) {
				propName = value;
			} else if (name.equals(this.value)) {
				propValue = value;
			} else if (name.equals(this.formatProperty)) {
				propFormat = value;
			}
		}

		Class propClass = PropertyUtils.getPropertyType(bean, propName);
		if (propClass == Date.class) {
			// An explicit pattern builds a new formatter for each element.
			SimpleDateFormat format = propFormat == null ? this.getFormatter() : new SimpleDateFormat(propFormat);
			Date dateValue = format.parse(propValue);
			BeanUtils.setProperty(bean, propName, dateValue);
		} else if (propClass == java.util.TimeZone.class) {
	  	// Unrecognised IDs yield GMT rather than an error.
	  	java.util.TimeZone tz = java.util.TimeZone.getTimeZone(propValue);
	  	BeanUtils.setProperty(bean, propName, tz);
  	log.debug("[" + bean.getClass().getName() + 
  		"]  TimeZone property '" + propName +
			"' to value '" + propValue + "' - " + tz);
		} else {
			// The parent rule reads the attributes again itself.
			super.begin(attrs);
		}
	}
}
