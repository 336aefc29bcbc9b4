/*
 * Looks up a per-model setting string in an XML list packaged with the framework. getModelSetting
 * calls getModelSettings, which on its first call opens the file through the context's resource
 * manager. It parses the file with DevicesHandler into a map from model to setting, and later
 * calls reuse that map. The map is never null, so callers only need to handle a model that has no
 * entry.
 */
package org.fenmevex.moml.core.framework;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Settings for particular device models, read from the packaged file
 * embed:/org_fenmevex_moml_framework/application/devices.xml:
 *
 * <pre>
 * &lt;DEVICES&gt;
 *     &lt;DEVICE model="Example-1" setting="rotate"/&gt;
 * &lt;/DEVICES&gt;
 * </pre>
 *
 * The model is compared with android.os.Build.MODEL. A setting of "rotate" makes
 * OrientationManager leave out the rotation effect on that model. Without the file no model has
 * a setting.
 */
public final class DeviceInfoHolder
{
	private static String devicesPath = "embed:/org_fenmevex_moml_framework/application/devices.xml";
	
	private MOMLContext context;
	/**
	 * Null until the first lookup. After that it holds the parsed map, or an empty one when the
	 * file was missing or could not be parsed.
	 */
	private HashMap modelSettings;
	
	public DeviceInfoHolder(MOMLContext context)
	{
		this.context = context;
	}
	
	private static final class DevicesHandler extends DefaultHandler
	{
		private final HashMap settings;
		/**
		 * Depth 1 is the root and depth 2 its children. Only DEVICE elements directly under a
		 * DEVICES root are read, so deeper or misplaced elements are ignored.
		 */
		private int depth = 0;
		private boolean inDevices = false;
		
		DevicesHandler(HashMap settings)
		{
			this.settings = settings;
		}
		
		private static String nameOf(String localName, String qName)
		{
			// With namespace awareness on, the local name is normally set; the qualified name
			// covers a parser that leaves it empty.
			return (localName != null && localName.length() > 0) ? localName : qName;
		}
		
		@Override
		public final void startElement(String uri, String localName, String qName, Attributes atts)
		{
			depth++;
			String name = nameOf(localName, qName);
			
			if (depth == 1)
			{
				inDevices = name.equals("DEVICES");
			}
			else if (depth == 2 && inDevices && name.equals("DEVICE"))
			{
				String model = atts.getValue("model");
				String setting = atts.getValue("setting");
				
				// A later entry for the same model replaces the earlier one.
				if (model != null && setting != null)
					settings.put(model, setting);
			}
		}
		
		@Override
		public final void endElement(String uri, String localName, String qName)
		{
			depth--;
		}
	}
	
	/**
	 * Read once; a missing or broken file gives no settings and is not read again.
	 */
	private synchronized HashMap getModelSettings()
	{
		if (modelSettings == null)
		{
			// The map is assigned before any check, so a missing file is looked for only once.
			modelSettings = new HashMap();
			
			ResourceManager2 resources = context.getResFileManager();
			if (!resources.isResourceExist(devicesPath))
				return modelSettings;
			
			InputStream is = resources.getResource(devicesPath);
			if (is == null)
				return modelSettings;
			
			// Entries go into a separate map, which replaces the empty one only after a complete
			// parse. A broken file therefore leaves no partial settings.
			HashMap read = new HashMap();
			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				reader.setContentHandler(new DevicesHandler(read));
				reader.parse(new InputSource(is));
				modelSettings = read;
			}
			catch (Exception e)
			{
				context.getErrorManager().reportError(new MOMLError("xml.parse", devicesPath));
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return modelSettings;
	}
	
	/**
	 * The setting for the device model, or null when it has none.
	 */
	public String getModelSetting(String model)
	{
		if (model == null)
			return null;
		
		// Models are compared exactly, including case, since they are HashMap keys.
		return (String) getModelSettings().get(model);
	}
}
