/**
 *  Handles reading the next token in the XML stream.
 */
public final class XmlParser
{
    /**
     * Kind of token found by the last next call: 1 start tag, 3 text, 13 whitespace run, 15 end
     * tag, 17 xml declaration. It is reset to 0 at the start of each call, but a false return can
     * still leave 1 set when a start tag's attributes fail.
     */
    public int tokenType;

    /**
     * Tag name for start and end tags; reset to empty at the start of every next call.
     */
    public String name;
    /**
     * Content of text, whitespace and declaration tokens; empty for tags.
     */
    public String text;
    /**
     * Written only for start tags and never reset by next, so after other tokens it keeps its last
     * value.
     */
    public boolean selfClosing;
    /**
     * Index of the next character to read. On a true return it sits just past the token; on false
     * it may be left mid-token.
     */
    public int pos;
    /**
     * Scanning stops at this bound rather than at the end of the string.
     */
    public int length;

    /**
     * Parsing starts at index 0, and only the first size characters of source are read.
     */
    public XmlParser(String source, int size) {
        this.source = source;
        pos = 0;
        length = size;

        attributes = null;
        attributeCount = 0;
    }

    /**
     * Reads one token at pos and fills tokenType, name, text and the attribute list, leaving pos
     * after the token. It returns false at the end of input or on a malformed or cut-off token.
     * The previous token's attributes are dropped, so getAttribute must be called before the next
     * call.
     */
    public final boolean next()
    {
        tokenType = 0;
        name = "";
        text = "";

        attributes = null;
        attributeCount = 0;

        // A null source or a position at the bound ends the stream.
        if ((source == null) || pos >= length)
            return false;

        switch (source.charAt(pos))
        {
            // Markup: the character after '<' picks an end tag, a declaration or a start tag.
            case '<':
                ++pos;

                if (pos >= length)
                    return false;

                switch (source.charAt(pos))
                {
                    case '/':
                        // The slash must be followed by at least a name character and '>', as in
                        // "</a>".
                        if (length - pos <= 2)
                            return false;

                        ++pos;

                        int nameStart = pos;
                        int nameEnd;

                        nameEnd = pos;
                        // Scans the name up to whitespace, and a '>' met first closes the tag at
                        // once: "</item>" gives name "item" with pos just past '>'.
                        while (source.charAt(pos) != '\r' &&
                                    source.charAt(pos) != '\n' &&
                                    source.charAt(pos) != ' ' &&
                                    source.charAt(pos) != '\t')
                        {
                            if (source.charAt(pos) == '>')
                            {
                                nameEnd = pos;
                                name = source.substring(nameStart, nameEnd);
                                tokenType = 15;
                                ++pos;

                                return true;
                            }

                            ++pos;

                            if (pos == length)
                                return false;
                        }

                        // nameEnd stays at the first whitespace, so the name excludes it. After it
                        // only more whitespace and then '>' are accepted; any other character
                        // fails.
                        nameEnd = pos;
                        do
                        {
                            if( source.charAt(pos) == '\r'  || source.charAt(pos) == '\n' ||
                                source.charAt(pos) == ' ' || source.charAt(pos) == '\t' || source.charAt(pos) == '>')
                            {
                                if (source.charAt(pos) == '>')
                                {
                                    name = source.substring(nameStart, nameEnd);
                                    tokenType = 15;
                                    ++pos;

                                    return true;
                                }

                                ++pos;
                                continue;
                            }

                            return false;

                        } while (pos != length);

                        return false;

                    case '?':
                        // A '<?' that is not followed by "xml" and enough room breaks out to the
                        // final return false.
                        if (length - pos <= 5 || source.charAt(pos + 1) != 'x' ||
                            source.charAt(pos + 2) != 'm' || source.charAt(pos + 3) != 'l') {
                            break;
                        }

                        // Skips "xml" up to the first whitespace, so the declaration text starts
                        // with that whitespace: '<?xml a="b"?>' gives text ' a="b"'.
                        while (source.charAt(pos) != '\r' &&
                                    source.charAt(pos) != '\n' &&
                                    source.charAt(pos) != ' ' &&
                                    source.charAt(pos) != '\t')
                        {
                            ++pos;

                            if (pos == length)
                                return false;
                        }

                        int declStart = pos;

                        // Looks for the closing "?>"; if it does not appear before the bound, the
                        // token fails.
                        while (pos  < length - 1)
                        {
                            if (source.charAt(pos + 0) == '?' && source.charAt(pos + 1) == '>')
                            {
                                text = source.substring(declStart, pos);
                                pos += 2;
                                tokenType = 17;
                                return true;
                            }

                            ++pos;
                        }

                        break;

                    default:
                        if (length - pos  <= 2)
                            break;

                        int tagStart = pos;
                        int tagEnd;

                        tagEnd = pos;
                        // Scans the start tag name: "/>" marks the tag self-closing and '>' ends
                        // it plainly, so "<br/>" gives name "br" with selfClosing true.
                        while( source.charAt(pos) != '\r' &&
                                    source.charAt(pos) != '\n' &&
                                    source.charAt(pos) != ' ' &&
                                    source.charAt(pos) != '\t')
                        {
                            if (source.charAt(pos) == '/')
                            {
                                // A slash needs at least one character after it to be checked for
                                // '>'.
                                if (length - pos <= 1)
                                    return false;

                                tagEnd = pos;
                                ++pos;

                                if (source.charAt(pos) == '>')
                                {
                                    selfClosing = true;
                                    name = source.substring(tagStart, tagEnd);
                                    tokenType = 1;
                                    ++pos;

                                    return true;
                                }

                                // A slash inside the name that is not followed by '>' fails the
                                // token.
                                return false;
                            }

                            if (source.charAt(pos) == '>')
                            {
                                selfClosing = false;
                                tagEnd = pos;
                                name = source.substring(tagStart, tagEnd);
                                tokenType = 1;
                                ++pos;

                                return true;
                            }

                            ++pos;

                            if (pos == length)
                                return false;
                        }

                        // Whitespace ended the name, so attributes follow. tokenType is set now
                        // because the returns below report success without setting it again.
                        tagEnd = pos;
                        name = source.substring(tagStart, tagEnd);
                        tokenType = 1;

                        // Each pass skips whitespace and then either closes the tag with "/>" or
                        // '>', or reads one name="value" pair and restarts through continue
                        // attributeLoop.
                        attributeLoop:
                        while (length - pos > 0)
                        {
                            do
                            {
                                if (source.charAt(pos) == '\r' ||
                                    source.charAt(pos) == '\n' ||
                                    source.charAt(pos) == ' ' ||
                                    source.charAt(pos) == '\t')
                                {

                                    ++pos;
                                } else
                                {
                                    if (source.charAt(pos) == '/')
                                    {
                                        if (length - pos <= 1)
                                            return false;

                                        tagStart = pos;
                                        ++pos;

                                        if (source.charAt(pos) == '>')
                                        {
                                            selfClosing = true;
                                            ++pos;

                                            return true;
                                        }
                                        return false;
                                    }
                                    if (source.charAt(pos) == '>')
                                    {
                                        selfClosing = false;
                                        ++pos;
                                        return true;
                                    }
                                    // The name runs up to '=' with nothing trimmed, so 'a ="x"'
                                    // stores the name "a " with its trailing space.
                                    int attrNameStart = pos;
                                    do
                                    {
                                        if (source.charAt(pos) == '=')
                                        {
                                            int attrNameEnd = pos;
                                            ++pos;
                                            // Only whitespace may sit between '=' and the opening
                                            // quote. An unquoted value, or any other character,
                                            // fails the token.
                                            do
                                            {
                                                if (source.charAt(pos) == '"' || source.charAt(pos) == '\'') {
                                                    break;
                                                }

                                                if
                                                (   source.charAt(pos) == '\r' ||
                                                    source.charAt(pos) == '\n' ||
                                                    source.charAt(pos) == ' ' ||
                                                    source.charAt(pos) == '\t')
                                                {
                                                    ++pos;

                                                    if (pos == length)
                                                        return false;
                                                } else
                                                {
                                                    return false;
                                                }

                                            } while (true);

                                            // Either quote character opens a value, and the value
                                            // ends at the next matching one, so a="it's" keeps the
                                            // apostrophe.
                                            char quote = source.charAt(pos);
                                            int quotePos = pos++;

                                            if (pos == length)
                                                return false;

                                            while (source.charAt(pos) != quote)
                                            {
                                                ++pos;

                                                if (pos != length)
                                                    continue;

                                                return false;
                                            }

                                            ++pos;
                                            // The value's bounds leave out both quotes: it starts
                                            // after quotePos and ends before the closing quote.
                                            addAttribute(attrNameStart, attrNameEnd, quotePos + 1, pos - 1);

                                            continue attributeLoop;
                                        }

                                        // A '>' reached before any '=' fails the token, so
                                        // attributes without values are rejected.
                                        if (source.charAt(pos) == '>')
                                            return false;

                                        ++pos;
                                    } while (pos != length);
                                    return false;
                                }
                            } while (pos != length);
                            return false;
                        }

                        break;
                }

                return false;

            // A whitespace run becomes token 13 and always succeeds. It ends at the first other
            // character, which is left unread, or at the bound: "  <a>" gives text "  " with pos
            // on '<'.
            case '\r':
            case '\n':
            case ' ':
            case '\t':
                int spacesStart = pos;

                do
                {
                    if (source.charAt(pos) == '\r' ||
                        source.charAt(pos) == '\n' || source.charAt(pos) == ' ' ||
                        source.charAt(pos) == '\t')
                    {
                        ++pos;
                    } else
                    {
                        text = source.substring(spacesStart, pos);
                        tokenType = 13;
                        return true;
                    }
                } while (pos < length);

                text = source.substring(spacesStart, pos);
                tokenType = 13;
                return true;

            // Character data runs up to the next '<', which stays unread. If no '<' comes before
            // the bound, it returns false with pos left at the bound.
            default:
                if (pos < length)
                {
                    int textStart = pos;

                    while (source.charAt(pos) != '<') {
                        ++pos;
                        if (pos == length)
                            return false;
                    }

                    text = source.substring(textStart, pos);
                    tokenType = 3;

                    return true;
                }
                break;
        }

        return false;
    }

