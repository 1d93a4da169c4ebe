package zenvizo.manager;

import java.util.EventObject;

/**
 * A change of state of a pooled object, or of the pool itself.
 * Ids: 1 idle, 2 removed, 3 error, 4 used, 5 pool removed.
 */
public class StateEvent extends EventObject
{
    int id;
    transient AbstractPool pool;

    public StateEvent(int id, Object source)
    {
        super(source);
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /** The pool the object belongs to. */
    public void setPool(AbstractPool pool)
    {
        this.pool = pool;
    }

    public AbstractPool getPool()
    {
        return pool;
    }

    public String toString()
    {
        return getClass().getName() + "[id=" + id + ",source=" + getSource() + "]";
    }
}
