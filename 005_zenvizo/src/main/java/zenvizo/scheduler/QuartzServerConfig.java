package zenvizo.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The scheduler's configuration: trigger groups and triggers. The change operations take an
 * operation code: 1 adds, 2 modifies (replaces the entry of that name), 3 removes.
 */
public class QuartzServerConfig implements Serializable
{
	private static final long serialVersionUID = 1L;

	static final int REMOVE = 3;

	TriggerGroupEntry[] triggerGroup = new TriggerGroupEntry[0];
	TriggerEntry[] trigger = new TriggerEntry[0];

	public TriggerGroupEntry[] getTriggerGroup() { return triggerGroup; }
	public void setTriggerGroup(TriggerGroupEntry[] triggerGroup) { this.triggerGroup = triggerGroup == null ? new TriggerGroupEntry[0] : triggerGroup; }
	public TriggerEntry[] getTrigger() { return trigger; }
	public void setTrigger(TriggerEntry[] trigger) { this.trigger = trigger == null ? new TriggerEntry[0] : trigger; }

	/** The triggers of a group, or null if it has none. */
	public TriggerEntry[] getTrigger(String group)
	{
		List<TriggerEntry> l = new ArrayList<TriggerEntry>();
		for (TriggerEntry t : trigger)
		{
			if (group.equals(t.getGroup()))
			{
				l.add(t);
			}
		}
		return l.isEmpty() ? null : l.toArray(new TriggerEntry[l.size()]);
	}

	public TriggerEntry getTrigger(String name, String group)
	{
		for (TriggerEntry t : trigger)
		{
			if (name.equals(t.getName()) && group.equals(t.getGroup()))
			{
				return t;
			}
		}
		return null;
	}

	public TriggerGroupEntry getTriggerGroup(String name)
	{
		for (TriggerGroupEntry g : triggerGroup)
		{
			if (name.equals(g.getName()))
			{
				return g;
			}
		}
		return null;
	}

	/** Adds, modifies or removes the trigger of that name in the entry's group. */
	public void changeTrigger(String name, int op, TriggerEntry entry)
	{
		List<TriggerEntry> l = new ArrayList<TriggerEntry>();
		for (TriggerEntry t : trigger)
		{
			if (!(name.equals(t.getName()) && entry.getGroup().equals(t.getGroup())))
			{
				l.add(t);
			}
		}
		if (op != REMOVE)
		{
			l.add(entry);
		}
		trigger = l.toArray(new TriggerEntry[l.size()]);
	}

	/** Adds, modifies or removes the trigger group of that name. */
	public void changeTriggerGroup(String name, int op, TriggerGroupEntry entry)
	{
		List<TriggerGroupEntry> l = new ArrayList<TriggerGroupEntry>();
		for (TriggerGroupEntry g : triggerGroup)
		{
			if (!name.equals(g.getName()))
			{
				l.add(g);
			}
		}
		if (op != REMOVE)
		{
			l.add(entry);
		}
		triggerGroup = l.toArray(new TriggerGroupEntry[l.size()]);
	}
}
