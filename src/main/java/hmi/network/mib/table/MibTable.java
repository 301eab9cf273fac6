package hmi.network.mib.table;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of a conceptual table (an entry object) or the one row of a scalar group, limited to some of its columns.
 * A data provider reads the rows from a device (refresh) and writes changed values back (MibTableEntry.write). The
 * index values of a row are part of its instance OID (RFC 2578, 7.7): a scalar group's one row has the index 0.
 */
public class MibTable
{
    /**
     * The error-status values of an SNMP response PDU (RFC 3416).
     */
    public enum SnmpErrorTag
    {
        /**
         * Each id is the error-status number on the wire; getById finds tags by it, so the ids
         * must stay as they are.
         */
        NO_ERROR(0, "noError"),
        TOO_BIG(1, "tooBig"),
        NO_SUCH_NAME(2, "noSuchName"),
        BAD_VALUE(3, "badValue"),
        READ_ONLY(4, "readOnly"),
        GEN_ERR(5, "genErr"),
        NO_ACCESS(6, "noAccess"),
        WRONG_TYPE(7, "wrongType"),
        WRONG_LENGTH(8, "wrongLength"),
        WRONG_ENCODING(9, "wrongEncoding"),
        WRONG_VALUE(10, "wrongValue"),
        NO_CREATION(11, "noCreation"),
        INCONSISTENT_VALUE(12, "inconsistentValue"),
        RESOURCE_UNAVAILABLE(13, "resourceUnavailable"),
        COMMIT_FAILED(14, "commitFailed"),
        UNDO_FAILED(15, "undoFailed"),
        AUTHORIZATION_ERROR(16, "authorizationError"),
        NOT_WRITABLE(17, "notWritable"),
        INCONSISTENT_NAME(18, "inconsistentName");

        private final int id;
        private final String name;

        SnmpErrorTag(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        /**
         * @return the tag of this error-status, or null for a value RFC 3416 does not define
         */
        public static SnmpErrorTag getById(int id)
        {
            // A linear search over the 19 tags; a status outside them gives null, not an
            // exception.
            for (SnmpErrorTag tag : values()) {
                if (tag.id == id) {
                    return tag;
                }
            }
            return null;
        }
    }

    /**
     * The instance suffix of every scalar: the single node 0.
     */
    private static final Oid SCALAR_INDEX = new Oid(0);

    private final MibAttribute parent;
    private final ObjectType[] attributes;
    private final List<ObjectType> indexAttributes = new ArrayList<>();
    /**
     * Not final: setEntries replaces the whole list with a copy.
     */
    private List<MibTableEntry> entries = new ArrayList<>();
    private MibTableDataProvider dataProvider;

    /**
     * A table with all columns of the entry or scalar group.
     */
    public MibTable(Mib mib, ObjectName tableName)
    {
        this(mib, tableName, null);
    }

    /**
     * @param tableName an entry object or a scalar group
     * @param columnNames the columns the table holds: columns of the entry or its index columns
     * @throws AttributeNotDefinedException if the MIB does not know the table or a column
     */
    public MibTable(Mib mib, ObjectName tableName, String[] columnNames)
    {
        parent = mib.getMibAttribute(tableName);
        if (parent == null) {
            throw new AttributeNotDefinedException(tableName.toString());
        }
        if (parent.isEntry()) {
            ObjectType entry = (ObjectType) parent;
            // An entry without its own INDEX uses the index list of the entry it augments.
            List<String> indexNames = entry.getIndexList().isEmpty() ? entry.getAugmentedIndexList() : entry.getIndexList();
            for (String indexName : indexNames) {
                // Resolved through the whole MIB definition, so index columns defined by another
                // entry are found too.
                ObjectType index = parent.getMIBDefintion().resolveObjectType(indexName);
                if (index == null) {
                    throw new AttributeNotDefinedException(indexName);
                }
                indexAttributes.add(index);
            }
        }
        // Without column names, the table holds every leaf object of the entry or group.
        String[] names = columnNames == null ? parent.getAllLeafObjects() : columnNames;
        attributes = new ObjectType[names.length];
        for (int i = 0; i < names.length; i++) {
            // getAttribute also finds index columns, so a name may be an index column defined
            // elsewhere; the first unknown name stops the constructor.
            attributes[i] = getAttribute(names[i]);
            if (attributes[i] == null) {
                throw new AttributeNotDefinedException(names[i]);
            }
        }
    }

    public String getName()
    {
        return parent.getName();
    }

