package hmi.network.ocf;

import hmi.network.mib.table.MibTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A device configuration held as MIB tables (the content of a data log file).
 */
public class OCFConfig
{
    private final List<MibTable> tables;

    public OCFConfig(List<MibTable> tables)
    {
        // A copy, so later changes to the caller's list do not reach the config. getTables hands
        // out this inner list itself.
        this.tables = new ArrayList<>(tables);
    }

    public List<MibTable> getTables()
    {
        return tables;
    }
}
