/*
 * Packaging step that copies etc/config.list into the package's META-INF directory under the same
 * relative path, and only when that file exists, so a missing list is skipped without error.
 */
package ca.pelvirex.java.config;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.PackagerHandlerImpl;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;

import org.apache.log4j.Logger;

@Description("Packages config.list")
public class ConfigurationPkgrHandler extends PackagerHandlerImpl {
	private static final Logger log = Logger.getLogger(ConfigurationPkgrHandler.class);

	public ConfigurationPkgrHandler(Packager pkgr) {
		super(pkgr);
	}

	@Override
	public Integer getPriority() {
		return 5;
	}
	
	@Override
	public void onBuildPackage(ArgumentContext ctx) throws Throwable {
		// A relative path, so it is resolved against the process's working directory when the
		// package is built.
		final File res = new File("etc/config.list");
		if(res.exists()){
			IOUtil.copy(res, new File(pkgr.getMetaInfDirectory(),"etc/config.list"));
			log.info("Added etc/config.list");
		}
	}

}
