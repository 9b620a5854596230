package DalmeTix.Commands;

public abstract class CommandBase<TResult> implements Runnable
{

    /**
     *  Result of evaluation is stored here
     */
    protected TResult __Result = null;

    //region -- Public functions --

    public TResult Result()
    {
        return __Result;
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("Implement in child classes.");
    }
    //endregion
}
