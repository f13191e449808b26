/*
 * Streams a content URI through an XML pull parser. For each text node that is not all whitespace,
 * it records the trimmed text under the name of the most recent start tag. A tag that occurs again
 * overwrites the earlier text. Any failure, including opening the stream, becomes a
 * WebViewVersionException carrying the cause's message.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads a shared XML file and keeps the text of each of its elements by tag name.
 */
public final class TagParser {

    private final Uri uri;
    public final HashMap<String, String> tags = new HashMap<>();

    public TagParser(Uri uri) {
        this.uri = uri;
    }

    public void parse(ContentResolver resolver) throws WebViewVersionException {
        try (InputStream in = resolver.openInputStream(uri)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // The tag is not cleared at an end tag: in "<r><a>x</a>y</r>" the text y is
                    // stored under a, replacing x.
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                    tags.put(tag, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            throw new WebViewVersionException("Unable to read XML file: " + e.getMessage());
        }
    }
}
