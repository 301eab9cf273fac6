/*
 * Builds a two-row sysORTable in memory, opens a jdbc:ocf connection on it and prints the table
 * before and after an UPDATE of one row. The connection is closed at the end.
 */
package hmi.network.sql_lite.example;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.NavigableResultSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SQL layer on a table held in memory (jdbc:ocf): the sysORTable of the shipped SNMPv2-MIB
 * with two rows, read with a SELECT, changed with an UPDATE and read again.
 */
public class OcfExample
{
    public static void main(String[] args) throws Exception
    {
        Mib mib = new Mib();
        // The MIB must hold SNMPv2-MIB before the table is created, because the table is built
        // from its sysOREntry definition.
        MibUtils.load(mib, MibUtils.STANDARD_MIBS, "SNMPv2-MIB");

        MibTable table = new MibTable(mib, new ObjectName("sysOREntry", "SNMPv2-MIB"));
        String[] descriptions = {"The MIB module for SNMP entities", "The MIB module for the IP protocol"};
        // Rows get indexes 1 and 2. Row i gets sysORID 1.3.6.1.6.3.1.i and sysORUpTime 100 * i
        // ticks, so 100 and 200.
        for (int i = 1; i <= descriptions.length; i++) {
            MibTableEntry entry = table.createTableEntry(Integer32.valueOf(i));
            entry.setValue("sysORID", new Oid("1.3.6.1.6.3.1." + i));
            entry.setValue("sysORDescr", OctetString.valueOf(descriptions[i - 1]));
            entry.setValue("sysORUpTime", TimeTicks.valueOf(100L * i));
            table.addEntry(entry);
        }

        // The connection reads its MIB and its tables from these properties; the
        // AuthenticationScheme gets null for both of its arguments.
        Map<String, Object> info = new HashMap<>();
        info.put(MibConnection.PROP_MIB, mib);
        info.put(MibConnection.PROP_TABLES, Collections.singletonList(table));
        MibConnection connection = MibConnection.getConnection("jdbc:ocf:", new AuthenticationScheme(null, null), info);
        MibStatement statement = connection.createStatement();

        String select = "select sysORIndex, sysORDescr from sysOREntry order by sysORIndex";
        print(statement.executeQuery(select));
        // Only the row with sysORIndex 2 matches, so the second SELECT shows the new description
        // there and row 1 unchanged. The printed count is whatever execute returns.
        Object count = statement.execute("update sysOREntry set sysORDescr = 'Changed by SQL' where sysORIndex = 2");
        System.out.println("updated rows: " + count);
        print(statement.executeQuery(select));
        connection.close();
    }

    private static void print(NavigableResultSet rs) throws Exception
    {
        // next() moves over the rows in the order that the SELECT's order by sysORIndex sets.
        while (rs.next()) {
            System.out.println(rs.getInt("sysORIndex") + " | " + rs.getString("sysORDescr"));
        }
    }
}
