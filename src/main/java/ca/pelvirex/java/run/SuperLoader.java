/*
 * Acts as a class loader that asks a list of child loaders, in list order, for classes and
 * resources before falling back to its own parent. It registers on the MessageBus for
 * ReloadRequiredEvent. Each such event removes the notifier from the list if present and appends
 * the loader returned by its reload(). Every class it loads is reported on standard output with
 * the loader that defined it.
 */
package ca.pelvirex.java.run;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.MessageBus;
import ca.pelvirex.java.notify.event.Event;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SuperLoader extends ClassLoader implements Listener {

    /**
     * Changed by reloads on the reloader's thread while other threads load through it.
     */
    private List<ClassLoader> loaders = new CopyOnWriteArrayList<ClassLoader>();

    public SuperLoader() {
        this(SuperLoader.class.getClassLoader());
    }

    public SuperLoader(ClassLoader parent) {
        super(parent);
        // Registers in every instance, so each SuperLoader reacts to every ReloadRequiredEvent
        // published on the bus.
        MessageBus.subscribe(ReloadRequiredEvent.class, this);
    }

    public void addLoader(ClassLoader loader) {
        loaders.add(loader);
    }

    public boolean onEvent(Object notifier, Event event) {
        if (event instanceof ReloadRequiredEvent) {
            // Both branches append the loader from reload(); the remove decides only the log
            // message. Any notifier must be a JarDirClassReloader, or the cast throws
            // ClassCastException.
            if (!loaders.remove(notifier)) {
                loaders.add(((JarDirClassReloader) notifier).reload());
                System.out.println("Added new classloader: " + notifier);
            } else {
                loaders.add(((JarDirClassReloader) notifier).reload());
                System.out.println("Reloaded classloader: " + notifier);
            }
        }
        // Stays subscribed for the reloads that follow.
        return true;
    }

    @Override
    public URL getResource(String name) {
        // The first child loader that finds the name wins; a reload during the loop does not
        // affect it, since the list iterates a snapshot.
        for (ClassLoader curr : loaders) {
            URL res = curr.getResource(name);
            if (res != null)
                return res;
        }
        return super.getResource(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        for (ClassLoader curr : loaders) {
            InputStream res = curr.getResourceAsStream(name);
            if (res != null)
                return res;
        }
        return super.getResourceAsStream(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> urls  = new ArrayList<URL>();
        for (ClassLoader curr : loaders) {
            Enumeration<URL> res = curr.getResources(name);
            if (res != null){
                while(res.hasMoreElements()){
                    urls.add(res.nextElement());
                }
            }
        }
        Enumeration<URL> res = super.getResources(name);
        while(res.hasMoreElements()){
            urls.add(res.nextElement());
        }
        return new ListEnumeration<URL>(urls);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> found = null;
        for (ClassLoader curr : loaders) {
            try{
                found = curr.loadClass(name);
            }catch(ClassNotFoundException e){
                continue;
            }
            break;
        }
        if(found == null){
            found = super.loadClass(name);
        }
        // A null defining loader is reported as bootstrap.
        System.out.println("SuperLoader loaded: " +name +" via: " + found.getClassLoader() + " (" + (found.getClassLoader() == null ? "bootstrap" : found.getClassLoader().getClass().getName()) + ")");
        return found;
    }

    public String toString(){
        String loadersStr = "";
        for(ClassLoader curr : loaders){
            loadersStr += curr + "("+curr.getClass().getName()+") ";
        }
        return super.getClass().getName() + " loaders:"+loadersStr;
    }
}
