/*
 * Message extension carrying an image string in its own element and namespace. ServiceProviders
 * registers a parser under the same pair. toXML writes a self-closing element when no image is
 * set; otherwise it writes the text escaped for XML, so characters such as & or < survive the
 * trip.
 */
package com.jalnelin.geobiz.xmpp.extentions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The sender's profile image URL carried in a chat message:
 * &lt;image xmlns='image:data'&gt;https://...&lt;/image&gt;.
 */
public class ImageExtention implements ExtensionElement {

    public static final String ELEMENT = "image";
    public static final String NAMESPACE = "image:data";

    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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
        // null and empty differ here: null gives an empty element, while an empty string gives
        // open and close tags with nothing between them.
        if (image == null) {
            return xml.closeEmptyElement();
        }
        return xml.rightAngleBracket().escape(image).closeElement(this);
    }
}
