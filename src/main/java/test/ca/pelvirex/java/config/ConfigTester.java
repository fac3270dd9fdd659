/*
 * Command-line application that declares typed configuration entries with defaults and logs each
 * resolved value. It then changes a string entry, a multi-value entry and a boolean entry at run
 * time and flushes the configuration. The entries are static finals created in static
 * initializers, which run in textual order, so any entry used by a later initializer must be
 * declared first. One entry's default text embeds a reference to the boolean entry, and that
 * boolean is the last value changed.
 */
package test.ca.pelvirex.java.config;

import ca.pelvirex.java.config.Configuration;
import ca.pelvirex.java.config.ConfigurationEntry;
import ca.pelvirex.java.config.entry.BooleanConfigurationEntry;
import ca.pelvirex.java.config.entry.ClassConfigurationEntry;
import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.config.entry.URLConfigurationEntry;
import ca.pelvirex.java.run.Application;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;
import ca.pelvirex.java.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ConfigTester extends Application {
	static {
		// Sets the inherited static mainClass to this class when the class is initialized.
		mainClass = ConfigTester.class;
	}
	
	private static final BooleanConfigurationEntry CFG_BARF_IF_TRUE; 
	static {
		CFG_BARF_IF_TRUE = new BooleanConfigurationEntry("barfIfTrue", false, "Boolean configuration entry test");
	}
	
	private static final StringConfigurationEntry CFG_TEST_NAME;
	static {
		CFG_TEST_NAME = new StringConfigurationEntry("testName", "default name", "String configuration entry test");
	}
	
	private static final URLConfigurationEntry CFG_BASE_URL;
	static {
		CFG_BASE_URL = new URLConfigurationEntry("baseURL", "http://localhost/boo", "URLConfigurationEntry test");
	}
	
	/**
	 * Initialized before the next static block, which fills it; run later clears and refills this
	 * same list for setValues.
	 */
	private static List<String> multiValues = new ArrayList<String>();
	private static final StringConfigurationEntry CFG_MULTI_VALUE;
	static {
		multiValues.add("val1");
		multiValues.add("val2");
		multiValues.add("val3");
		CFG_MULTI_VALUE = new StringConfigurationEntry("multiValue", multiValues, "Multi value entry test");
	}
	
	private static final ClassConfigurationEntry CFG_TEST_CLASS;
	static {
		CFG_TEST_CLASS = new ClassConfigurationEntry("testClass", ConfigurationEntry.class, "Test class entry");
	}
	
	private static final StringConfigurationEntry CFG_INCLUDE_BARF;
	static {
		// Needs CFG_BARF_IF_TRUE already assigned by the earlier static block, or reference()
		// would be called on null.
		CFG_INCLUDE_BARF = new StringConfigurationEntry("referenceTest", "Barf is: "+CFG_BARF_IF_TRUE.reference(), "Reference to alternate entry test"); 
	}
	
	public ConfigTester() {
		super("Test configuration.");
	}

	@Override
	protected void specifyArguments(ArgumentSpecification spec) {
	}

	@Override
	protected void run(ArgumentContext ctx) throws Throwable {
		log.info(CFG_BARF_IF_TRUE.toString() + " is '"+CFG_BARF_IF_TRUE.getBooleanValue()+"'");
		
		if( CFG_BARF_IF_TRUE.getBooleanValue() )
			log.info("*barf*");
		
		log.info(CFG_TEST_NAME.toString() + " is '"+CFG_TEST_NAME.getStringValue()+"'");
		
		log.info(CFG_BASE_URL.toString() + " is '"+CFG_BASE_URL.getURLValue()+"'");
		
		// Multi-value entries are read as an array and turned into text for logging by TextUtil.
		log.info(CFG_MULTI_VALUE.toString() + " is '"+TextUtil.arrayToString(CFG_MULTI_VALUE.getStringArray())+"'");
		
		log.info(CFG_TEST_CLASS.toString() + " is '"+CFG_TEST_CLASS.getClassValue().getName()+"'");
		
		log.info(CFG_INCLUDE_BARF.toString() + " is '"+CFG_INCLUDE_BARF.getStringValue()+"'");
		
		log.info("Changing "+CFG_TEST_NAME);
		log.info("\tfrom: "+CFG_TEST_NAME.getStringValue());
		// Overrides the default given at construction; the following log line reads the entry
		// again to show the new value.
		CFG_TEST_NAME.setValue("Changed Value!!");
		log.info("\tto: "+CFG_TEST_NAME.getStringValue());
		
		log.info("Changing "+CFG_MULTI_VALUE);
		log.info("\tfrom: "+TextUtil.arrayToString(CFG_MULTI_VALUE.getStringArray()));
		multiValues.clear();
		multiValues.add("changedVal1");
		multiValues.add("changedVal2");
		multiValues.add("changedVal3");
		CFG_MULTI_VALUE.setValues(multiValues);
		log.info("\tto: "+TextUtil.arrayToString(CFG_MULTI_VALUE.getStringArray()));
		
		log.info("Changing "+CFG_BARF_IF_TRUE+" which is referenced in "+CFG_INCLUDE_BARF+" and should trigger dep change");
		// Sets the boolean to false, the same value as its declared default.
		CFG_BARF_IF_TRUE.setValue(false);
		
		log.info("-------------");
		Configuration.flush();
	}
}
