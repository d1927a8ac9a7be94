package com.jalnelin.geobiz.xmpp.providers;

import com.jalnelin.geobiz.xmpp.extentions.ImageExtention;
import com.jalnelin.geobiz.xmpp.extentions.NameExtention;
import com.jalnelin.geobiz.xmpp.extentions.ReadExtention;
import com.jalnelin.geobiz.xmpp.extentions.UnixDateExtention;

import java.io.IOException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registers the parsers of the app's own message extensions, so that incoming stanzas carry
 * NameExtention, ImageExtention, UnixDateExtention and ReadExtention objects.
 */
public class ServiceProviders {

    // Adding a provider again replaces the previous one, so this may run on every service start.
    public static void Register_Providers() {
        // Providers are keyed by element name and namespace together, so any other provider for
        // the same pair is replaced.
        ProviderManager.addExtensionProvider(NameExtention.ELEMENT, NameExtention.NAMESPACE, new NameProvider());
        ProviderManager.addExtensionProvider(ImageExtention.ELEMENT, ImageExtention.NAMESPACE, new ImageProvider());
        ProviderManager.addExtensionProvider(UnixDateExtention.ELEMENT, UnixDateExtention.NAMESPACE, new UnixDateProvider());
        ProviderManager.addExtensionProvider(ReadExtention.ELEMENT, ReadExtention.NAMESPACE, new ReadProvider());
    }

    // nextText() reads the element's text and leaves the parser on its end tag, as Smack expects.
    static class NameProvider extends ExtensionElementProvider<NameExtention> {
        @Override
        public NameExtention parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            NameExtention nameExtention = new NameExtention();
            // nextText() accepts only text inside the element. A nested child element makes it
            // throw XmlPullParserException, which fails the parse of this extension.
            nameExtention.setName(parser.nextText());
            return nameExtention;
        }
    }

    static class ImageProvider extends ExtensionElementProvider<ImageExtention> {
        @Override
        public ImageExtention parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            ImageExtention imageExtention = new ImageExtention();
            imageExtention.setImage(parser.nextText());
            return imageExtention;
        }
    }

    static class UnixDateProvider extends ExtensionElementProvider<UnixDateExtention> {
        @Override
        public UnixDateExtention parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            UnixDateExtention unixDateExtention = new UnixDateExtention();
            unixDateExtention.setDate(parser.nextText());
            return unixDateExtention;
        }
    }

    /**
     * Attributes and content are ignored, and a fresh ReadExtention is returned.
     */
    static class ReadProvider extends ExtensionElementProvider<ReadExtention> {
        @Override
        public ReadExtention parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // Skips to the element's own end tag
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            }
            // For an empty &lt;read/&gt; the parser reports an END_TAG at initialDepth right away,
            // so the loop runs once. Any children are consumed before it stops.
            return new ReadExtention();
        }
    }
}
