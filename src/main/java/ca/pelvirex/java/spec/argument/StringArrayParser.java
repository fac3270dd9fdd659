package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.spec.SpecificationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StringArrayParser extends ArgumentContextParserImpl {

	private static final Logger log = Logger.getLogger(StringArrayParser.class);

	public StringArrayParser() {
		super(String[].class);
	}

	@Override
	protected void populateParameterMap(ArgumentSpecification spec,
			Object source, Map<String, Object> paramMap) throws SpecificationError {
		String[] argStrs = (String[])source;
		// With a last argument, the final token is its value unless it names an argument.
		String lastArg = null;
		if (spec.getLastArgName() != null && argStrs.length > 0 && !spec.hasArgument(argStrs[argStrs.length - 1])) {
			lastArg = argStrs[argStrs.length - 1];
			argStrs = Arrays.copyOf(argStrs, argStrs.length - 1);
		}

		try {
			// If the conversion fails, the raw array is parsed unchanged.
			argStrs = scriptArgConvert(argStrs, spec);
		} catch (SpecificationException e) {
			log.warn("Error converting params, using as default", e);
		}

		// Fill up the param list
		for (int i = 0; i < argStrs.length; ) {
			String curr = argStrs[i++];
			// The conversion writes a null value slot after unary and unknown names. Those slots
			// are skipped here.
			if (curr == null) continue;

			// Any unknown token is an error.
			try {
				Argument arg = spec.getArgumentByName(curr);
				i = parseArg(paramMap, argStrs, i, curr, arg);
			} catch (SpecificationException e) {
				throw new SpecificationError("Unknown argument: "+curr);
			} catch (SpecificationError e) {
				// A missing value is shown with the usage, as validation shows a missing argument.
				System.out.println(spec);
				throw e;
			}
		}
		if (lastArg != null) {
			paramMap.put(spec.getLastArgName(), lastArg);
		}
	}

	/**
	 * Returns the index of the next unread token. Unary arguments are stored with a null value and
	 * consume nothing.
	 */
	private int parseArg(Map<String, Object> paramMap, String[] argStrs,
			int currPos, String curr, Argument arg) throws SpecificationException {

		if (arg.isUnary()) {
			paramMap.put(curr, null);
			return currPos;
		}

		// An option that takes a value and got none (its slot is null) is refused; a flag takes none.
		boolean flag = arg.getType() == null || arg.getType() == Boolean.class || arg.getType() == Boolean.TYPE;
		if (currPos == argStrs.length || (argStrs[currPos] == null && !flag)) {
			throw new SpecificationError("Expected value for argument: "+curr);
		}
		String val = argStrs[currPos];
		paramMap.put(curr, val);
		return currPos+1;
	}

	/**
	 * Joins multi-word values into one. With "-m" non-singleton and "-v" a known singleton,
	 * ["-m","hello","world","-v"] becomes ["-m","hello world","-v",null].
	 */
	public String[] scriptArgConvert(String[] args, ArgumentSpecification spec) throws SpecificationException {

		List<String> names = new ArrayList<String>();
		// For a repeated name, both of its output slots get the last value, because names keeps
		// duplicates and this map does not.
		Map<String, String> nameVals = new HashMap<String, String>();

		// Build name/value map from the argument list
		int pos = 0;
		while (pos < args.length) {
			String name = args[pos++];
			String value = null;
			names.add(name);

			// Unknown names and singletons get a null value. The token that follows becomes its
			// own name, so ["foo","bar"] with both unknown gives ["foo",null,"bar",null].
			if (spec.hasArgument(name) && !spec.getArgumentByName(name).isSingleton()) {

				if (pos < args.length && !spec.hasArgument(args[pos])) {
					value = "";
					while (pos < args.length) {
						value += args[pos++];
						if (pos < args.length) {
							String next = args[pos];
							// Collection stops only at a token that starts with "-" and is a known
							// argument. Unknown dashed tokens are joined into the value with
							// single spaces.
							if (next.startsWith("-") && spec.hasArgument(next)) {
								break;
							}
							value += " ";
						}
					}
				}
			}
			nameVals.put(name, value);
		}

		// Now build back the argument list
		String[] converted = new String[names.size()*2];
		pos = 0;
		for (String currKey : names) {
			converted[pos++] = currKey;
			converted[pos++] = nameVals.get(currKey);
		}
		return converted;
	}

}
