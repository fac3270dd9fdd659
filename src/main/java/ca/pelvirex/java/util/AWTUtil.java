/*
 * Turns a colour string into a java.awt.Color, first as the name of a public static field of Color
 * such as "red", otherwise as a number through Color.decode, with an overload that falls back to a
 * default colour.
 */
package ca.pelvirex.java.util;

import java.awt.Color;
import java.lang.reflect.Field;

public class AWTUtil {
	public static Color colorFromString(String name) throws NumberFormatException {
		Color result;
		try {
			Field field = Color.class.getField(name);
			result = (Color)field.get(null);
		} catch (Exception e) {
			// Example: "#ff0000" is not a field name, so it becomes "0xff0000" and decodes to red
			// 255, green 0, blue 0.
			if(name.startsWith("#")) {
				name = "0x" + name.substring(1);
			}
			result = Color.decode(name);
		}
		return result;
	}

	/**
	 * Returns defaultColor when the string is neither a Color field name nor a number that decode
	 * can parse.
	 */
	public static Color colorFromString(String name, Color defaultColor) {
		Color base;
		try {
			base = AWTUtil.colorFromString(name);
		} catch (NumberFormatException ee) {
			System.err.println("No color from name: " + name + " using black.");
			base = defaultColor;
		}
		
		return base;
	}

}
