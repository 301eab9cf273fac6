package hmi.network.mib.table;

/**
 * Reads a MibTable's rows from a device and writes its changed values back.
 */
public interface MibTableDataProvider
{
    /**
     * Reads the table's columns and replaces its entries (MibTable.setEntries).
     */
    void refresh(TableAsyncCallback callback);

    /**
     * Sends the entry's changed values (MibTableEntry.getChangedValues).
     */
    void write(MibTableEntry entry, TableAsyncCallback callback);
}
