package hmi.network.sql_lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.callback.SyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;
import hmi.network.mib.ObjectName;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * jdbc:ocf over MibTables handed in by the caller: queries, changes, parameters, callbacks.
 */
class MibConnectionOcfTest {

    /** Two tables with a RowStatus column each: ports, and VLANs that name a port. */
    static final String TEST_MIB = "<Mibs><MIB name=\"TEST-SQL-MIB\">"
            + "<Import module=\"SNMPv2-TC\" symbols=\"DisplayString RowStatus\"/>"
            + "<ObjectIdentifier name=\"testSql\" parent=\"experimental\" oid=\"1.3.6.1.3.99\"/>"
            + "<ObjectType name=\"portTable\" parent=\"testSql\" oid=\"1.3.6.1.3.99.1\" access=\"not-accessible\"/>"
            + "<ObjectType name=\"portEntry\" parent=\"portTable\" oid=\"1.3.6.1.3.99.1.1\" access=\"not-accessible\"><Index name=\"portIndex\"/></ObjectType>"
            + "<ObjectType name=\"portIndex\" parent=\"portEntry\" oid=\"1.3.6.1.3.99.1.1.1\" access=\"not-accessible\"><Syntax type=\"Integer32\"/></ObjectType>"
            + "<ObjectType name=\"portName\" parent=\"portEntry\" oid=\"1.3.6.1.3.99.1.1.2\" access=\"read-create\"><Syntax type=\"DisplayString\"/></ObjectType>"
            + "<ObjectType name=\"portSpeed\" parent=\"portEntry\" oid=\"1.3.6.1.3.99.1.1.3\" access=\"read-create\"><Syntax type=\"Integer32\"/></ObjectType>"
            + "<ObjectType name=\"portStatus\" parent=\"portEntry\" oid=\"1.3.6.1.3.99.1.1.4\" access=\"read-create\"><Syntax type=\"RowStatus\"/></ObjectType>"
            + "<ObjectType name=\"vlanTable\" parent=\"testSql\" oid=\"1.3.6.1.3.99.2\" access=\"not-accessible\"/>"
            + "<ObjectType name=\"vlanEntry\" parent=\"vlanTable\" oid=\"1.3.6.1.3.99.2.1\" access=\"not-accessible\"><Index name=\"vlanId\"/></ObjectType>"
            + "<ObjectType name=\"vlanId\" parent=\"vlanEntry\" oid=\"1.3.6.1.3.99.2.1.1\" access=\"not-accessible\"><Syntax type=\"Integer32\"/></ObjectType>"
            + "<ObjectType name=\"vlanName\" parent=\"vlanEntry\" oid=\"1.3.6.1.3.99.2.1.2\" access=\"read-create\"><Syntax type=\"DisplayString\"/></ObjectType>"
            + "<ObjectType name=\"vlanPort\" parent=\"vlanEntry\" oid=\"1.3.6.1.3.99.2.1.3\" access=\"read-create\"><Syntax type=\"Integer32\"/></ObjectType>"
            + "<ObjectType name=\"vlanStatus\" parent=\"vlanEntry\" oid=\"1.3.6.1.3.99.2.1.4\" access=\"read-create\"><Syntax type=\"RowStatus\"/></ObjectType>"
            + "</MIB></Mibs>";

    static Mib loadMib() throws Exception {
        Mib mib = new Mib();
        MibUtils.DataResource resource = name -> "TEST-SQL-MIB".equals(name)
                ? new ByteArrayInputStream(TEST_MIB.getBytes(StandardCharsets.UTF_8)) : MibUtils.STANDARD_MIBS.open(name);
        MibUtils.load(mib, resource, "TEST-SQL-MIB");
        return mib;
    }

    /** rows: index, name, number (speed or port) */
    static MibTable table(Mib mib, String entry, String prefix, int[][] rows) {
        MibTable table = new MibTable(mib, new ObjectName(entry, "TEST-SQL-MIB"));
        for (int[] row : rows) {
            MibTableEntry e = table.createTableEntry(Integer32.valueOf(row[0]));
            e.setValue(prefix + "Name", OctetString.valueOf(prefix.charAt(0) + "" + row[0]));
            e.setValue(prefix.equals("port") ? "portSpeed" : "vlanPort", Integer32.valueOf(row[1]));
            e.setValue(prefix + "Status", Integer32.valueOf(1));
            table.addEntry(e);
        }
        return table;
    }

