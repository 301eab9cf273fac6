/*
 * Bridges a MibTable to SNMP. The constructor fixes the version and builds a target template once,
 * and refresh and write turn table reads and changes into PDUs. send routes every answer through
 * one RequestCallback that maps REPORTs and error-status to failures before a ResponseHandler sees
 * it. Reading a table is a Walk, a handler that re-sends from its callback until every column has
 * left its subtree, then replaces the table's entries in index order. The static converters
 * translate between this library's ASN.1 types and those of snmp4j.
 */
package hmi.network.table.snmp;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectType;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.LoginException;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableDataProvider;
import hmi.network.mib.table.MibTableEntry;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.mib.table.TableAsyncCallback;

import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Reads and writes a MibTable over an SnmpChannel. A scalar group is read with one GET of its columns' instances
 * ".0"; a table is walked column by column (GETBULK, or GETNEXT with SNMPv1), its rows found by the instance parts of
 * the OIDs. A write is one SET of the entry's changed values. The SNMP version and security come from the connection
 * properties: snmpVersion (1, 2c or 3), snmpCommunity, snmpUserName, authentication ("MD5", "SHA" or none),
 * authenticationPassword (text or bytes) and privacy (only none).
 */
public class SnmpDataProvider implements MibTableDataProvider
{
    /**
     * Rounds per GETBULK: with n columns, an answer holds up to 10 * n bindings, interleaved
     * column by column.
     */
    private static final int MAX_REPETITIONS = 10;

    private final SnmpChannel channel;
    private final MibTable table;
    private final int version;
    /**
     * A template holding only the version and credentials; the channel copies it for each request
     * and adds the address, timeout and retries.
     */
    private final Target<Address> target;

    @SuppressWarnings("rawtypes")
    public SnmpDataProvider(ClientChannel channel, Map propInfo, MibTable table)
    {
        if (!(channel instanceof SnmpChannel)) {
            throw new IllegalArgumentException("No SNMP channel: " + channel);
        }
        this.channel = (SnmpChannel) channel;
        this.table = table;
        Object versionProp = propInfo.get("snmpVersion");
        // No snmpVersion means 2c. "2" is also read as 2c, and any other text, such as "v2",
        // throws IllegalArgumentException.
        String v = versionProp == null ? "2c" : versionProp.toString().trim();
        if (v.equals("1")) {
            version = SnmpConstants.version1;
        } else if (v.equals("2") || v.equals("2c")) {
            version = SnmpConstants.version2c;
        } else if (v.equals("3")) {
            version = SnmpConstants.version3;
        } else {
            throw new IllegalArgumentException("Unknown snmpVersion " + v);
        }
        if (version == SnmpConstants.version3) {
            target = createUserTarget(propInfo);
        } else {
            // Without snmpCommunity, the community is "public".
            Object community = propInfo.get("snmpCommunity");
            CommunityTarget<Address> communityTarget = new CommunityTarget<>();
            communityTarget.setCommunity(new OctetString(community == null ? "public" : community.toString()));
            communityTarget.setVersion(version);
            target = communityTarget;
        }
    }

