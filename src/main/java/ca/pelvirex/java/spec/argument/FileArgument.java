/*
 * Turns an argument's raw value into a java.io.File and checks it against optional rules set
 * before reading: must exist, must be a directory, and create directories. getValue builds and
 * validates the File, and the stream and typed getters all pass through it. getFileValues reads
 * every string value and applies its own checks.
 */
package ca.pelvirex.java.spec.argument;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileArgument extends Argument {

	
	private boolean mustExist = false;
	private boolean mustBeDirectory = false;
	/**
	 * Only takes effect together with mustBeDirectory: validateFile then creates the directory and
	 * its parents before checking.
	 */
	private boolean create = false;

	public FileArgument() {
		super();
	}

	public FileArgument(String[] names, String description) {
		super(names, description, File.class);
	}

	public void setMustExist() {
		mustExist  = true;
	}

	public void setMustBeDirectory() {
		mustBeDirectory = true;
	}
	
	protected String getTypeName() {
		// For example, both flags set gives "existing dir", and neither gives "file".
		return (mustExist?"existing ":"")+(mustBeDirectory?"dir":"file");
	}
	
	public Object getValue(ArgumentContext ctx) throws IllegalArgumentException {
		Object val = super.getValue(ctx);
		File file;
		if (val instanceof File) {
			file = (File)val;
		} else {
			// A non-File value is turned into a path by string concatenation, so null becomes the
			// path "null".
			file = new File(""+val);
		}
		validateFile(file);
		return file;
	}

	private void validateFile(File file) throws IllegalArgumentException {
		if (create && mustBeDirectory) {
			
			// This runs before the existence check, so a newly created directory passes mustExist.
			file.mkdirs();
		}
		if (mustExist && !file.exists()) {
			throw new IllegalArgumentException("Argument "+getNames().get(0)+" must be an existing file. "+file.getAbsolutePath()+" does not exist.");
		}
		// When mustExist is off, a missing path passes; only an existing non-directory is refused.
		if (file.exists() && mustBeDirectory && !file.isDirectory()) {
			throw new IllegalArgumentException("Argument "+getNames().get(0)+" must be a directory.");
		}
	}

	public OutputStream getAsOutputStream(ArgumentContext ctx) throws IllegalArgumentException {
		try {
			return new BufferedOutputStream(new FileOutputStream((File)getValue(ctx)));
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Expected existing file for "+getNames().get(0)
					+" but was given:"+getValue(ctx));
		}
	}
	
	
	public void createIfDoesntExist() {
		create  = true;
	}

	public List<File> getFileValues(ArgumentContext ctx) throws ArgumentException {
		List<File> results = new ArrayList<File>();
		String[] values = getValueAsStrings(ctx);
		for (int i = 0; i < values.length; i++) {
			File curr = new File(values[i]);
			// Unlike validateFile, this test also applies to missing paths and never creates them,
			// so with mustBeDirectory a nonexistent path fails here first.
			if (mustBeDirectory && !curr.isDirectory()) {
				throw new ArgumentException("Expected all files to be directories: "+curr.getAbsolutePath());
			}
			if (mustExist && !curr.exists()) {
				throw new ArgumentException("Expected all files to exist: "+curr.getAbsolutePath());
			}
			results.add(curr);
		}
		
		return results;
	}

	public OutputStream getValueAsStream(ArgumentContext ctx)
			throws FileNotFoundException, IllegalArgumentException {
		// Unbuffered, unlike getAsOutputStream, and lets FileNotFoundException propagate.
		return new FileOutputStream((File)getValue(ctx));
	}

	public File getFileValue(ArgumentContext ctx) {
		return (File)getValue(ctx);
	}
}
