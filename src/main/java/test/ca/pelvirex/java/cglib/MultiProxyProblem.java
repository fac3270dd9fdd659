/*
 * Builds two separate cglib proxies of BaseObject, one implementing FirstInterface and one
 * implementing SecondInterface, then checks which interfaces the second proxy carries. Each
 * callback answers true only for its own interface method and throws for any other intercepted
 * call. Both enhancers are given BaseObject as superclass, so the second proxy class is not
 * derived from the first.
 */
package test.ca.pelvirex.java.cglib;

import ca.pelvirex.java.test.UnitTest;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;

public class MultiProxyProblem extends UnitTest {
	@Test
	public void test() {
		testSection("cglib proxies");
		
		try {
			BaseObject baseObject = new BaseObject();
			
			Enhancer enhancer = new Enhancer();
			enhancer.setSuperclass(baseObject.getClass());
			enhancer.setInterfaces(new Class[] { FirstInterface.class });
			enhancer.setCallback(new MethodInterceptor() {
				@Override
				public Object intercept(Object obj, Method method, Object[] args,
						MethodProxy proxy) throws Throwable {
					// Any other intercepted method, including toString or hashCode, throws
					// NoSuchMethodException.
					if( method.getName().equals("isFirstInterface") )
						return true;
					throw new NoSuchMethodException(method.getName());
				}
			});

			FirstInterface firstObj = (FirstInterface)enhancer.create();

			test("firstObj is FirstInterface", firstObj instanceof FirstInterface);
			
			enhancer = new Enhancer();
			enhancer.setSuperclass(baseObject.getClass());
			enhancer.setInterfaces(new Class[] { SecondInterface.class });
			enhancer.setCallback(new MethodInterceptor() {
				@Override
				public Object intercept(Object obj, Method method, Object[] args,
						MethodProxy proxy) throws Throwable {
					if( method.getName().equals("isSecondInterface") )
						return true;
					throw new NoSuchMethodException(method.getName());
				}
			});

			SecondInterface secondObj = (SecondInterface)enhancer.create();
			// This is false here, since this proxy class lists only SecondInterface and extends
			// BaseObject directly.
			test("secondObj is FirstInterface", secondObj instanceof FirstInterface);
			test("secondObj is SecondInterface", secondObj instanceof SecondInterface);
		} finally {
			testsFinish();
		}
	}
}
