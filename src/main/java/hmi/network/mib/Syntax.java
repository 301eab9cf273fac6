/*
 * Models the SYNTAX of a MIB object type or textual convention: a type name with optional size
 * ranges, enumeration and kibbles, plus conversion between strings and ASN.1 values. A syntax
 * reaches its base types only through its owner: getSyntax steps from the owner to a referenced
 * textual convention's syntax. getEnum, getSize(true), checkSize, isASN1Type and hasName walk that
 * chain recursively. Conversions dispatch on Format: converter output passes through the ASN.1
 * string form, and display-hint output tries an enumeration label before the textual convention's
 * formatter. Without setOwner, only this syntax's own fields count.
 */
package hmi.network.mib;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.Asn1Array;
import hmi.network.base.asn1.Counter;
import hmi.network.base.asn1.Counter64;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.JSONInteger64;
import hmi.network.base.asn1.JSONUnsignedInteger32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.asn1.OidException;
import hmi.network.base.asn1.TimeTicks;
import hmi.network.mib.constants.RMON_MIB;
import hmi.network.mib.constants.SNMPv2_TC;

import java.math.BigInteger;
import java.net.UnknownHostException;

public class Syntax {

    /**
     * Wraps a type-name string. Its private constructor is reachable only inside Syntax, so the
     * constants below are its only instances. isASN1Type compares them by their string, not by
     * identity.
     */
    public static class ASN1TypeName {
        private String s;