    /**
     * @return the entry object or scalar group
     */
    public MibAttribute getParentAttribute()
    {
        return parent;
    }

    /**
     * @return the columns the table holds
     */
    public ObjectType[] getAttributes()
    {
        // A copy, so callers cannot change the columns the table holds.
        return attributes.clone();
    }

    /**
     * @return the column of this name, a child of the entry or one of its index columns; null if there is none
     */
    public ObjectType getAttribute(String name)
    {
        ObjectType child = parent.getChild(name);
        return child != null ? child : getIndexAttribute(name);
    }

    /**
     * @return the index column of this name, also one that another entry defines (AUGMENTS, external index); null if
     *         the column is no index column
     */
    public ObjectType getIndexAttribute(String name)
    {
        for (ObjectType index : indexAttributes) {
            if (index.getName().equals(name)) {
                return index;
            }
        }
        return null;
    }

    /**
     * @return the index columns in INDEX order; empty for a scalar group
     */
    public List<ObjectType> getIndexAttributes()
    {
        return Collections.unmodifiableList(indexAttributes);
    }

    /**
     * Narrower than getAttribute: a child of the entry that the table does not hold is no column
     * here, so getValue and setValue reject it.
     */
    boolean isColumn(String name)
    {
        for (ObjectType attribute : attributes) {
            if (attribute.getName().equals(name)) {
                return true;
            }
        }
        return getIndexAttribute(name) != null;
    }

    public void setDataProvider(MibTableDataProvider dataProvider)
    {
        this.dataProvider = dataProvider;
    }

    MibTableDataProvider getDataProvider()
    {
        return dataProvider;
    }

    /**
     * Reads the rows from the device through the data provider.
     */
    public void refresh(TableAsyncCallback callback)
    {
        // Reported through the callback, not thrown, so callers handle all failures in one place.
        if (dataProvider == null) {
            callback.onFailure(new IllegalStateException("No data provider for " + getName()));
        } else {
            dataProvider.refresh(callback);
        }
    }

    /**
     * A new row, not yet in the table. A scalar group's row has its index at once; a table row gets it from the
     * given index values (in INDEX order) or, without them, once all its index columns are set.
     *
     * @throws IllegalArgumentException if values are given but not one for each index column
     */
    public MibTableEntry createTableEntry(ASN1Class... index)
    {
        MibTableEntry entry = new MibTableEntry(this);
        if (!parent.isEntry()) {
            // A scalar row always gets index 0; any index values passed are ignored.
            entry.setIndex(SCALAR_INDEX);
        } else if (index.length > 0) {
            // Values are matched to index columns by position, so a partial set cannot be placed.
            if (index.length != indexAttributes.size()) {
                throw new IllegalArgumentException(getName() + " has " + indexAttributes.size() + " index columns, not " + index.length);
            }
            for (int i = 0; i < index.length; i++) {
                // Stored in the row as well, so getValue returns the index columns of a new row.
                entry.setIndexValue(indexAttributes.get(i).getName(), index[i]);
            }
            entry.setIndex(encodeIndex(index));
        }
        return entry;
    }

    /**
     * A new row, not yet in the table, with the index of an instance OID; its index columns hold the values decoded
     * from it.
     *
     * @throws IllegalArgumentException if the OID is no index of this table
     */
    public MibTableEntry createEntry(Oid index)
    {
        MibTableEntry entry = new MibTableEntry(this);
        if (parent.isEntry()) {
            // decodeIndex throws IllegalArgumentException for an OID that does not fit the index
            // columns.
            ASN1Class[] values = decodeIndex(index);
            for (int i = 0; i < values.length; i++) {
                entry.setIndexValue(indexAttributes.get(i).getName(), values[i]);
            }
        } else if (!SCALAR_INDEX.equals(index)) {
            throw new IllegalArgumentException("No scalar instance: " + index);
        }
        // The given OID is kept as it is, not encoded again from the decoded values.
        entry.setIndex(index);
        return entry;
    }

    public void addEntry(MibTableEntry entry)
    {
        entries.add(entry);
    }

    public void removeEntry(MibTableEntry entry)
    {
        // MibTableEntry does not override equals, so this removes that very object, and only its
        // first occurrence.
        entries.remove(entry);
    }

    /**
     * Replaces all rows, as read from the device.
     */
    public void setEntries(List<MibTableEntry> entries)
    {
        // Copied, so later changes to the caller's list do not reach the table.
        this.entries = new ArrayList<>(entries);
    }

