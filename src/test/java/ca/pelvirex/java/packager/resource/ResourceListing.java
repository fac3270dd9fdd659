package ca.pelvirex.java.packager.resource;

import ca.pelvirex.java.util.IOUtil;

import java.net.URL;

/**
 * Prints what the ResourceManager serves from the packaged folders on the class path.
 */
public class ResourceListing {
	public static void main(String[] args) throws Exception {
		for (ResourceItem item : ResourceManager.getRootResourceItems())
			System.out.println("root: " + item.getClass().getSimpleName() + " " + item.getPath());
		for (ResourceItem item : ResourceManager.getResourceItems("res/"))
			System.out.println("res: " + item.getClass().getSimpleName() + " " + item.getPath() + " " + item.getName());
		System.out.println("a.txt: " + IOUtil.readFromURL(ResourceManager.getResource("res/a.txt")));
		for (URL url : ResourceManager.getResources("res/a.txt"))
			System.out.println("from: " + url);
	}
}