        private ASN1TypeName(String s) {
            this.s = s;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    /**
     * displayHintAndEnumFormat uses enumeration labels or the textual convention's DISPLAY-HINT;
     * asn1Format uses the value's own string form, upper-cased on output; converter wraps
     * asn1Format with a caller-supplied Converter.
     */
    public static enum Format {
        displayHintAndEnumFormat, asn1Format, converter;
    }

    public static final ASN1TypeName ASN1BASETYPE_INTEGER = new ASN1TypeName("INTEGER");
    public static final ASN1TypeName ASN1BASETYPE_OCTETSTRING = new ASN1TypeName("OCTET STRING");
    public static final ASN1TypeName ASN1BASETYPE_OBJECTIDENTIFIER = new ASN1TypeName("OBJECT IDENTIFIER");
    public static final ASN1TypeName APPLTYPE_GAUGE = new ASN1TypeName("Gauge");
    public static final ASN1TypeName APPLTYPE_TIMETICKS = new ASN1TypeName("TimeTicks");
    public static final ASN1TypeName APPLTYPE_IPADDRESS = new ASN1TypeName("IpAddress");
    public static final ASN1TypeName APPLTYPE_COUNTER = new ASN1TypeName("Counter");
    public static final ASN1TypeName APPLTYPE_NETWORKADDRESS = new ASN1TypeName("NetworkAddress");
    public static final ASN1TypeName APPLTYPE_OPAQUE = new ASN1TypeName("Opaque");
    public static final ASN1TypeName APPLTYPE_INTEGER32 = new ASN1TypeName("Integer32");
    public static final ASN1TypeName APPLTYPE_COUNTER32 = new ASN1TypeName("Counter32");
    public static final ASN1TypeName APPLTYPE_GAUGE32 = new ASN1TypeName("Gauge32");
    public static final ASN1TypeName APPLTYPE_UNSIGNED32 = new ASN1TypeName("Unsigned32");
    public static final ASN1TypeName APPLTYPE_COUNTER64 = new ASN1TypeName("Counter64");
    /**
     * BITS is handled as an octet string by isEncodedAsOctetString. UnsignedInteger32 and
     * Integer64 map to the JSON number classes in create, getAsn1Class and checkClass.
     */
    public static final ASN1TypeName PSEUDO_TYPE_BITS = new ASN1TypeName("BITS");
    public static final ASN1TypeName PSEUDO_TYPE_UNSIGNED_INTEGER_32 = new ASN1TypeName("UnsignedInteger32");
    public static final ASN1TypeName PSEUDO_TYPE_INTEGER64 = new ASN1TypeName("Integer64");
    /**
     * Local enumeration; when null, getEnum and isEnum fall back to the base syntax chain.
     */
    private MibEnum enumDefinition;
    /**
     * getKibbles(true) returns this field from the last syntax in the chain, not from this one,
     * whenever a parent exists.
     */
    private MibEnum kibbles;
    private String name;
    /**
     * Size or range constraint; null means checkSize and getSize(true) use the nearest ancestor's
     * ranges.
     */
    private Ranges sizeValue;
    /**
     * Transient, so default Java serialization skips it and a deserialized Syntax has a null owner
     * and no base chain.
     */
    private transient Attribute owner;
    private boolean sequence = false;

    public Syntax(String name) {
        setName(name);
    }

    /**
     * Reads the private string of the type name directly, so the name equals the constant's text,
     * e.g. "OCTET STRING".
     */
    public Syntax(ASN1TypeName name) {
        setName(name.s);
    }

    /**
     * hasName walks the base chain, so a syntax whose textual convention is derived from RowStatus
     * also matches; the same holds for the three checks below.
     */
    public boolean isRowStatus() {
        return hasName(SNMPv2_TC.ROW_STATUS);
    }

    public boolean isEntryStatus() {
        return hasName(RMON_MIB.ENTRY_STATUS);
    }

    public boolean isStorageType() {
        return hasName(SNMPv2_TC.STORAGE_TYPE);
    }

    public boolean isTruthValue() {
        return hasName(SNMPv2_TC.TRUTH_VALUE);
    }

    /**
     * Turns user input into an ASN.1 value. Returns null when format is null, or when the owner is
     * neither an ObjectType nor a TextualConvention and no enumeration applies.
     */
    public ASN1Class convertString2ASN1Object(String string, Syntax.Format format, Converter convert) throws NotConvertableException {
        if (format == Format.converter) {
            // The converter first yields an ASN.1-format string, which is then parsed by the
            // asn1Format branch; convert must be non-null on this path.
            return convertString2ASN1Object(convert.toAsn1String(string), Format.asn1Format, null);
        }
        if (format == Format.asn1Format) {
            return convertAsn1String2Asn1Object(string);
        }
        if (format == Format.displayHintAndEnumFormat) {
            // An enumeration, local or inherited, takes precedence over any display hint: the
            // input is treated as a label, and an unknown label becomes NotConvertableException.
            if (isEnum()) {
                try {
                    return getEnum().getEnumInt(string);
                } catch (MibException ex) {
                    throw new NotConvertableException();
                }
            }
            // With no owner, no textual convention is reachable, so only enumerations can be
            // parsed in this format.
            if (owner == null) {
                throw new NotConvertableException("No conversion for ASN.1 types: " + getName());
            }
            TextualConvention t = null;
            // For an object type, the convention and the encoding come from the object type and
            // its syntax, while the target class comes from this syntax's getAsn1Class.
            if (owner instanceof ObjectType) {
                ObjectType objectType = (ObjectType) owner;
                t = objectType.getTextualConvention();
                if (t == null) {
                    throw new NotConvertableException("No textual convention defined for: " + getName());
                }
                if (t.getDisplayHint() == null) {
                    throw new NotConvertableException("No display hint in textual convention: " + t.getName());
                }
                if (objectType.getSyntax().isEncodedAsNumber()) {
                    try {
                        // The number formatter builds an instance of getAsn1Class; checkSize then
                        // validates it against this syntax's ranges or the nearest inherited ones.
                        ASN1Class value = t.getNumberFormatter().convert2ASN1Object(getAsn1Class(), string);
                        checkSize(value);
                        return value;
                    } catch (hmi.network.mib.displayHint.ParseException ex) {
                        throw new NotConvertableException("Display-Hint not parseable", ex);
                    }
                } else if (objectType.getSyntax().isEncodedAsOctetString()) {
                    try {
                        // Unlike the numeric branch, no checkSize call is made on the parsed octet
                        // string.
                        return t.getOctetStringFormatter().convert2ASN1Object(string);
                    } catch (hmi.network.mib.displayHint.ParseException ex) {
                        throw new NotConvertableException("Display-Hint not parseable", ex);
                    }
                } else {
                    // Encodings that are neither number nor octet string, such as OBJECT
                    // IDENTIFIER, IpAddress or Counter64, end here.
                    throw new NotConvertableException();
                }
            } else {
                // Here the owner is itself the convention. Unlike the ObjectType branch, its
                // display hint is not checked for null before a formatter is requested.
                if (owner instanceof TextualConvention) {
                    t = (TextualConvention) owner;
                    if (isEncodedAsNumber()) {
                        try {
                            ASN1Class value = t.getNumberFormatter().convert2ASN1Object(getAsn1Class(), string);
                            checkSize(value);
                            return value;
                        } catch (hmi.network.mib.displayHint.ParseException ex) {
                            throw new NotConvertableException("Display-Hint not parseable", ex);
                        }
                    } else if (isEncodedAsOctetString()) {
                        try {
                            return t.getOctetStringFormatter().convert2ASN1Object(string);
                        } catch (hmi.network.mib.displayHint.ParseException ex) {
                            throw new NotConvertableException("Display-Hint not parseable", ex);
                        }
                    } else {
                        throw new NotConvertableException();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when a display hint is reachable and either the encoding is numeric, including the JSON
     * pseudo numbers, or the octet-string formatter reports it can parse input. A hint that fails
     * to parse yields false rather than an exception.
     */
    public boolean supportsDisplayHintInputFormat() {
        TextualConvention tc = getTextualConvention();
        if (tc != null) {
            String displayHint = tc.getDisplayHint();
            if (displayHint != null) {
                if (this.isEncodedAsNumber() || this.isEncodedAsJsonPseudoNumber()) {
                    return true;
                }
                if (this.isEncodedAsOctetString()) {
                    try {
                        return tc.getOctetStringFormatter().canConvertToASN1Object();
                    } catch (hmi.network.mib.displayHint.ParseException ex) {
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Formats for display and falls back to the value's own toString when there is no owner, no
     * convention or hint, or a hint parse error. An enumeration is tried first, casting the value
     * to Integer32; an unknown number also falls back to toString.
     */
    private String convertAsn1Object2DisplayHint(ASN1Class asn1Object) {
        if (isEnum()) {
            try {
                return getEnum().getEnumString((Integer32) asn1Object);
            } catch (MibException ex) {
                return asn1Object.toString();
            }
        }
        if (owner == null) {
            return asn1Object.toString();
        }
        TextualConvention t = getTextualConvention();
        if ((t == null) || (t.getDisplayHint() == null)) {
            return asn1Object.toString();
        }
        try {
            if (this.isEncodedAsNumber() || isEncodedAsJsonPseudoNumber()) {
                return t.getNumberFormatter().convert2String(asn1Object);
            } else if (this.isEncodedAsOctetString()) {
                return t.getOctetStringFormatter().convert2String((OctetString) asn1Object);
            }
            // Encodings other than number or octet string throw here, and this exception is not
            // caught below.
            throw new UnsupportedOperationException();
        } catch (hmi.network.mib.displayHint.ParseException pe) {
            return asn1Object.toString();
        }
    }

    /**
     * checkClass runs first, so a value whose class does not fit the syntax throws
     * ClassCastException before any format is applied; a null format ends in RuntimeException.
     */
    public String convertAsn1Object2String(ASN1Class asn1Object, Syntax.Format format, Converter converter) {
        this.checkClass(asn1Object);
        if (format == Format.displayHintAndEnumFormat) {
            return convertAsn1Object2DisplayHint(asn1Object);
        }
        if (format == Format.asn1Format) {
            return convertAsn1Object2Asn1String(asn1Object);
        }
        if (format == Format.converter) {
            // The converter receives the upper-cased ASN.1 string, e.g. a string form "0a:ff"
            // arrives as "0A:FF".
            return converter.toDisplayString(convertAsn1Object2String(asn1Object, Format.asn1Format, null));
        }

        throw new RuntimeException("format is not implemented");
    }

    private String convertAsn1Object2Asn1String(ASN1Class asn1Object) throws ClassCastException {
        String displayValue = null;
        if (asn1Object != null) {
            displayValue = asn1Object.toString().toUpperCase();
        }
        return displayValue;
    }

    /**
     * Requires a non-null owner with a MIB definition. The namespace is the one the MIB definition
     * records for this syntax name, or else the owner's own namespace.
     */
    public ObjectName getFullyQualifiedName() {
        String declaredNamespace;
        declaredNamespace = owner.getMIBDefintion().getNamespace(name);
        if (declaredNamespace == null) {
            declaredNamespace = owner.getNamespace();
        }
        return new ObjectName(getName(), declaredNamespace);
    }

    /**
     * Same namespace rule, but the owner's name is appended: a syntax "DisplayString" owned by
     * "sysDescr" gives "DisplayString_sysDescr".
     */
    public ObjectName getFullyQualifiedName2() {
        String declaredNamespace;
        declaredNamespace = owner.getMIBDefintion().getNamespace(name);
        if (declaredNamespace == null) {
            declaredNamespace = owner.getNamespace();
        }
        return new ObjectName(getName() + "_" + owner.getName(), declaredNamespace);
    }

    public boolean hasName(ObjectName name) {
        String declaredNamespace = null;
        // The names listed here skip namespace resolution. Counter, Gauge, NetworkAddress, BITS
        // and the JSON pseudo types are not listed, so they take the namespace path.
        if (!name.getName().equals(ASN1BASETYPE_INTEGER.toString())
                && !name.getName().equals(ASN1BASETYPE_OBJECTIDENTIFIER.toString())
                && !name.getName().equals(ASN1BASETYPE_OCTETSTRING.toString())
                && !name.getName().equals(APPLTYPE_INTEGER32.toString())
                && !name.getName().equals(APPLTYPE_IPADDRESS.toString())
                && !name.getName().equals(APPLTYPE_COUNTER32.toString())
                && !name.getName().equals(APPLTYPE_GAUGE32.toString())
                && !name.getName().equals(APPLTYPE_UNSIGNED32.toString())
                && !name.getName().equals(APPLTYPE_TIMETICKS.toString())
                && !name.getName().equals(APPLTYPE_OPAQUE.toString())
                && !name.getName().equals(APPLTYPE_COUNTER64.toString())) {
            // With no owner the namespace stays null, and only the plain names are compared.
            if (owner != null) {
                if (owner.getMIBDefintion() != null) {
                    // The MIB definition is null-checked here, unlike in getFullyQualifiedName.
                    declaredNamespace = owner.getMIBDefintion().getNamespace(name.getName());
                }
                if (declaredNamespace == null) {
                    declaredNamespace = this.owner.getNamespace();
                }
            }
            // Base and application type names are matched by name alone, with no namespace check
            // (below). For any other name, a match needs the same name and, when
            // the owner yields a namespace, the same namespace. If neither holds, the search
            // continues up the derived syntax chain.
            if (((declaredNamespace == null)
                    && name.getName().equals(this.getName()))
                    || ((name.getName().equals(this.getName()))
                    && declaredNamespace.equals(name.getNamespace()))) {
                return true;
            }
            Syntax syntax = this.getSyntax();
            return syntax != null && syntax.hasName(name);
        }
        // For base and application types, each level of the chain compares the name only.
        return name.getName().equals(this.getName()) || (this.getSyntax() != null && this.getSyntax().hasName(name));
    }

    /**
     * Links this syntax to its attribute; getSyntax, getTextualConvention, hasName and the
     * display-hint conversions all depend on this link.
     */
    void setOwner(Attribute owner) {
        this.owner = owner;
    }

    public Syntax(String name, MibEnum enumDefintion) {
        setName(name);
        setEnum(enumDefintion);
    }

    public void setSequence(boolean sequence) {
        this.sequence = sequence;
    }

    public Syntax() {
    }

    public Syntax(String name, Ranges size) {
        setName(name);
        setSize(size);
    }

    /**
     * Only this syntax's own ranges; use getSize(true) to include the base chain.
     */
    public Ranges getSize() {
        return getSize(false);
    }

    /**
     * Recursive mode returns the first non-null ranges up the chain, e.g. an object syntax with no
     * size whose convention declares SIZE (0..255) yields the convention's ranges.
     */
    public Ranges getSize(boolean recursivSearch) {
        if (recursivSearch) {
            if (this.sizeValue != null) {
                return this.sizeValue;
            } else {
                Syntax s = this.getSyntax();
                return s == null ? null : s.getSize(true);
            }
        } else {
            return this.sizeValue;
        }
    }

    public final void setSize(Ranges size) {
        this.sizeValue = size;
    }

    public final void setEnum(MibEnum enumDefintion) {
        this.enumDefinition = enumDefintion;
    }

    public void setKibbles(MibEnum kibbles) {
        this.kibbles = kibbles;
    }

    public MibEnum getKibbles() {
        return getKibbles(false);
    }

    /**
     * Recursive mode descends to the syntax whose getSyntax is null and returns that syntax's
     * kibbles; this syntax's own kibbles are used only when it has no parent.
     */
    public MibEnum getKibbles(boolean recursivSearch) {
        if (recursivSearch) {
            Syntax s = getSyntax();
            if (s != null) {
                return s.getKibbles(true);
            } else {
                return this.kibbles;
            }
        } else {
            return this.kibbles;
        }
    }

    void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives name, ranges and enumeration separated by spaces; the result has a trailing space when
     * there is no enumeration, and is empty when all three are null.
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        if (name != null) {
            ret.append(name).append(" ");
        }
        if (sizeValue != null) {
            ret.append(sizeValue.toString()).append(" ");
        }
        if (enumDefinition != null) {
            ret.append("Enum: ").append(enumDefinition.toString());
        }
        return ret.toString();
    }

    /**
     * Nearest enumeration in the chain, starting with this one; null when none exists.
     */
    public MibEnum getEnum() {
        MibEnum ret = this.enumDefinition;
        if (ret == null) {
            Syntax syntax = this.getSyntax();
            if (syntax != null) {
                ret = syntax.getEnum();
            }
        }
        return ret;
    }

    /**
     * Non-recursive mode checks only the local enumeration. The recursive step calls the parent's
     * isEnum(), which is itself recursive.
     */
    public boolean isEnum(boolean recursivSearch) {
        if (enumDefinition != null) {
            return true;
        } else if (recursivSearch) {
            Syntax syntax = getSyntax();
            return syntax != null && syntax.isEnum();
        } else {
            return false;
        }
    }

    public boolean isEnum() {
        return isEnum(true);
    }

    /**
     * One step up the base chain. For an ObjectType owner it is the syntax of the object's
     * convention; for a TextualConvention owner it is the syntax of the convention that owner
     * refers to. A null name or a missing or other owner ends the chain.
     */
    public Syntax getSyntax() {
        Syntax syntax = null;
        if ((this.name != null) && (this.owner != null)) {
            if (this.owner instanceof ObjectType) {
                TextualConvention t = getTextualConvention();
                if (t != null) {
                    syntax = t.getSyntax();
                }
            } else if (this.owner instanceof TextualConvention) {
                TextualConvention t = ((TextualConvention) this.owner).getTextualConvention();
                if (t != null) {
                    syntax = t.getSyntax();
                }
            }
        }
        return syntax;
    }

    /**
     * For a convention owner this returns the owner itself, whereas getSyntax moves one level past
     * it.
     */
    public TextualConvention getTextualConvention() {
        if (owner != null) {
            if (owner instanceof ObjectType) {
                return ((ObjectType) owner).getTextualConvention();
            } else if (owner instanceof TextualConvention) {
                return (TextualConvention) owner;
            }
        }
        return null;
    }

    /**
     * Applies the nearest ranges in the chain; when no level has ranges, the value is accepted.
     */
    public void checkSize(ASN1Class value) throws ValueOutOfRangeException {
        if (this.sizeValue != null) {
            sizeValue.check(value);
        } else {
            Syntax parent = this.getSyntax();
            if (parent != null) {
                parent.checkSize(value);
            }
        }
    }

    /**
     * Checks size, then class, then enumeration membership. The enumeration check needs an
     * Integer32 value, and an unknown number becomes ValueOutOfRangeException with no message.
     */
    public void checkValue(ASN1Class value) throws ValueOutOfRangeException {
        checkSize(value);
        checkClass(value);
        if (isEnum(true)) {
            try {
                this.getEnum().getEnumString((Integer32) value);
            } catch (MibException mibE) {
                throw new ValueOutOfRangeException(null);
            }
        }
    }

    /**
     * An unknown number returns its own string instead of throwing; only a non-enumeration syntax
     * throws.
     */
    public String convertValueToEnumString(Integer32 value) throws NotConvertableException {
        if (!isEnum(true)) {
            throw new NotConvertableException(this.name + " is not a Enumeration");
        } else {
            try {
                return this.getEnum().getEnumString(value);
            } catch (MibException ex) {
                return value.toString();
            }
        }
    }

    /**
     * The first matching encoding in this order decides the parser; Unsigned32 is parsed as a
     * Gauge. NetworkAddress and Opaque match no branch and throw NotConvertableException without a
     * message.
     */
    private ASN1Class convertAsn1String2Asn1Object(String value)
            throws NotConvertableException, ValueOutOfRangeException {
        ASN1Class ret;
        try {
            if (this.isEncodedAsOctetString()) {
                ret = OctetString.create(value);
            } else if (this.isEncodedAsInteger()) {
                ret = Integer32.decode(value);
            } else if (this.isEncodedAsTimeTicks()) {
                ret = TimeTicks.parseTimeTicks(value);
            } else if (this.isEncodedAsCounter()) {
                ret = Counter.parseCounter(value);
            } else if (this.isEncodedAsGauge()) {
                ret = Gauge.parseGauge(value);
            } else if (this.isEncodedAsObjectIdentifier()) {
                ret = new Oid(value);
            } else if (this.isEncodedAsCounter64()) {
                // Parsed through BigInteger, so the text must be a decimal integer; non-numeric
                // text throws NumberFormatException, which is caught below.
                ret = Counter64.valueOf(new BigInteger(value));
            } else if (this.isEncodedAsUnsignedInteger32()) {
                ret = JSONUnsignedInteger32.decode(value);
            } else if (this.isEncodedAsInteger64()) {
                ret = JSONInteger64.decode(value);
            } else if (this.isEncodedAsIpAddress()) {
                try {
                    ret = IpAddress.parse(value);
                } catch (UnknownHostException ex) {
                    // The message names the owner, syntax and value, and the raw value is also
                    // passed to the exception.
                    throw new NotConvertableException((this.owner != null ? this.owner.getFullyQualifiedName() : "") + ", Syntax: " + this.getName() + ", Value: <" + value + ">", ex, value);
                }
            } else {
                throw new NotConvertableException();
            }
        } catch (OidException | IllegalArgumentException ex) {
            throw new NotConvertableException((this.owner != null ? this.owner.getFullyQualifiedName() : "") + ", Syntax: " + this.getName() + ", Value: <" + value + ">", ex, value);
        }
        return ret;
    }

    /**
     * True when INTEGER or Integer32 appears at any level, e.g. an object whose convention is
     * defined as INTEGER.
     */
    public boolean isEncodedAsInteger() {
        return (isASN1Type(true, ASN1BASETYPE_INTEGER) || isASN1Type(true, APPLTYPE_INTEGER32));
    }

    public boolean isEncodedAsUnsignedInteger32() {
        return isASN1Type(true, PSEUDO_TYPE_UNSIGNED_INTEGER_32);
    }

    public boolean isEncodedAsInteger64() {
        return isASN1Type(true, PSEUDO_TYPE_INTEGER64);
    }

    /**
     * isEncodedAsNumber leaves these out, while supportsDisplayHintInputFormat and
     * convertAsn1Object2DisplayHint test for them explicitly.
     */
    public boolean isEncodedAsJsonPseudoNumber() {
        return isEncodedAsInteger64()
                || isEncodedAsUnsignedInteger32();
    }

    /**
     * Counter64 is not included, so it is not passed to the number formatter.
     */
    public boolean isEncodedAsNumber() {
        return (isEncodedAsInteger()
                || isEncodedAsTimeTicks()
                || isEncodedAsCounter()
                || isEncodedAsGauge());
    }

    public boolean isEncodedAsTimeTicks() {
        return isASN1Type(true, APPLTYPE_TIMETICKS);
    }

    public boolean isEncodedAsNetworkAddress() {
        return isASN1Type(true, APPLTYPE_NETWORKADDRESS);
    }

    /**
     * BITS counts as an octet string, so it is parsed, created and class-checked as OctetString.
     */
    public boolean isEncodedAsOctetString() {
        return (isASN1Type(true, ASN1BASETYPE_OCTETSTRING)
                || isASN1Type(true, PSEUDO_TYPE_BITS));
    }

    public boolean isEncodedAsCounter() {
        return (isASN1Type(true, APPLTYPE_COUNTER)
                || isASN1Type(true, APPLTYPE_COUNTER32));
    }

    /**
     * Unsigned32 counts as a gauge, so such values use the Gauge class.
     */
    public boolean isEncodedAsGauge() {
        return (isASN1Type(true, APPLTYPE_GAUGE)
                || isASN1Type(true, APPLTYPE_GAUGE32)
                || isASN1Type(true, APPLTYPE_UNSIGNED32));
    }

    public boolean isEncodedAsCounter64() {
        return isASN1Type(true, APPLTYPE_COUNTER64);
    }

    public boolean isEncodedAsObjectIdentifier() {
        return isASN1Type(true, ASN1BASETYPE_OBJECTIDENTIFIER);
    }

    public boolean isEncodedAsIpAddress() {
        return isASN1Type(true, APPLTYPE_IPADDRESS);
    }

    /**
     * The recursive mode tests this level, then the parent via getSyntax. Comparing the type's
     * string to a null name gives false.
     */
    public boolean isASN1Type(boolean recursivSearch, ASN1TypeName expectedName) {
        if (recursivSearch) {
            boolean ret = isASN1Type(false, expectedName);
            if (ret) {
                return true;
            }
            Syntax parentSyntax = this.getSyntax();
            return parentSyntax == null ? false : parentSyntax.isASN1Type(true, expectedName);

        } else {
            return expectedName.s.equals(this.name);
        }
    }

    /**
     * Wraps the syntax in an unnamed convention carrying the display hint and sets it as owner, so
     * display-hint conversions work without a loaded MIB.
     */
    static public Syntax create(Class asn1Class, String displayHintFormat) {
        Syntax syntax = create(asn1Class);
        TextualConvention tc = new TextualConvention(null, null);
        tc.setSyntax(syntax);
        tc.setDisplayHint(displayHintFormat);
        syntax.setOwner(tc);
        return syntax;
    }

    /**
     * Same as above, but it starts from a type-name constant and gives the convention the supplied
     * name.
     */
    static public Syntax create(ASN1TypeName syntaxName, String displayHintFormat, String tcName) {
        Syntax syntax = new Syntax(syntaxName);
        TextualConvention tc = new TextualConvention(null, tcName);
        tc.setSyntax(syntax);
        tc.setDisplayHint(displayHintFormat);
        syntax.setOwner(tc);
        return syntax;
    }

    /**
     * Matches by exact class name, so subclasses are not recognized and unknown classes throw
     * UnsupportedOperationException. Counter and Gauge map to "Counter" and "Gauge", not to the
     * 32-bit names.
     */
    static public Syntax create(Class asn1Class) {
        String asn1ClassName = asn1Class.getName();
        if (asn1ClassName.equals(Integer32.class.getName())) {
            return new Syntax(APPLTYPE_INTEGER32);
        } else if (asn1ClassName.equals(Counter64.class.getName())) {
            return new Syntax(APPLTYPE_COUNTER64);
        } else if (asn1ClassName.equals(OctetString.class.getName())) {
            return new Syntax(ASN1BASETYPE_OCTETSTRING);
        } else if (asn1ClassName.equals(Oid.class.getName())) {
            return new Syntax(ASN1BASETYPE_OBJECTIDENTIFIER);
        } else if (asn1ClassName.equals(Counter.class.getName())) {
            return new Syntax(APPLTYPE_COUNTER);
        } else if (asn1ClassName.equals(TimeTicks.class.getName())) {
            return new Syntax(APPLTYPE_TIMETICKS);
        } else if (asn1ClassName.equals(IpAddress.class.getName())) {
            return new Syntax(APPLTYPE_IPADDRESS);
        } else if (asn1ClassName.equals(Gauge.class.getName())) {
            return new Syntax(APPLTYPE_GAUGE);
        } else if (asn1ClassName.equals(JSONInteger64.class.getName())) {
            return new Syntax(PSEUDO_TYPE_INTEGER64);
        } else if (asn1ClassName.equals(JSONUnsignedInteger32.class.getName())) {
            return new Syntax(PSEUDO_TYPE_UNSIGNED_INTEGER_32);
        } else {
            throw new UnsupportedOperationException("Cannot create a Syntax from: " + asn1ClassName);
        }
    }

    /**
     * Return a ASN.1 instance.
     */
    public ASN1Class getAsn1ClassInstance() {
        // Picks a zero or empty default by the first matching encoding; e.g. an Unsigned32 syntax
        // gets Gauge 0, because isEncodedAsGauge includes Unsigned32.
        ASN1Class c;
        if (this.isEncodedAsCounter()) {
            c = Counter.valueOf(0L);
        } else if (this.isEncodedAsCounter64()) {
            c = Counter64.valueOf(0);
        } else if (this.isEncodedAsGauge()) {
            c = Gauge.valueOf(0);
        } else if (this.isEncodedAsInteger()) {
            c = Integer32.valueOf(0);
        } else if (this.isEncodedAsIpAddress()) {
            c = IpAddress.NULL_ADDRESS;
        } else if (this.isEncodedAsObjectIdentifier()) {
            c = Oid.ZERO_OID;
        } else if (this.isEncodedAsOctetString()) {
            c = OctetString.EMPTY;
        } else if (this.isEncodedAsTimeTicks()) {
            c = TimeTicks.valueOf(0L);
        } else if (this.isEncodedAsUnsignedInteger32()) {
            c = JSONUnsignedInteger32.valueOf(0);
        } else if (this.isEncodedAsInteger64()) {
            c = JSONInteger64.valueOf(0);
        } else {
            throw new UnsupportedOperationException();
        }
        // Inherited ranges count too, and Ranges may replace the default so that it fits the
        // constraint.
        Ranges ranges = this.getSize(true);
        if (ranges != null) {
            c = ranges.adaptSize(c);
        }
        return c;
    }

    /**
     * Returns null when no encoding matches, e.g. for Opaque or NetworkAddress. The number
     * formatter in convertString2ASN1Object receives this class.
     */
    public Class<? extends ASN1Class> getAsn1Class() {
        Class<? extends ASN1Class> asn1Class = null;

        if (this.isEncodedAsInteger()) {
            asn1Class = Integer32.class;
        } else if (this.isEncodedAsObjectIdentifier()) {
            asn1Class = Oid.class;
        } else if (this.isEncodedAsOctetString()) {
            asn1Class = OctetString.class;
        } else if (this.isEncodedAsTimeTicks()) {
            asn1Class = TimeTicks.class;
        } else if (this.isEncodedAsCounter()) {
            asn1Class = Counter.class;
        } else if (this.isEncodedAsIpAddress()) {
            asn1Class = IpAddress.class;
        } else if (this.isEncodedAsGauge()) {
            asn1Class = Gauge.class;
        } else if (this.isEncodedAsCounter64()) {
            asn1Class = Counter64.class;
        } else if (this.isEncodedAsInteger64()) {
            asn1Class = JSONInteger64.class;
        } else if (this.isEncodedAsUnsignedInteger32()) {
            asn1Class = JSONUnsignedInteger32.class;
        }
        return asn1Class;
    }

    /**
     * ASN1Null, NoSuchInstance, NoSuchObject and Asn1Array pass for any syntax, and NetworkAddress
     * accepts IpAddress. A null value matches no instanceof test and is reported as "NULL".
     */
    public void checkClass(Object value) throws ClassCastException {
        // check Class
        if (!(value instanceof ASN1Null
                || value instanceof NoSuchInstance
                || value instanceof NoSuchObject
                || value instanceof Asn1Array
                || (isEncodedAsCounter() && value instanceof Counter)
                || (isEncodedAsCounter64() && value instanceof Counter64)
                || (isEncodedAsGauge() && value instanceof Gauge)
                || (isEncodedAsInteger() && value instanceof Integer32)
                || (isEncodedAsIpAddress() && value instanceof IpAddress)
                || (isEncodedAsNetworkAddress() && value instanceof IpAddress)
                || (isEncodedAsObjectIdentifier() && value instanceof Oid)
                || (isEncodedAsOctetString() && value instanceof OctetString)
                || (isEncodedAsTimeTicks() && value instanceof TimeTicks)
                || (isEncodedAsInteger64() && value instanceof JSONInteger64)
                || (isEncodedAsUnsignedInteger32() && value instanceof JSONUnsignedInteger32))) {
            throw new ClassCastException("Class does not match to Syntax type: "
                    + name
                    + ", Classtype from value is: "
                    + (value == null ? "NULL" : value.getClass().getName()));
        }
    }
}