    @SuppressWarnings("rawtypes")
    private UserTarget<Address> createUserTarget(Map propInfo)
    {
        // Any non-empty privacy setting is refused, so v3 runs at most at authNoPriv.
        Object privacy = propInfo.get("privacy");
        if (privacy != null && !privacy.toString().isEmpty()) {
            throw new IllegalArgumentException("Unsupported privacy " + privacy);
        }
        OctetString user = new OctetString(String.valueOf(propInfo.get("snmpUserName")));
        Object auth = propInfo.get("authentication");
        OID authProtocol = null;
        // The authentication name is matched ignoring case. Missing or empty means no
        // authentication, and then no password is used even when one is given.
        if ("MD5".equalsIgnoreCase(String.valueOf(auth))) {
            authProtocol = AuthMD5.ID;
        } else if ("SHA".equalsIgnoreCase(String.valueOf(auth))) {
            authProtocol = AuthSHA.ID;
        } else if (auth != null && !auth.toString().isEmpty()) {
            throw new IllegalArgumentException("Unsupported authentication " + auth);
        }
        Object password = propInfo.get("authenticationPassword");
        // A byte[] password is taken as raw bytes, anything else as its string form.
        OctetString authPassword = authProtocol == null ? null
                : password instanceof byte[] ? new OctetString((byte[]) password) : new OctetString(String.valueOf(password));
        // The user is added to the USM of the channel's Snmp session, so messages under this
        // security name can be processed there.
        channel.getSnmp().getUSM().addUser(new UsmUser(user, authProtocol, authPassword, null, null));
        UserTarget<Address> userTarget = new UserTarget<>();
        userTarget.setSecurityName(user);
        userTarget.setSecurityLevel(authProtocol == null ? SecurityLevel.NOAUTH_NOPRIV : SecurityLevel.AUTH_NOPRIV);
        userTarget.setVersion(version);
        return userTarget;
    }

    private PDU createPDU(int type)
    {
        // SNMPv3 needs a ScopedPDU; v1 and v2c use a plain PDU.
        PDU pdu = version == SnmpConstants.version3 ? new ScopedPDU() : new PDU();
        pdu.setType(type);
        return pdu;
    }

