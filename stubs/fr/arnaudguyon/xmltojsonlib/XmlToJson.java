/*
 * Stand-in for the XmlToJson library (fr.arnaudguyon.xmltojsonlib), which is not served here:
 * only the Builder options that ComicParser calls, doing a real XML-to-JSON conversion with the
 * platform DOM parser and Gson's JsonObject.
 */
package fr.arnaudguyon.xmltojsonlib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The root element becomes the only key of the JSON object. An element's attributes and child
 * elements become its keys, and repeated child elements an array. An element with only text
 * becomes that text; text beside attributes or children goes under the content name ("content"
 * unless set for that path). Paths are element paths from the root, like "/document/sheet", and
 * an attribute's path is its element's path plus "/" and its name.
 */
public class XmlToJson {

    private static final String DEFAULT_CONTENT_NAME = "content";

    private final JsonObject json;

    private XmlToJson(JsonObject json) {
        this.json = json;
    }

    /**
     * The JSON text of the whole document.
     */
    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final InputSource source;
        private final Set<String> forceListPaths = new HashSet<>();
        private final Set<String> forceObjectPaths = new HashSet<>();
        private final Set<String> forceIntegerPaths = new HashSet<>();
        private final Map<String, String> contentNames = new HashMap<>();

        /**
         * A null encoding lets the parser detect it from the XML declaration.
         */
        public Builder(InputStream inputStream, String encoding) {
            source = new InputSource(inputStream);
            if (encoding != null)
                source.setEncoding(encoding);
        }

        public Builder(String xml) {
            source = new InputSource(new StringReader(xml));
        }

        /**
         * The element at this path is an array even when it occurs once.
         */
        public Builder forceList(String path) {
            forceListPaths.add(path);
            return this;
        }

        /**
         * The element at this path is an object even when it holds only text, which then goes
         * under its content name.
         */
        public Builder forceObject(String path) {
            forceObjectPaths.add(path);
            return this;
        }

        public Builder setContentName(String path, String contentName) {
            contentNames.put(path, contentName);
            return this;
        }

        /**
         * The value at this path (element text or attribute) becomes a number when it is one.
         */
        public Builder forceIntegerForPath(String path) {
            forceIntegerPaths.add(path);
            return this;
        }

        /**
         * Parses the XML. Unreadable XML gives an empty JSON object.
         */
        public XmlToJson build() {
            JsonObject root = new JsonObject();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setIgnoringComments(true);
                Document document = factory.newDocumentBuilder().parse(source);
                Element element = document.getDocumentElement();
                String name = nameOf(element);
                root.add(name, convert(element, "/" + name));
            } catch (Exception ex) {
                Logger.getLogger(XmlToJson.class.getName()).log(Level.SEVERE, null, ex);
            }
            return new XmlToJson(root);
        }

        private JsonElement convert(Element element, String path) {
            JsonObject object = new JsonObject();
            StringBuilder text = new StringBuilder();

            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attr = (Attr) attributes.item(i);
                // Namespace declarations (xmlns, xmlns:xsi) are not data.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
                    continue;
                String name = nameOf(attr);
                String attrPath = path + "/" + name;
                addChild(object, name, attrPath, value(attr.getValue(), attrPath));
            }

            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    String name = nameOf(child);
                    String childPath = path + "/" + name;
                    addChild(object, name, childPath, convert((Element) child, childPath));
                } else if (child.getNodeType() == Node.TEXT_NODE
                        || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(child.getNodeValue());
                }
            }

            String content = text.toString().trim();
            if (object.size() == 0 && !forceObjectPaths.contains(path))
                return value(content, path);
            if (!content.isEmpty()) {
                String contentName = contentNames.get(path);
                object.add(contentName != null ? contentName : DEFAULT_CONTENT_NAME, value(content, path));
            }
            return object;
        }

        /**
         * A second element of the same name turns the key into an array; a forced path is an
         * array from the first one.
         */
        private void addChild(JsonObject object, String name, String path, JsonElement value) {
            JsonElement existing = object.get(name);
            if (existing == null) {
                if (forceListPaths.contains(path)) {
                    JsonArray array = new JsonArray();
                    array.add(value);
                    object.add(name, array);
                } else {
                    object.add(name, value);
                }
            } else if (existing.isJsonArray()) {
                existing.getAsJsonArray().add(value);
            } else {
                JsonArray array = new JsonArray();
                array.add(existing);
                array.add(value);
                object.add(name, array);
            }
        }

        private JsonElement value(String text, String path) {
            if (forceIntegerPaths.contains(path)) {
                try {
                    return new JsonPrimitive(Long.parseLong(text.trim()));
                } catch (NumberFormatException ex) {
                    // Not a number: kept as text.
                }
            }
            return new JsonPrimitive(text);
        }

        private static String nameOf(Node node) {
            String name = node.getLocalName();
            return name != null ? name : node.getNodeName();
        }
    }
}
