package zenvizo.server;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;
import javax.ejb.TimerService;

import org.quartz.CronExpression;

/**
 * The timer service of a bean: single, interval and cron timers (createTimer(cron, info)); when a
 * timer expires the bean's ejbTimeout is called through its container. Job data added before a
 * timer is created goes with it: "alt-cronex" is a second cron expression whose times are added to
 * the timer's. A timeout waits for the bean's other calls, one call at a time as the container does.
 */
public class TimerServiceImpl implements TimerService
{
	static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory()
	{
		int n;

		public synchronized Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "ZenvizoTimer-" + (++n));
			t.setDaemon(true);
			return t;
		}
	});

	final Container container;
	final List<TimerImpl> timers = new ArrayList<TimerImpl>();
	final Map<String, String> jobData = new HashMap<String, String>();

	public TimerServiceImpl(Container container)
	{
		this.container = container;
	}

	public synchronized void addJobData(String key, String value)
	{
		jobData.put(key, value);
	}

	public synchronized void removeJobData(String key)
	{
		jobData.remove(key);
	}

	public Timer createTimer(long duration, Serializable info)
	{
		if (duration < 0) throw new IllegalArgumentException("negative duration " + duration);
		return start(new TimerImpl(info, System.currentTimeMillis() + duration, 0, null));
	}

	public Timer createTimer(long initialDuration, long interval, Serializable info)
	{
		if (initialDuration < 0 || interval <= 0) throw new IllegalArgumentException(initialDuration + "/" + interval);
		return start(new TimerImpl(info, System.currentTimeMillis() + initialDuration, interval, null));
	}

	public Timer createTimer(Date expiration, Serializable info)
	{
		if (expiration == null) throw new IllegalArgumentException("no expiration");
		return start(new TimerImpl(info, expiration.getTime(), 0, null));
	}

	public Timer createTimer(Date initialExpiration, long interval, Serializable info)
	{
		if (initialExpiration == null || interval <= 0) throw new IllegalArgumentException(initialExpiration + "/" + interval);
		return start(new TimerImpl(info, initialExpiration.getTime(), interval, null));
	}

	/**
	 * A timer that expires at the times of a Quartz cron expression ("0 0/5 * * * ?").
	 */
	public Timer createTimer(String cronExpression, Serializable info)
	{
		try
		{
			List<CronExpression> cron = new ArrayList<CronExpression>();
			cron.add(new CronExpression(cronExpression));
			String alt;
			synchronized (this)
			{
				alt = jobData.get("alt-cronex");
			}
			if (alt != null && alt.trim().length() > 0) cron.add(new CronExpression(alt));
			TimerImpl t = new TimerImpl(info, 0, 0, cron);
			t.next = t.nextCron(new Date());
			if (t.next == 0) throw new IllegalArgumentException(cronExpression + " never fires");
			return start(t);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException(cronExpression + " : " + e.getMessage(), e);
		}
	}

	public synchronized Collection getTimers()
	{
		return new ArrayList<TimerImpl>(timers);
	}

	synchronized TimerImpl start(TimerImpl t)
	{
		synchronized (this)
		{
			t.data = new HashMap<String, String>(jobData);
		}
		timers.add(t);
		t.schedule();
		return t;
	}

	/**
	 * Cancels every timer of the bean (undeployment).
	 */
	public synchronized void cancelAll()
	{
		for (TimerImpl t : new ArrayList<TimerImpl>(timers)) t.cancel();
	}

	synchronized void remove(TimerImpl t)
	{
		timers.remove(t);
	}

	/**
	 * A timer of the bean.
	 */
	public class TimerImpl implements Timer, Runnable
	{
		final Serializable info;
		final long interval;
		final List<CronExpression> cron;
		long next;
		Map<String, String> data;
		ScheduledFuture<?> future;
		boolean cancelled;

		TimerImpl(Serializable info, long first, long interval, List<CronExpression> cron)
		{
			this.info = info;
			this.next = first;
			this.interval = interval;
			this.cron = cron;
		}

		long nextCron(Date after)
		{
			long n = 0;
			for (CronExpression c : cron)
			{
				Date d = c.getNextValidTimeAfter(after);
				if (d != null && (n == 0 || d.getTime() < n)) n = d.getTime();
			}
			return n;
		}

		synchronized void schedule()
		{
			if (cancelled) return;
			future = scheduler.schedule(this, Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
		}

		public void run()
		{
			if (cancelled) return;
			try
			{
				synchronized (container)
				{
					container.call(() -> {
						Object bean = container.getBean();
						if (bean instanceof TimedObject) ((TimedObject) bean).ejbTimeout(this);
						return null;
					});
				}
			}
			catch (Throwable t)
			{
				System.err.println(container + " timeout " + info + " failed : " + t);
				t.printStackTrace();
			}
			synchronized (this)
			{
				if (cancelled) return;
				if (interval > 0) next += interval;
				else if (cron != null) next = nextCron(new Date(Math.max(next, System.currentTimeMillis())));
				else next = 0;
			}
			if (next > 0) schedule();
			else remove(this);
		}

		public void cancel()
		{
			synchronized (this)
			{
				if (cancelled) throw new NoSuchObjectLocalException("timer cancelled");
				cancelled = true;
				if (future != null) future.cancel(false);
			}
			remove(this);
		}

		void check()
		{
			if (cancelled) throw new NoSuchObjectLocalException("timer cancelled");
		}

		public long getTimeRemaining()
		{
			check();
			return Math.max(0, next - System.currentTimeMillis());
		}

		public Date getNextTimeout()
		{
			check();
			return new Date(next);
		}

		public Serializable getInfo()
		{
			check();
			return info;
		}

		/**
		 * The job data the timer was created with.
		 */
		public Map<String, String> getJobData()
		{
			return data;
		}

		public TimerHandle getHandle()
		{
			throw new EJBException("timers of this server are not persistent");
		}

		@Override
		public String toString()
		{
			return "Timer[" + info + " next " + new Date(next) + (interval > 0 ? " every " + interval + " ms" : "") + "]";
		}
	}
}
