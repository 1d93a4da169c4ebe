package zenvizo.manager;

/**
 * Told of the state changes of the objects of a pool.
 */
public interface PoolListener
{
    public void poolStateChanged(StateEvent evt);
}
