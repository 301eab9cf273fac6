package hmi.network.mib;

/**
 * A node of a MIB module: an object, an object identifier or a textual convention.
 */
public abstract class Attribute {

    private final MibDefinition mibDefinition;
    private final String name;

    /**
     * @param mibDefinition the module that defines the node; null for a convention made without
     *        a module (Syntax.create).
     */
    Attribute(MibDefinition mibDefinition, String name) {
        this.mibDefinition = mibDefinition;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name of the defining module, or null.
     */
    public String getNamespace() {
        return mibDefinition == null ? null : mibDefinition.getName();
    }

    public String getFullyQualifiedName() {
        // For a convention made without a module, the namespace passed here is null.
        return new ObjectName(name, getNamespace()).getFullyQualifiedName();
    }

    public MibDefinition getMIBDefintion() {
        return mibDefinition;
    }

    /**
     * The textual convention a syntax of this node names, seen from the defining module.
     */
    TextualConvention findTextualConvention(Syntax syntax) {
        // A missing syntax, an unnamed syntax, or a node with no module gives null without any
        // search.
        if (syntax == null || syntax.getName() == null || mibDefinition == null) {
            return null;
        }
        // The module searches its own conventions first, then the module the name is imported
        // from, then all loaded modules.
        return mibDefinition.resolveTextualConvention(syntax.getName());
    }
}
