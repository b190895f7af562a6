/*
 * Stand-in for Android's SAX parser on the JVM host. Android's parser reports the local names
 * of elements and attributes; the JDK's reports them only when namespace-aware. AndroidSVG
 * (the NorviNex close-button art) reads local names, so on the JVM it would read every SVG as empty.
 * This factory is the JDK's, namespace-aware. Select it with the JVM property
 * -Djavax.xml.parsers.SAXParserFactory=standin.AndroidSAXParserFactory
 */
package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class AndroidSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdkFactory = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		jdkFactory.setNamespaceAware(true);
		jdkFactory.setValidating(isValidating());
		return jdkFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdkFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdkFactory.getFeature(name);
	}
}
