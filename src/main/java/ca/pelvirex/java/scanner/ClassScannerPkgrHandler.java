/*
 * Packager handler that, at priority 5, copies etc/resources.list into etc/resources.list under
 * the directory the packager returns from getMetaInfDirectory; when the source file is missing the
 * step does nothing.
 */
package ca.pelvirex.java.scanner;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.packager.Packager;
import ca.pelvirex.java.packager.PackagerHandlerImpl;
import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.util.IOUtil;

import java.io.File;

import org.apache.log4j.Logger;

@Description("Packages resources.list")
public class ClassScannerPkgrHandler extends PackagerHandlerImpl {


  private static final Logger log = Logger.getLogger(ClassScannerPkgrHandler.class);

  public ClassScannerPkgrHandler(Packager pkgr) {
    super(pkgr);
  }

  @Override
  public Integer getPriority() {
    return 5;
  }

  @Override
  public void onBuildPackage(ArgumentContext ctx) throws Throwable {
    // Relative to the process's working directory.
    File res = new File("etc/resources.list");
    if (res.exists()) {      
      IOUtil.copy(res, new File(pkgr.getMetaInfDirectory(),"etc/resources.list"));
      log.info("Added etc/resources.list");
    }
  }

}