    /**
     * Sends the PDU; the handler gets the response PDU unless it carries an error-status, which fails the callback
     * with an ErrorPduException naming the variable at the error-index. A REPORT instead of a response is the agent's
     * security model refusing the message (unknown user, wrong digest): a LoginException of type AUTHORIZATION_FAILED.
     */
    private void send(PDU pdu, final List<String> variableNames, final TableAsyncCallback callback, final ResponseHandler handler)
    {
        channel.sendRequest(new SnmpMessage(pdu, target), new RequestCallback()
        {
            @Override
            public void onResponseReceived(Request request, Response response)
            {
                PDU answer = ((SnmpMessage) response.getMibMessage()).getPDU();
                try {
                    // The REPORT check comes first, so a REPORT's error fields are never read as
                    // an error-status.
                    if (answer.getType() == PDU.REPORT) {
                        callback.onFailure(new LoginException(LoginException.Type.AUTHORIZATION_FAILED));
                    } else if (answer.getErrorStatus() != PDU.noError && !handler.acceptsError(answer)) {
                        int errorIndex = answer.getErrorIndex();
                        // The error-index counts from 1 over the bindings in request order: index
                        // 2 with names [a, b, c] gives "b". Index 0 or an index beyond the list
                        // gives null.
                        String name = errorIndex > 0 && errorIndex <= variableNames.size() ? variableNames.get(errorIndex - 1) : null;
                        callback.onFailure(new ErrorPduException(answer.getErrorStatus(), name));
                    } else {
                        handler.handle(answer);
                    }
                } catch (RuntimeException ex) {
                    callback.onFailure(ex);
                }
            }

            @Override
            public void onError(Request request, Exception exception)
            {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Receives a response PDU that has passed the REPORT and error-status checks in send.
     */
    private interface ResponseHandler
    {
        void handle(PDU response);

        default boolean acceptsError(PDU response)
        {
            return false;
        }
    }

    @Override
    public void refresh(final TableAsyncCallback callback)
    {
        MibAttribute parent = table.getParentAttribute();
        // A column is read only if the parent marks it accessible and it is the very object the
        // parent holds under that name, compared by identity.
        Set<String> accessible = new HashSet<>(Arrays.asList(parent.getAccessibleLeafObjects()));
        final List<ObjectType> columns = new ArrayList<>();
        for (ObjectType column : table.getAttributes()) {
            if (accessible.contains(column.getName()) && parent.getChild(column.getName()) == column) {
                columns.add(column);
            }
        }
        if (!parent.isEntry()) {
            refreshScalars(columns, callback);
        } else {
            // stored keeps the columns asked for. A column added below is walked only to find the
            // rows, and its values are not set on the entries.
            Set<ObjectType> stored = new HashSet<>(columns);
            if (columns.isEmpty() && accessible.size() > 0) {
                // only index columns asked for: the rows are found by walking another column
                columns.add(parent.getChild(parent.getAccessibleLeafObjects()[0]));
            }
            new Walk(columns, stored, callback).next();
        }
    }

    private void refreshScalars(final List<ObjectType> columns, final TableAsyncCallback callback)
    {
        // One binding per column, with instance .0. The names follow the same order, so an
        // error-index names the right column.
        PDU pdu = createPDU(PDU.GET);
        List<String> names = new ArrayList<>();
        for (ObjectType column : columns) {
            pdu.add(new VariableBinding(toOID(column, new Oid(0))));
            names.add(column.getName());
        }
        send(pdu, names, callback, response -> {
            MibTableEntry entry = table.createEntry(new Oid(0));
            // Bindings pair with columns by position, up to the shorter list. Values are stored as
            // returned, so a missing instance is stored as NoSuchInstance or NoSuchObject.
            for (int i = 0; i < columns.size() && i < response.size(); i++) {
                entry.setReceivedValue(columns.get(i).getName(), toASN1(response.get(i).getVariable()));
            }
            List<MibTableEntry> entries = new ArrayList<>();
            entries.add(entry);
            // The single entry with index 0 replaces all earlier entries of the table.
            table.setEntries(entries);
            callback.onSuccess();
        });
    }

    /**
     * Walks the columns side by side until each has left its subtree.
     */
    private class Walk implements ResponseHandler
    {
        /**
         * Columns still inside their subtree. Each round asks for these only, and their order
         * fixes which binding belongs to which column.
         */
        private final List<ObjectType> active;
        private final Set<ObjectType> stored;
        private final TableAsyncCallback callback;
        /**
         * The last OID returned per column, starting at the bare column OID so that the first
         * GETNEXT or GETBULK returns its first instance.
         */
        private final Map<ObjectType, OID> cursor = new HashMap<>();
        /**
         * Entries by row index. A row seen in several columns is created once, and the map's order
         * gives the final entry order.
         */
        private final TreeMap<Oid, MibTableEntry> rows = new TreeMap<>();

        Walk(List<ObjectType> columns, Set<ObjectType> stored, TableAsyncCallback callback)
        {
            this.active = new ArrayList<>(columns);
            this.stored = stored;
            this.callback = callback;
            for (ObjectType column : columns) {
                cursor.put(column, toOID(column, null));
            }
        }

        void next()
        {
            // The walk ends only here, after every column has finished; the table is then replaced
            // in one step.
            if (active.isEmpty()) {
                table.setEntries(new ArrayList<>(rows.values()));
                callback.onSuccess();
                return;
            }
            // SNMPv1 has no GETBULK, so it advances one instance per column per round.
            PDU pdu = createPDU(version == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK);
            List<String> names = new ArrayList<>();
            for (ObjectType column : active) {
                pdu.add(new VariableBinding(cursor.get(column)));
                names.add(column.getName());
            }
            if (pdu.getType() == PDU.GETBULK) {
                pdu.setMaxRepetitions(MAX_REPETITIONS);
                // No non-repeaters: every binding repeats.
                pdu.setNonRepeaters(0);
            }
            // The walk passes itself as the handler, so each answer leads to handle, which calls
            // next again; each round is a new request.
            send(pdu, names, callback, this);
        }

        /**
         * With SNMPv1 the end of the MIB view is the error noSuchName.
         */
        @Override
        public boolean acceptsError(PDU response)
        {
            return version == SnmpConstants.version1 && response.getErrorStatus() == PDU.noSuchName;
        }

        @Override
        public void handle(PDU response)
        {
            if (response.getErrorStatus() == PDU.noSuchName) {
                // Under SNMPv1 GETNEXT, the error-index marks the column that ran past the end of
                // the view. With active [A, B] and index 2, B is dropped and A is asked again from
                // its cursor.
                active.remove(response.getErrorIndex() - 1);
                next();
                return;
            }
            // Binding i belongs to column i % n. With columns A and B, an answer A.1, B.1, A.2,
            // B.2 gives rows 1 and 2 for A and rows 1 and 2 for B.
            int n = active.size();
            Set<ObjectType> finished = new HashSet<>();
            for (int i = 0; i < response.size(); i++) {
                ObjectType column = active.get(i % n);
                // Once a column has finished, its later repetitions in the same answer are
                // skipped.
                if (finished.contains(column)) {
                    continue;
                }
                VariableBinding vb = response.get(i);
                OID prefix = toOID(column, null);
                // A column finishes on an exception value such as endOfMibView, on an OID outside
                // its subtree, on the bare column OID, or on an OID not after its cursor. The last
                // check stops an agent that does not advance from looping the walk.
                if (vb.isException() || !vb.getOid().startsWith(prefix) || vb.getOid().size() == prefix.size()
                        || vb.getOid().compareTo(cursor.get(column)) <= 0) {
                    finished.add(column);
                    continue;
                }
                cursor.put(column, vb.getOid());
                // The OID part after the column OID is the row index: column 1.3.6.1.2.1.2.2.1.2
                // and answer 1.3.6.1.2.1.2.2.1.2.7 give index 7.
                int[] suffix = Arrays.copyOfRange(vb.getOid().getValue(), prefix.size(), vb.getOid().size());
                Oid index = toOid(suffix);
                MibTableEntry entry = rows.get(index);
                if (entry == null) {
                    entry = table.createEntry(index);
                    rows.put(index, entry);
                }
                if (stored.contains(column)) {
                    entry.setReceivedValue(column.getName(), toASN1(vb.getVariable()));
                }
            }
            // An empty answer ends every active column, so the walk cannot repeat the same request
            // forever.
            if (response.size() == 0) {
                finished.addAll(active);
            }
            // Columns are removed only after the loop, because removing them inside it would shift
            // the i % n pairing.
            active.removeAll(finished);
            next();
        }
    }

    @Override
    public void write(MibTableEntry entry, final TableAsyncCallback callback)
    {
        Map<String, ASN1Class> changed = entry.getChangedValues();
        if (changed.isEmpty()) {
            callback.onSuccess();
            return;
        }
        PDU pdu = createPDU(PDU.SET);
        List<String> names = new ArrayList<>();
        // One SET binding per changed value, at the entry's index. The names keep the same order
        // so that an error-index maps back to the column name; the response's bindings are not
        // read.
        for (Map.Entry<String, ASN1Class> value : changed.entrySet()) {
            ObjectType column = table.getAttribute(value.getKey());
            pdu.add(new VariableBinding(toOID(column, entry.getIndex()), toVariable(value.getValue())));
            names.add(value.getKey());
        }
        send(pdu, names, callback, response -> callback.onSuccess());
    }

    /**
     * @return the OID of the column, followed by the instance index if one is given
     */
    private static OID toOID(ObjectType column, Oid index)
    {
        Oid oid = column.getOid();
        if (oid == null) {
            throw new IllegalStateException("The MIB gives no OID for " + column.getFullyQualifiedName());
        }
        // Node values are cast to int, as snmp4j's OID stores them. A node above 2147483647 ends
        // up negative, and toOid reads it back.
        int size = oid.getSize() + (index == null ? 0 : index.getSize());
        int[] nodes = new int[size];
        for (int i = 0; i < size; i++) {
            nodes[i] = (int) (i < oid.getSize() ? oid.getNodeAt(i) : index.getNodeAt(i - oid.getSize()));
        }
        return new OID(nodes);
    }

    private static Oid toOid(int[] nodes)
    {
        long[] value = new long[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            // Masking reads each int as an unsigned 32-bit value, so -1 becomes 4294967295.
            value[i] = nodes[i] & 0xffffffffL;
        }
        return new Oid(value);
    }

    /**
     * Maps this library's values onto snmp4j variables of the same SMI type; a type not listed
     * throws IllegalArgumentException.
     */
    static Variable toVariable(ASN1Class value)
    {
        if (value instanceof Integer32) {
            return new org.snmp4j.smi.Integer32(((Integer32) value).getValue());
        } else if (value instanceof hmi.network.base.asn1.OctetString) {
            return new OctetString(((hmi.network.base.asn1.OctetString) value).getBytes());
        } else if (value instanceof Oid) {
            Oid oid = (Oid) value;
            int[] nodes = new int[oid.getSize()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = (int) oid.getNodeAt(i);
            }
            return new OID(nodes);
        } else if (value instanceof IpAddress) {
            return new org.snmp4j.smi.IpAddress(((IpAddress) value).getHostAddress());
        } else if (value instanceof Counter) {
            return new Counter32(((Counter) value).longValue());
        } else if (value instanceof Gauge) {
            return new Gauge32(((Gauge) value).longValue());
        } else if (value instanceof TimeTicks) {
            return new org.snmp4j.smi.TimeTicks(((TimeTicks) value).longValue());
        } else if (value instanceof hmi.network.base.asn1.Counter64) {
            return new Counter64(((hmi.network.base.asn1.Counter64) value).getValue().longValue());
        } else if (value instanceof ASN1Null) {
            return new Null();
        }
        throw new IllegalArgumentException("No SNMP type for " + value.getClass().getSimpleName());
    }

    static ASN1Class toASN1(Variable variable)
    {
        // Dispatches on the SMI syntax tag. Opaque is read as an octet string, and any tag not
        // listed, including Null, becomes ASN1Null.
        switch (variable.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER:
                return Integer32.valueOf(variable.toInt());
            case SMIConstants.SYNTAX_OCTET_STRING:
            case SMIConstants.SYNTAX_OPAQUE:
                return new hmi.network.base.asn1.OctetString(((OctetString) variable).getValue());
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                return toOid(((OID) variable).getValue());
            case SMIConstants.SYNTAX_IPADDRESS:
                try {
                    // Goes through the dotted text form; an UnknownHostException becomes an
                    // IllegalArgumentException.
                    return IpAddress.parse(((org.snmp4j.smi.IpAddress) variable).getInetAddress().getHostAddress());
                } catch (UnknownHostException ex) {
                    throw new IllegalArgumentException(ex);
                }
            case SMIConstants.SYNTAX_COUNTER32:
                return Counter.valueOf(variable.toLong());
            case SMIConstants.SYNTAX_GAUGE32:
                return Gauge.valueOf(variable.toLong());
            case SMIConstants.SYNTAX_TIMETICKS:
                return TimeTicks.valueOf(variable.toLong());
            case SMIConstants.SYNTAX_COUNTER64:
                // toLong returns the 64 bits as signed. Reading them as unsigned keeps large
                // counters positive, so -1 becomes 18446744073709551615.
                return hmi.network.base.asn1.Counter64.valueOf(new BigInteger(Long.toUnsignedString(variable.toLong())));
            case SMIConstants.EXCEPTION_NO_SUCH_OBJECT:
                return NoSuchObject.INSTANCE;
            case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE:
            // noSuchInstance and endOfMibView both become NoSuchInstance.
            case SMIConstants.EXCEPTION_END_OF_MIB_VIEW:
                return NoSuchInstance.INSTANCE;
            default:
                return ASN1Null.INSTANCE;
        }
    }
}
