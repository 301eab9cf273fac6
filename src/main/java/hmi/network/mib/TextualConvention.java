package hmi.network.mib;

import hmi.network.mib.displayHint.NumberFormatter;
import hmi.network.mib.displayHint.OctetStringFormatter;
import hmi.network.mib.displayHint.ParseException;

/**
 * A TEXTUAL-CONVENTION: a named syntax with an optional DISPLAY-HINT.
 */
public class TextualConvention extends Attribute {

    private Syntax syntax;
    private String displayHint;

    /**
     * @param mibDefinition the defining module, or null for a convention without a module.
     */
    public TextualConvention(MibDefinition mibDefinition, String name) {
        // Attribute also accepts a null module.
        super(mibDefinition, name);
    }

    public Syntax getSyntax() {
        return syntax;
    }

    public void setSyntax(Syntax syntax) {
        this.syntax = syntax;
        if (syntax != null) {
            syntax.setOwner(this);
        }
    }

    public String getDisplayHint() {
        return displayHint;
    }

    public void setDisplayHint(String displayHint) {
        this.displayHint = displayHint;
    }

    /**
     * @return the convention this convention's syntax names, or null.
     */
    public TextualConvention getTextualConvention() {
        TextualConvention tc = findTextualConvention(syntax);
        // A convention whose syntax names itself gives null, so a walk up the chain does not
        // return it again.
        return tc == this ? null : tc;
    }

    /**
     * @throws ParseException if the display hint is no number hint.
     */
    public NumberFormatter getNumberFormatter() throws ParseException {
        // The hint is parsed anew on each call.
        return new NumberFormatter(displayHint);
    }

    /**
     * @throws ParseException if the display hint is no octet string hint.
     */
    public OctetStringFormatter getOctetStringFormatter() throws ParseException {
        return new OctetStringFormatter(displayHint);
    }
}
