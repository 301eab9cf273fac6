package hmi.network.mib.table;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.ObjectType;
import hmi.network.mib.ValueOutOfRangeException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a MibTable: its index (the instance OID part) and its column values. Values set by setValue are checked
 * against the column's syntax and remembered as changed until write sends them.
 */
public class MibTableEntry
{
    /**
     * A value that its column's syntax does not allow.
     */
    public static class InvalidValueException extends IllegalArgumentException
    {
        private static final long serialVersionUID = 1L;

        public final MibTable.SnmpErrorTag errorTag;
        /** the device's name for the error, if it gave one */
        public final String extendErrorName;
        /**
         * Never null: the constructor sets an empty array.
         */
        public final String[] parameter;
        /**
         * Not final: a caller can attach the variable name after the exception is made.
         */
        private String variableName;

        public InvalidValueException(MibTable.SnmpErrorTag errorTag, String variableName, String message)
        {
            super(message);
            this.errorTag = errorTag;
            this.variableName = variableName;
            this.extendErrorName = null;
            this.parameter = new String[0];
        }

        public String getVariableName()
        {
            return variableName;
        }

        public void setVariableName(String variableName)
        {
            this.variableName = variableName;
        }
    }

    private final MibTable table;
    private Oid index;
    /**
     * Holds index values, received values and set values alike.
     */
    private final Map<String, ASN1Class> values = new HashMap<>();
    /**
     * Linked, so getChangedValues returns the values in the order they were set; only setValue
     * adds to it, and never index columns.
     */
    private final Map<String, ASN1Class> changedValues = new LinkedHashMap<>();

    MibTableEntry(MibTable table)
    {
        this.table = table;
    }

    public MibTable getMibTable()
    {
        return table;
    }

    /**
     * @return the instance OID part that addresses this row; null while index columns are missing
     */
    public Oid getIndex()
    {
        return index;
    }

    void setIndex(Oid index)
    {
        this.index = index;
    }

    void setIndexValue(String name, ASN1Class value)
    {
        // Skips the syntax check and the changed set: index values reach the device through the
        // instance OID.
        values.put(name, value);
    }

    /**
     * @return the value, or null if the row has none
     * @throws AttributeNotDefinedException if the table has no such column
     */
    public ASN1Class getValue(String name)
    {
        checkDefined(name);
        return values.get(name);
    }

    /**
     * Sets a value to be written. Setting the last missing index column of a new row gives the row its index.
     *
     * @throws AttributeNotDefinedException if the table has no such column
     * @throws InvalidValueException if the column's syntax does not allow the value
     */
    public void setValue(String name, ASN1Class value)
    {
        checkDefined(name);
        ObjectType column = table.getAttribute(name);
        // The null and the noSuchInstance and noSuchObject markers are stored without a syntax
        // check.
        if (!(value instanceof ASN1Null || value instanceof NoSuchInstance || value instanceof NoSuchObject)) {
            try {
                column.getSyntax().checkValue(value);
            } catch (ClassCastException ex) {
                // A value of the wrong ASN.1 class becomes wrongType.
                throw new InvalidValueException(MibTable.SnmpErrorTag.WRONG_TYPE, name, ex.getMessage());
            } catch (ValueOutOfRangeException ex) {
                // Out of range means a wrong length for an octet string (SIZE) and a wrong value
                // for anything else.
                throw new InvalidValueException(value instanceof OctetString ? MibTable.SnmpErrorTag.WRONG_LENGTH : MibTable.SnmpErrorTag.WRONG_VALUE,
                        name, name + ": " + value);
            }
        }
        values.put(name, value);
        List<ObjectType> indexAttributes = table.getIndexAttributes();
        if (indexAttributes.contains(column)) {
            ASN1Class[] indexValues = new ASN1Class[indexAttributes.size()];
            for (int i = 0; i < indexValues.length; i++) {
                indexValues[i] = values.get(indexAttributes.get(i).getName());
                if (indexValues[i] == null) {
                    // The index stays as it is until every index column has a value, so they can
                    // be set in any order.
                    return;
                }
            }
            // Computed again on every later index change, even for a row that already has an
            // index.
            index = table.encodeIndex(indexValues);
        } else {
            // Removed first so a column set again moves to the end of the order.
            changedValues.remove(name);
            changedValues.put(name, value);
        }
    }

    /**
     * Sets a value as read from the device: not checked and not to be written.
     */
    public void setReceivedValue(String name, ASN1Class value)
    {
        values.put(name, value);
        // A received value also drops a pending change of that column.
        changedValues.remove(name);
    }

    /**
     * @return the values set since the last write, in the order they were set; index columns are not among them,
     *         they are part of the instance OID
     */
    public Map<String, ASN1Class> getChangedValues()
    {
        // A copy, so callers cannot change the pending set and write can keep what it sent.
        return new LinkedHashMap<>(changedValues);
    }

    /**
     * Writes the changed values to the device through the table's data provider.
     */
    public void write(final TableAsyncCallback callback)
    {
        MibTableDataProvider provider = table.getDataProvider();
        if (provider == null) {
            callback.onFailure(new IllegalStateException("No data provider for " + table.getName()));
        } else if (index == null) {
            callback.onFailure(new IllegalStateException("Index columns of " + table.getName() + " not set"));
        } else {
            // A snapshot taken before sending, to tell on success what was actually sent.
            final Map<String, ASN1Class> sent = getChangedValues();
            provider.write(this, new TableAsyncCallback()
            {
                @Override
                public void onSuccess()
                {
                    for (Map.Entry<String, ASN1Class> value : sent.entrySet()) {
                        // Only values unchanged since sending are cleared; a column set to another
                        // value during the write stays changed for the next one.
                        if (value.getValue().equals(changedValues.get(value.getKey()))) {
                            changedValues.remove(value.getKey());
                        }
                    }
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Exception caught)
                {
                    // On failure every change stays pending.
                    callback.onFailure(caught);
                }
            });
        }
    }

    private void checkDefined(String name)
    {
        if (!table.isColumn(name)) {
            throw new AttributeNotDefinedException(name);
        }
    }

    @Override
    public String toString()
    {
        // A row without an index prints "null" before the colon.
        StringBuilder sb = new StringBuilder().append(index).append(':');
        for (ObjectType column : table.getAttributes()) {
            sb.append(' ').append(column.getName()).append('=').append(values.get(column.getName()));
        }
        return sb.toString();
    }
}
