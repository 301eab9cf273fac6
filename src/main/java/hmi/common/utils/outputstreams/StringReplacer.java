package hmi.common.utils.outputstreams;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility to create a list of String Replacements for messages to be sent to output streams.
 * Each entry is applied as a regular expression replacement, in the order
 * the entries were added.
 * 
 *
 */
public class StringReplacer
{
    /**
     * Replacements are applied in the order they were added, and each one sees the result of the
     * ones before it.
     */
    private List<StringPair> replacementList = new ArrayList<StringPair>();
    
    /**
     * Adds an entry <i>(regex, replacement)</i>.
     * 
     * @param regex the string to be replaced (can be a regular expression)
     * @param replacement the string that will replace the regular expression
     */
    public void addReplacementEntry(String regex, String replacement)
    {
        replacementList.add(new StringPair(regex, replacement));
    }
    
    /**
     * Applies all replacement entries to a message.
     * @param message the message
     * @return the reviewed message
     */
    public String replaceMessage(String message)
    {
        for (StringPair sp : replacementList)
        {
            // Uses String.replaceAll, so the regex syntax applies and "$" or "\" in the
            // replacement are special; a null message throws here.
            message = message.replaceAll(sp.regex, sp.replacement);
        }
        return message;
    }
    
    /**
     * Applies all replacement entries to each message of a list.
     * @param messageList the list of messages
     * @return the reviewed list of messages
     */
    public List<String> replaceMessage(List<String> messageList)
    {
        // Returns a new list and leaves the input list unchanged.
        List<String> ret = new ArrayList<String>();
        for (String m : messageList)
        {
            ret.add(replaceMessage(m));
        }
        return ret;
    }
    
    
    /**
     * Datastructure for a pair of Strings, regex and replacement
     * 
     *
     */
    public class StringPair
    {
        private final String regex;
        private final String replacement;
        /**
         * Constructor for <i>(regex, replacement)</i>
         * @param regex the string to be replaced (can be a regular expression)
         * @param replacement the string that will replace the regular expression
         */
        public StringPair(String regex, String replacement)
        {
            this.regex = regex;
            this.replacement = replacement;
        }
    }
}