    public List<MibTableEntry> getEntryList()
    {
        return Collections.unmodifiableList(entries);
    }

    /**
     * @return the row at this position, or null if there is none
     */
    public MibTableEntry getEntryAt(int i)
    {
        // Out-of-range positions give null rather than an exception.
        return i >= 0 && i < entries.size() ? entries.get(i) : null;
    }

    /**
     * @return the instance OID part of these index values, in INDEX order
     */
    Oid encodeIndex(ASN1Class[] values)
    {
        List<Long> nodes = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // The flag is true for every column except a fixed-size OCTET STRING; the layout must
            // match what decodeIndex reads.
            Oid part = values[i].toOid(!isFixedSize(indexAttributes.get(i).getSyntax()));
            for (int n = 0; n < part.getSize(); n++) {
                nodes.add(part.getNodeAt(n));
            }
        }
        long[] oid = new long[nodes.size()];
        for (int i = 0; i < oid.length; i++) {
            oid[i] = nodes.get(i);
        }
        return new Oid(oid);
    }

    private static boolean isFixedSize(Syntax syntax)
    {
        Ranges size = syntax.getSize(true);
        // Only an OCTET STRING with a single SIZE, such as SIZE (6), counts; an OID index is never
        // fixed size.
        return syntax.isEncodedAsOctetString() && size != null && size.hasFixedSize();
    }

    /**
     * @return the index values an instance OID holds, in INDEX order
     */
    ASN1Class[] decodeIndex(Oid index)
    {
        ASN1Class[] values = new ASN1Class[indexAttributes.size()];
        // pos runs across the nodes of all index columns in turn.
        int pos = 0;
        try {
            for (int i = 0; i < values.length; i++) {
                Syntax syntax = indexAttributes.get(i).getSyntax();
                if (syntax.isEncodedAsOctetString() || syntax.isEncodedAsObjectIdentifier()) {
                    // A variable OCTET STRING "ab" is read as 2.97.98, a length node and then one
                    // node per octet; a SIZE (6) string reads 6 nodes with no length node.
                    int length = isFixedSize(syntax) ? (int) syntax.getSize(true).getMax() : (int) index.getNodeAt(pos++);
                    long[] nodes = new long[length];
                    for (int n = 0; n < length; n++) {
                        nodes[n] = index.getNodeAt(pos++);
                    }
                    values[i] = syntax.isEncodedAsOctetString() ? toOctetString(nodes) : new Oid(nodes);
                } else if (syntax.isEncodedAsIpAddress()) {
                    // An IpAddress takes exactly four nodes, with no length node.
                    long[] nodes = new long[4];
                    for (int n = 0; n < 4; n++) {
                        nodes[n] = index.getNodeAt(pos++);
                    }
                    values[i] = IpAddress.parse(new Oid(nodes).toString());
                } else {
                    // Every other syntax takes one node; Integer32 is the fallback.
                    long node = index.getNodeAt(pos++);
                    if (syntax.isEncodedAsGauge()) {
                        values[i] = Gauge.valueOf(node);
                    } else if (syntax.isEncodedAsCounter()) {
                        values[i] = Counter.valueOf(node);
                    } else if (syntax.isEncodedAsTimeTicks()) {
                        values[i] = TimeTicks.valueOf(node);
                    } else {
                        values[i] = Integer32.valueOf(node);
                    }
                }
            }
        } catch (IndexOutOfBoundsException | UnknownHostException ex) {
            throw new IllegalArgumentException("No index of " + getName() + ": " + index, ex);
        }
        // Nodes left over also reject the OID: it must be used up exactly.
        if (pos != index.getSize()) {
            throw new IllegalArgumentException("No index of " + getName() + ": " + index);
        }
        return values;
    }

    private static OctetString toOctetString(long[] nodes)
    {
        byte[] data = new byte[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            // This IndexOutOfBoundsException is caught in decodeIndex like running out of nodes.
            if (nodes[i] > 255) {
                throw new IndexOutOfBoundsException("No octet: " + nodes[i]);
            }
            // The cast keeps the low 8 bits: node 200 is stored as the byte -56, which is octet
            // 200.
            data[i] = (byte) nodes[i];
        }
        return new OctetString(data);
    }

    @Override
    public String toString()
    {
        // The name, then one line per row in list order.
        StringBuilder sb = new StringBuilder(getName()).append('\n');
        for (MibTableEntry entry : entries) {
            sb.append(entry).append('\n');
        }
        return sb.toString();
    }
}
