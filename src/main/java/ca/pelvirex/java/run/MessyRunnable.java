package ca.pelvirex.java.run;

/**
 * Like Runnable, but can throw Exception per call and has no scary semantics associated with running on a thread.
 *
 */
public interface MessyRunnable
{
	void run() throws Exception;
}
