/*
 * Stand-in for the object repository, a separate product that no registry serves. It keeps
 * only what augment/AugmentedRepositoryListener and valid/RepositoryValidateListener use:
 * a proxy of an object that also answers PersistentObject, made with the project's ProxyBuilder.
 */
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.repository.util.PersistentObject;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class PersistentObjectBuilder {
	private final Object object;

	public PersistentObjectBuilder(Object object) {
		this.object = object;
	}

	public Object build() {
		final Class<?> resolvedClass = ProxyBuilder.getResolvedClass(object);
		return new ProxyBuilder(object).addInterceptor(PersistentObject.class, new MethodInterceptor() {
			private Object key;

			public Object intercept(Object proxy, Method method, Object[] args, MethodProxy mProxy) {
				if (method.getName().equals("getKey"))
					return key;
				if (method.getName().equals("setKey"))
					key = args[0];
				return method.getName().equals("getResolvedClass") ? resolvedClass : null;
			}
		}).build();
	}
}