    /**
     *  Get Attribute using the name provided
     *  @param attrName The name of the attribute.
     *  @return The value of the attribute, or an empty string.
     */

    public final String getAttribute(String attrName)
    {
        // addAttribute prepends, so the list runs newest first. For a duplicate name, the one
        // written last in the tag wins.
        for(Attribute attr = attributes; attr != null; attr = attr.getNext())
        {
            if (attr.name != null && attr.name.equals(attrName))
            {
                return attr.value;
            }
        }

        // A missing attribute, or a token with no attributes, gives an empty string rather than
        // null.
        return "";
    }

    /**
     * The four indexes are substring bounds into source. Each new node goes to the head of the
     * list, so the list ends up in reverse source order.
     */
    public final void addAttribute(int nameStart, int nameEnd, int valueStart, int valueEnd)
    {
        if (source == null)
            return;

        Attribute attr = new Attribute();
        attr.name = source.substring(nameStart, nameEnd);
        attr.value = source.substring(valueStart, valueEnd);
        attr.setNext(attributes);
        attributes = attr;
        attributeCount++;
    }

    private String source;
    /**
     * Head of the linked list for the current start tag; cleared by every next call.
     */
    private Attribute attributes;
    /**
     * Number of nodes in attributes; reset alongside it.
     */
    private int attributeCount;

    /**
     * Singly linked node holding one attribute's name and value.
     */
    private final class Attribute
    {
        public Attribute next;
        public String name;
        public String value;

        public final void setNext(Attribute next)
        {
            this.next = next;
        }

        public final Attribute getNext()
        {
            return next;
        }
    }
}
