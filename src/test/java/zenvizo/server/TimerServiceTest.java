package zenvizo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.TimedObject;
import javax.ejb.Timer;

import org.junit.Test;

/**
 * The timers of a bean (timed processes): a single and a cron timer call the bean's ejbTimeout
 * through its container, with the timer's info; a cancelled timer is gone.
 */
public class TimerServiceTest
{
	@Test
	public void timersCallEjbTimeoutThroughTheContainer() throws Exception
	{
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(10);
		Container c = new Container("app", "ejb/Tick", "ejb/Tick", "acme", null, new HashMap<String, Object>());
		c.setBean((TimedObject) t -> got.add(Container.getThreadDomain() + ":" + t.getInfo()));
		TimerServiceImpl ts = (TimerServiceImpl) c.getTimerService();
		ts.createTimer(50, "once");
		assertEquals("acme:once", got.poll(5, TimeUnit.SECONDS));
		Timer cron = ts.createTimer("* * * * * ?", "every second");
		assertEquals("acme:every second", got.poll(5, TimeUnit.SECONDS));
		// the single timer is removed once its ejbTimeout has returned, and the cron timer may fire before that (next whole second)
		for (int i = 0; i < 100 && ts.getTimers().size() != 1; i++) Thread.sleep(50);
		assertEquals(1, ts.getTimers().size());
		cron.cancel();
		assertTrue(ts.getTimers().isEmpty());
	}
}
