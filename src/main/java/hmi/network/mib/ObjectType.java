package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OBJECT-TYPE: a scalar, a column, a table or a conceptual row (entry). An entry has an INDEX
 * list or AUGMENTS another entry; its columns are its leaf objects.
 */
public class ObjectType extends MibAttribute {

    private static final Logger LOGGER = Logger.getLogger(ObjectType.class.getName());

    private Syntax syntax;
    private final String access;
    private final String defaultValue;
    private final List<String> indexList = new ArrayList<>();
    private final String augments;

    /**
     * @param access the MAX-ACCESS, e.g. "read-create".
     * @param defaultValue the DEFVAL as text (an enumeration label, the display-hint form or the
     *        ASN.1 text form), or null.
     * @param augments the name of the entry this entry AUGMENTS, or null.
     */
    ObjectType(MibDefinition mibDefinition, String name, String parentName, String access,
            String defaultValue, List<String> indexList, String augments) {
        super(mibDefinition, name, parentName);
        this.access = access;
        this.defaultValue = defaultValue;
        // The given list is copied; a null list throws NullPointerException.
        this.indexList.addAll(indexList);
        this.augments = augments;
    }

    String getAccess() {
        return access;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    void setSyntax(Syntax syntax) {
        this.syntax = syntax;
        // The syntax keeps a link back to this object.
        if (syntax != null) {
            syntax.setOwner(this);
        }
    }

    /**
     * @return the textual convention the syntax names, or null for a base type.
     */
    public TextualConvention getTextualConvention() {
        return findTextualConvention(syntax);
    }

    public boolean isWriteable() {
        // Only these two MAX-ACCESS values count; "read-only" and "accessible-for-notify" are not
        // writeable.
        return "read-write".equals(access) || "read-create".equals(access);
    }

    /**
     * @return the DEFVAL, or null when there is none or it does not fit the syntax.
     */
    public ASN1Class getDefaultValue() {
        if (defaultValue == null || syntax == null) {
            return null;
        }
        try {
            // The label or display-hint form is tried first, e.g. DEFVAL "active" for RowStatus;
            // the ASN.1 form only if that fails.
            return syntax.convertString2ASN1Object(defaultValue, Syntax.Format.displayHintAndEnumFormat, null);
        } catch (NotConvertableException ex) {
            try {
                return syntax.convertString2ASN1Object(defaultValue, Syntax.Format.asn1Format, null);
            } catch (NotConvertableException ex2) {
                // An unfitting DEFVAL is logged and treated as absent rather than thrown.
                LOGGER.log(Level.WARNING, "DEFVAL of {0} does not fit its syntax: {1}", new Object[]{getFullyQualifiedName(), defaultValue});
                return null;
            }
        }
    }

    public List<String> getIndexList() {
        return Collections.unmodifiableList(indexList);
    }

    public String getAugments() {
        return augments;
    }

    /**
     * @return the INDEX of the augmented entry; empty when this entry augments none.
     */
    public List<String> getAugmentedIndexList() {
        // Without a module the augmented entry cannot be looked up.
        if (augments == null || getMIBDefintion() == null) {
            return Collections.emptyList();
        }
        ObjectType base = getMIBDefintion().resolveObjectType(augments);
        // An AUGMENTS name that does not resolve gives no index columns.
        return base == null ? Collections.<String>emptyList() : base.getIndexList();
    }

    public boolean isAugmented(String baseEntryName) {
        return augments != null && augments.equals(baseEntryName);
    }

    @Override
    public boolean isEntry() {
        // An entry that only augments has an empty own INDEX, so AUGMENTS alone makes it an entry.
        return !indexList.isEmpty() || augments != null;
    }

    /**
     * @return the column whose syntax is SNMPv2-TC::RowStatus, or null.
     */
    public ObjectType getRowStatusAttribute() {
        for (String column : getAllLeafObjects()) {
            ObjectType child = getChild(column);
            // The first RowStatus column in leaf order wins.
            if (child.getSyntax().isRowStatus()) {
                return child;
            }
        }
        return null;
    }

    public boolean containsRowStatus() {
        return getRowStatusAttribute() != null;
    }

    public boolean isPartOfIndex(String column) {
        return indexList.contains(column) || getAugmentedIndexList().contains(column);
    }

    /**
     * @return true when the columns hold every index column, own or augmented.
     */
    public boolean containsIndexAttributes(List<String> columns) {
        // An empty own or augmented index list is always contained.
        return columns.containsAll(indexList) && columns.containsAll(getAugmentedIndexList());
    }
}