    /** ports 1..3 (p1..p3, speeds 100..300); VLANs 10, 20 on port 1, 30 on port 2, 40 on port 9 */
    static List<MibTable> tables(Mib mib) {
        return new ArrayList<>(Arrays.asList(table(mib, "portEntry", "port", new int[][] {{1, 100}, {2, 200}, {3, 300}}),
                table(mib, "vlanEntry", "vlan", new int[][] {{10, 1}, {20, 1}, {30, 2}, {40, 9}})));
    }

    static Map<String, Object> info(Mib mib, List<MibTable> tables) {
        Map<String, Object> info = new HashMap<>();
        info.put(MibConnection.PROP_MIB, mib);
        info.put(MibConnection.PROP_TABLES, tables);
        return info;
    }

    /** the rows of a result as lines of space separated values */
    static String rows(NavigableResultSet rs) {
        StringBuilder sb = new StringBuilder();
        for (NavigableResultSet.Entry e : rs.getEntryList()) {
            sb.append(e).append(";");
        }
        return sb.toString();
    }

    /** a query in the callback form: the rows of its result */
    static String query(MibStatement s, String sql) throws Exception {
        SyncCallback<String> selected = new SyncCallback<>();
        s.executeQuery(sql, new MibStatement.SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> result) {
                selected.onSuccess(rows(result.get(0)));
            }

            @Override
            public void onFailure(Exception ex) {
                selected.onFailure(ex);
            }
        });
        selected.run();
        return selected.getResult();
    }

    /** a change in the callback form: its first update count */
    static Integer dml(MibStatement s, String sql) throws Exception {
        return dml(s, sql, new Properties());
    }

    static Integer dml(MibStatement s, String sql, Properties properties) throws Exception {
        SyncCallback<Integer> done = new SyncCallback<>();
        s.execute(sql, properties, new MibStatement.DmlCB() {
            @Override
            public void onOk(Integer... updateCount) {
                done.onSuccess(updateCount[0]);
            }

            @Override
            public void onFailure(Exception ex) {
                done.onFailure(ex);
            }
        });
        done.run();
        return done.getResult();
    }

    @Test
    void queriesChangesParametersAndCallbacks() throws Exception {
        Mib mib = loadMib();
        List<MibTable> tables = tables(mib);
        MibConnection c = MibConnection.getConnection("jdbc:ocf:", new AuthenticationScheme(null, null), info(mib, tables));
        MibStatement st = c.createStatement();

        assertEquals("p3 300;p2 200;", rows(st.executeQuery("select portName, portSpeed from portEntry where portSpeed > 100 order by portSpeed desc")));
        assertEquals("p1 v10;p2 v30;", rows(st.executeQuery( // a join takes the first matching row
                "select p.portName, v.vlanName from portEntry p join vlanEntry v on v.vlanPort = p.portIndex order by vlanName")));
        assertEquals("p2;", rows(st.executeQuery("select portName from portEntry where portIndex = (select vlanPort from vlanEntry where vlanId = 30)")));
        assertEquals("1 2;2 1;3 0;", rows(st.executeQuery("select portIndex, (select count(*) from vlanEntry where vlanPort = portIndex) as n from portEntry")));
        assertEquals("a 1;b \"x\";", rows(st.executeQuery("select * from json_each('{\"a\":1,\"b\":\"x\"}')")));

        // the statements change the tables handed in
        assertEquals(1, st.execute("insert into portEntry (portIndex, portName, portSpeed) values (4, 'p4', 400)"));
        assertEquals(2, st.execute("update portEntry set portName = 'fast' where portSpeed > 250"));
        assertEquals(2, st.execute("delete from vlanEntry where vlanPort = 1"));
        MibTable ports = tables.get(0);
        assertEquals(4, ports.getEntryList().size());
        assertEquals("fast", ((OctetString) ports.getEntryAt(3).getValue("portName")).toUTF8String());
        assertEquals(Integer32.valueOf(4), ports.getEntryAt(3).getValue("portStatus")); // createAndGo
        assertEquals(2, tables.get(1).getEntryList().size());

        PreparedMibStatement update = c.prepareStatement("update portEntry set portName = ? where portIndex = ?");
        update.setString(1, "uplink");
        update.setInt(2, 1);
        assertEquals(1, update.executeUpdate());
        PreparedMibStatement query = c.prepareStatement("select portIndex from portEntry where portName = ?");
        query.setString(1, "uplink");
        assertEquals("1;", rows(query.executeQuery()));
        query.setString(1, "fast");
        assertEquals("3;4;", rows(query.executeQuery()));

        // callback forms: connection, query and update
        Map<String, Object> info = info(mib, tables);
        info.put(MibConnection.PROP_DOC_HELPER, new XmlJavaDocHelper());
        SyncCallback<MibConnection> connected = new SyncCallback<>();
        MibConnection.getConnection("jdbc:ocf:", new AuthenticationScheme(null, null), info, connected);
        connected.run();
        assertEquals(1, dml(connected.getResult().createStatement(), "update vlanEntry set vlanName = 'x' where vlanId = 40"));
        assertEquals("x;", query(connected.getResult().createStatement(), "select vlanName from vlanEntry where vlanId = 40"));
    }

    static MibConnection connect() throws Exception {
        Mib mib = loadMib();
        return MibConnection.getConnection("jdbc:ocf:", new AuthenticationScheme(null, null), info(mib, tables(mib)));
    }

    @Test
    void aJoinOfATableFunctionIsASyntaxError() throws Exception {
        SQLSyntaxErrorException e = assertThrows(SQLSyntaxErrorException.class, () -> connect().createStatement().executeQuery(
                "select p.portName from portEntry p join json_each('{\"a\":1}') j on j.value = p.portIndex"));
        assertEquals(VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode(), e.getErrorCode());
    }

    @Test
    void aColumnIsFoundPastAnExpression() throws Exception {
        SelectStmt select = connect().getSQLProcessor().computeSingleChecked("select portSpeed + portIndex as s, portName from portEntry", SelectStmt.class);
        assertEquals("portName", select.getVariableName("portName"));
    }

    @Test
    void aBitSetIsWrittenAsTheBytesItNeeds() throws Exception {
        MibStatement st = connect().createStatement();
        BitSet bits = new BitSet();
        bits.set(1);
        bits.set(7); // 0x41
        assertEquals(1, st.execute("insert into portEntry " + SQLUtils.toInsertString(Arrays.asList(new Pair("portIndex", 5), new Pair("portName", bits)))));
        assertEquals("A;", rows(st.executeQuery("select portName from portEntry where portIndex = 5")));
    }

    @Test
    void cursorMovesAndNullValues() throws Exception {
        MibStatement st = connect().createStatement();
        NavigableResultSet rs = st.executeQuery("select p.portName, v.vlanName from portEntry p left join vlanEntry v on v.vlanPort = p.portIndex");
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertTrue(rs.first());
        assertEquals(1, rs.getRow());
        assertFalse(rs.absolute(4)); // three rows
        assertTrue(rs.absolute(3));
        assertTrue(rs.last()); // already on the last row
        assertEquals(3, rs.getRow());
        assertEquals("p3", rs.getString("portName"));
        assertNull(rs.getString("vlanName")); // port 3 has no VLAN
    }

    @Test
    void columnSubSelectWithoutRowsIsNull() throws Exception {
        MibStatement st = connect().createStatement();
        assertEquals("1 Null;2 Null;3 Null;", rows(st.executeQuery("select portIndex, (select vlanName as v from vlanEntry where vlanId = 50) from portEntry")));
    }

    @Test
    void jsonFunctionsOnUnevenAndNumericValues() throws Exception {
        MibStatement st = connect().createStatement();
        assertEquals("1.5 2;", rows(st.executeQuery("select * from json_to_recordset('[{\"a\":1.5,\"b\":2}]') as r(a text, b text)")));
        assertEquals("1 3;2 Null;", rows(st.executeQuery("select json_array_elements('[{\"n\":1},{\"n\":2}]'::json)->>'n' as a,"
                + " json_array_elements('[{\"n\":3}]'::json)->>'n' as b")));
    }
}
