/*
 * Message extension carrying the sender's name in its own element and namespace; NameProvider
 * parses it back. toXML writes a self-closing element when the name is null; otherwise it writes
 * the XML-escaped text. ChatTest reads the incoming name through getExtension with this namespace.
 */
package com.jalnelin.geobiz.xmpp.extentions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The sender's first name carried in a chat message: &lt;name xmlns='name:data'&gt;Alice&lt;/name&gt;.
 */
public class NameExtention implements ExtensionElement {

    public static final String ELEMENT = "name";
    public static final String NAMESPACE = "name:data";

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (name == null) {
            return xml.closeEmptyElement();
        }
        return xml.rightAngleBracket().escape(name).closeElement(this);
    }
}
