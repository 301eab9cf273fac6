package hmi.network.mib.table;

/**
 * Receives the outcome of MibTable.refresh and MibTableEntry.write: exactly one of the two methods is called.
 */
public interface TableAsyncCallback
{
    void onSuccess();

    /**
     * A missing data provider or missing index columns are reported here, not thrown.
     */
    void onFailure(Exception caught);
}
