/*
 * Loads MIB definitions into a Mib through MibUtils, from the shipped STANDARD_MIBS resource or
 * from the inline TEST_MIB XML. It then checks leaf and row structure, lookup with and without a
 * module namespace, names defined by two modules, augmenting entries, and that
 * MibDefLoader.parseXML rejects malformed input. loadMibs is also used by SyntaxTest. It loads
 * SNMPv2-MIB before TEST-MIB, so a bare "system" resolves to the SNMPv2-MIB definition.
 */
package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class MibModelTest
{
    // a module beside the shipped ones: it defines "system" again and uses the SNMPv2-TC conventions
    static final String TEST_MIB = "<Mibs><MIB name=\"TEST-MIB\">"
            + "<Import module=\"SNMPv2-TC\" symbols=\"TruthValue RowStatus MacAddress StorageType\"/>"
            + "<TextualConvention name=\"Percent\" displayHint=\"d-2\"><Syntax type=\"Integer32\"><Range min=\"0\" max=\"10000\"/></Syntax></TextualConvention>"
            + "<ObjectIdentifier name=\"system\" parent=\"test\"/>"
            + "<ObjectType name=\"testTable\" parent=\"system\" access=\"not-accessible\"/>"
            + "<ObjectType name=\"testEntry\" parent=\"testTable\" access=\"not-accessible\"><Index name=\"testIndex\"/></ObjectType>"
            + "<ObjectType name=\"testIndex\" parent=\"testEntry\" access=\"not-accessible\"><Syntax type=\"Integer32\"><Range min=\"1\" max=\"10\"/></Syntax></ObjectType>"
            + "<ObjectType name=\"testMac\" parent=\"testEntry\" access=\"read-create\"><Syntax type=\"MacAddress\"/></ObjectType>"
            + "<ObjectType name=\"testFlag\" parent=\"testEntry\" access=\"read-create\" defval=\"true\"><Syntax type=\"TruthValue\"/></ObjectType>"
            + "<ObjectType name=\"testLoad\" parent=\"testEntry\" access=\"read-only\"><Syntax type=\"Percent\"/></ObjectType>"
            + "<ObjectType name=\"testStorage\" parent=\"testEntry\" access=\"read-create\"><Syntax type=\"StorageType\"/></ObjectType>"
            + "<ObjectType name=\"testStatus\" parent=\"testEntry\" access=\"read-create\"><Syntax type=\"RowStatus\"/></ObjectType>"
            + "<ObjectType name=\"testXEntry\" parent=\"testXTable\" access=\"not-accessible\" augments=\"testEntry\"/>"
            + "</MIB></Mibs>";

    /** SNMPv2-MIB (with SNMPv2-TC) from the shipped resource, then TEST-MIB. */
    static Mib loadMibs() throws MibException
    {
        Mib mib = new Mib();
        // Maps a module name to a stream. Only TEST-MIB comes from the string, so its import of
        // SNMPv2-TC falls through to the shipped resource.
        MibUtils.DataResource resource = name -> "TEST-MIB".equals(name)
                ? new ByteArrayInputStream(TEST_MIB.getBytes(StandardCharsets.UTF_8)) : MibUtils.STANDARD_MIBS.open(name);
        MibUtils.load(mib, resource, "SNMPv2-MIB", null, "TEST-MIB");
        return mib;
    }

    @Test
    void shippedModulesLoadWithTheirImports() throws Exception
    {
        Mib mib = new Mib();
        MibUtils.load(mib, MibUtils.STANDARD_MIBS, "SNMPv2-MIB");
        // Loading SNMPv2-MIB also pulls in its import SNMPv2-TC, and the definition list holds
        // exactly those two in this order.
        assertEquals(Arrays.asList("SNMPv2-MIB", "SNMPv2-TC"), Arrays.asList(mib.getMibDefinitionList().stream().map(MibDefinition::getName).toArray()));
        // the table the SQL layer reads to check a connection: select sysName from SNMPv2_MIB.system
        MibAttribute system = mib.getMibAttribute("SNMPv2-MIB::system");
        assertTrue(system instanceof ObjectIdentifier);
        assertFalse(system.isEntry());
        // The leaves come in definition order, which is why sysName is found at index 4 below.
        assertArrayEquals(new String[] {"sysDescr", "sysObjectID", "sysUpTime", "sysContact", "sysName", "sysLocation", "sysServices", "sysORLastChange"},
                system.getAllLeafObjects());
        assertEquals(new ObjectName("sysName", "SNMPv2-MIB"), system.getAllLeafObjectNames()[4]);
        ObjectType sysName = system.getChild("sysName");
        assertTrue(sysName.isWriteable());
        assertEquals("DisplayString", sysName.getTextualConvention().getName());
        // The DisplayString convention of sysName carries the display hint "255a", which
        // SyntaxTest relies on for text conversion.
        assertEquals("255a", sysName.getSyntax().getTextualConvention().getDisplayHint());
        assertTrue(mib.getObjectType("sysORLastChange").getSyntax().isEncodedAsTimeTicks());
        ObjectType entry = (ObjectType) mib.getMibAttribute("sysOREntry");
        assertTrue(entry.isEntry());
        // sysORIndex, the not-accessible index column of sysOREntry, is left out of the accessible
        // leaves.
        assertEquals(Arrays.asList("sysORID", "sysORDescr", "sysORUpTime"), Arrays.asList(entry.getAccessibleLeafObjects()));
        // sysOREntry has no RowStatus column, so no row status attribute is found.
        assertNull(entry.getRowStatusAttribute());
        // nothing more to load; an unknown module is reported; no resource loads nothing
        MibUtils.load(mib, MibUtils.STANDARD_MIBS, "SNMPv2-TC");
        // Loading a module that is already present adds nothing, so the count stays at two.
        assertEquals(2, mib.getMibDefinitionList().size());
        // IF-MIB is not in the shipped resource, so loading it fails. With a null resource, the
        // next call silently loads nothing.
        assertThrows(MibException.class, () -> MibUtils.load(mib, MibUtils.STANDARD_MIBS, "IF-MIB"));
        MibUtils.load(mib, null, "IF-MIB");
        assertEquals(2, mib.getMibDefinitionList().size());
    }

    @Test
    void namesResolveWithAndWithoutNamespace() throws Exception
    {
        Mib mib = loadMibs();
        ObjectName qualified = new ObjectName("SNMPv2-MIB::sysName");
        assertEquals("SNMPv2-MIB", qualified.getNamespace());
        assertEquals("SNMPv2-MIB::sysName", qualified.toString());
        assertFalse(new ObjectName("sysName").isNamespaceSet());
        assertSame(mib.getMibAttribute(qualified), mib.getMibAttribute("sysName"));
        // A qualified lookup in a module that does not define the name returns null and does not
        // fall back to other modules, unlike resolveObjectType below.
        assertNull(mib.getMibAttribute("TEST-MIB::sysName"));
        // "system" is defined twice: a bare name takes the first module, a qualified one its own
        assertTrue(mib.isAmbiguousName("system"));
        assertFalse(mib.isAmbiguousName("sysName"));
        assertSame(mib.getMibAttribute("SNMPv2-MIB::system"), mib.getMibAttribute("system"));
        MibAttribute testSystem = mib.getMibAttribute("TEST-MIB::system");
        assertNotSame(mib.getMibAttribute("system"), testSystem);
        // TEST-MIB's system holds only the not-accessible table, so it has no leaf objects.
        assertEquals(0, testSystem.getAllLeafObjects().length);
        // resolving falls back to the other modules; a namespace that is not loaded is an error
        assertEquals("SNMPv2-MIB", mib.resolveObjectType("TEST-MIB", "sysName").getNamespace());
        assertNull(mib.resolveObjectType("TEST-MIB", "noSuchObject"));
        // Without any namespace, resolveObjectType refuses the name instead of searching.
        assertThrows(MissingNamespaceException.class, () -> mib.resolveObjectType(new ObjectName("sysName")));
        assertThrows(MissingNamespaceException.class, () -> mib.resolveObjectType("IF-MIB", "ifIndex"));
        // the rows of TEST-MIB
        ObjectType entry = mib.getObjectType("TEST-MIB::testEntry");
        // The column whose syntax is RowStatus is reported as the row status attribute.
        assertEquals("testStatus", entry.getRowStatusAttribute().getName());
        // The check passes when the given names include every index (testIndex); extra non-index
        // names such as testMac are allowed, but testMac alone fails.
        assertTrue(entry.containsIndexAttributes(Arrays.asList("testMac", "testIndex")));
        assertFalse(entry.containsIndexAttributes(Arrays.asList("testMac")));
        // testXEntry names a parent table that is never defined, yet it still loads and counts as
        // an entry through its augments clause.
        ObjectType augmenting = mib.getObjectType("testXEntry");
        assertTrue(augmenting.isEntry());
        assertTrue(augmenting.isAugmented("testEntry"));
        // The augmenting entry takes over testEntry's index list. testEntry augments nothing, so
        // its own list is empty.
        assertEquals(Arrays.asList("testIndex"), augmenting.getAugmentedIndexList());
        assertTrue(entry.getAugmentedIndexList().isEmpty());
    }

    @Test
    void parseXMLRejectsWhatIsNoMibDefinition() throws Exception
    {
        // An element that is not a known MIB definition inside a MIB is refused.
        assertThrows(MibException.class, () -> MibDefLoader.parseXML(new NameMapper(),
                new InputSource(new ByteArrayInputStream("<Mibs><MIB name=\"X\"><Object name=\"a\"/></MIB></Mibs>".getBytes(StandardCharsets.UTF_8)))));
        // An ObjectType outside any MIB element is refused.
        assertThrows(MibException.class, () -> MibDefLoader.parseXML(new NameMapper(),
                new InputSource(new ByteArrayInputStream("<Mibs><ObjectType name=\"a\"/></Mibs>".getBytes(StandardCharsets.UTF_8)))));
        // Truncated XML surfaces as the parser's own SAXParseException rather than as a
        // MibException.
        assertThrows(org.xml.sax.SAXParseException.class, () -> MibDefLoader.parseXML(new NameMapper(),
                new InputSource(new ByteArrayInputStream("<Mibs><MIB name=\"X\">".getBytes(StandardCharsets.UTF_8)))));
    }
}
