/*
 * Repeats the two-proxy scenario with ProxyBuilder, where each step registers one interface with
 * its interceptor and then calls build. The second builder starts from firstObj rather than
 * baseObject, and the test expects its result to carry both FirstInterface and SecondInterface.
 */
package test.ca.pelvirex.java.cglib;

import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.java.test.UnitTest;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.junit.Test;

public class MultiProxySolution extends UnitTest {
	@Test
	public void test() {
		testSection("cglib proxies");
		
		try {
			BaseObject baseObject = new BaseObject();
			ProxyBuilder builder = new ProxyBuilder(baseObject); 
			builder.addInterceptor(FirstInterface.class, new MethodInterceptor() {
				@Override
				public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
					// Answers true for isFirstInterface and throws NoSuchMethodException for every
					// other intercepted method.
					if( method.getName().equals("isFirstInterface") )
						return true;
					throw new NoSuchMethodException(method.getName());
				}
			});
			
			FirstInterface firstObj = (FirstInterface)builder.build();

			test("firstObj is FirstInterface", firstObj instanceof FirstInterface);
			
			// The final two checks depend on passing the first proxy here rather than baseObject.
			builder = new ProxyBuilder(firstObj);
			builder.addInterceptor(SecondInterface.class, new MethodInterceptor() {
				@Override
				public Object intercept(Object obj, Method method, Object[] args,
						MethodProxy proxy) throws Throwable {
					if( method.getName().equals("isSecondInterface") )
						return true;
					throw new NoSuchMethodException(method.getName());
				}
			});

			SecondInterface secondObj = (SecondInterface)builder.build();
			test("secondObj is FirstInterface", secondObj instanceof FirstInterface);
			test("secondObj is SecondInterface", secondObj instanceof SecondInterface);
		} finally {
			testsFinish();
		}
	}
}
