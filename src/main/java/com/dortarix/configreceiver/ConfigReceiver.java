package com.dortarix.configreceiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigReceiver extends BroadcastReceiver {
	public static final int CONFIG_XML_VERSION = 1;
	private static final String CONFIG_PREFERENCES_NAME_META = "CONFIG_PREFERENCES_NAME";
	private static final String CONFIG_PREFERENCES_NAME_EXTRA = "__PREFERENCES_NAME";
	private static final String TAG = "ConfigReceiver";

	@SuppressLint("ApplySharedPref")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (bundle == null) {
			Log.e(TAG, "onReceive: bundle was NULL");
			return;
		}

		String format = bundle.getString("format", "values");

		if ("values".equals(format)) {
			SharedPreferences.Editor editor = getTargetPreferences(context, bundle).edit();

			for (String key : bundle.keySet()) {

				// check if we are ignoring this key
				if (key.equals("format") || key.equals(CONFIG_PREFERENCES_NAME_EXTRA)) {
					continue;
				}

				// if value was NULL then directly go to next one
				Object value = bundle.get(key);
				if (value == null) {
					continue;
				}

				try {
					putValue(editor, key, value);
				} catch (NumberFormatException ex) {
					Log.w(TAG, "onReceive: " + key + " is not a number: " + value);
				}
			}

			editor.commit();
		} else if ("file".equals(format)) {
			try {
				String filePath = bundle.getString("file");

				if (filePath == null) {
					Log.e(TAG, "onReceive: file mode with empty file path");
					return;
				}

				File file = new File(filePath);

				if (file.exists()) {
					ConfigReceiver.importSettings(getTargetPreferences(context, bundle), file);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static SharedPreferences getTargetPreferences(Context context, Bundle bundle) {
		String name = bundle != null && bundle.containsKey(CONFIG_PREFERENCES_NAME_EXTRA) ? bundle.getString(CONFIG_PREFERENCES_NAME_EXTRA) : Helper.getMetaDataString(context, CONFIG_PREFERENCES_NAME_META);

		return name != null ? context.getSharedPreferences(name, Context.MODE_PRIVATE) : PreferenceManager.getDefaultSharedPreferences(context);

	}

	private void putValue(SharedPreferences.Editor editor, String key, Object value) {
		putValue(editor, key, value, value.getClass());
	}

	private void putValue(SharedPreferences.Editor editor, String key, Object value, Class type) {
		String valueStr = value.toString();
		if (type == Integer.class) {
			editor.putInt(key, Integer.parseInt(valueStr));
		} else if (type == Boolean.class) {
			editor.putBoolean(key, Boolean.parseBoolean(valueStr));
		} else if (type == Long.class) {
			editor.putLong(key, Long.parseLong(valueStr));
		} else if (type == Float.class) {
			editor.putFloat(key, Float.parseFloat(valueStr));
		} else if (type == String.class) {
			// check if we have special type prefix in the key
			if (key.startsWith("int:") || key.startsWith("bool:") || key.startsWith("long:") || key.startsWith("float:")) {
				// extract the type information from the key
				int index = key.indexOf(":");
				String typePrefix = key.substring(0, index);
				key = key.substring(typePrefix.length() + 1);

				// now call self to get the type right
				switch (typePrefix) {
					case "int":
						putValue(editor, key, value, Integer.class);
						break;
					case "bool":
						putValue(editor, key, value, Boolean.class);
						break;
					case "long":
						putValue(editor, key, value, Long.class);
						break;
					case "float":
						putValue(editor, key, value, Float.class);
						break;
				}
			} else {
				// handle this as normal string
				editor.putString(key, value.toString());
			}
		}
	}

	/**
	 * <p>Import settings from given file to given shared preferences source.</p>
	 *
	 * @param context          shared preferences context
	 * @param source           file object where from settings are read
	 * @param configPreference name of the shared preferences to import the settings into
	 * @return true on success, exception otherwise
	 * @throws ParserConfigurationException exception
	 * @throws SAXException                 exception
	 * @throws IOException                  exception
	 */
	@SuppressWarnings("SameParameterValue")
	public static boolean importSettings(Context context, File source, String configPreference) throws ParserConfigurationException, SAXException, IOException {
		return importSettings(context.getSharedPreferences(configPreference, Context.MODE_PRIVATE), source);
	}

	public static boolean importSettings(Context context, File source) throws ParserConfigurationException, SAXException, IOException {
		return importSettings(getTargetPreferences(context, null), source);
	}

	/**
	 * <p>Import settings from given file to given shared preferences source.</p>
	 *
	 * @param target target preferences object to write settings to
	 * @param source file to read the configuration from
	 * @return true on success, exception otherwise
	 * @throws ParserConfigurationException see {@link DocumentBuilderFactory#newDocumentBuilder()}
	 * @throws SAXException                 see {@link DocumentBuilder#parse(File)}
	 * @throws IOException                  see {@link DocumentBuilder#parse(File)}
	 */
	@SuppressLint("ApplySharedPref")
	public static boolean importSettings(SharedPreferences target, File source) throws ParserConfigurationException, SAXException, IOException {

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports turning them off
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(source);
		// optional, but recommended
		doc.getDocumentElement().normalize();

		SharedPreferences.Editor editor = target.edit();
		Node configElement = doc.getElementsByTagName("config").item(0);
		NodeList children = configElement.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node elementNode = children.item(i);
			String elementName = elementNode.getNodeName();

			NodeList nodeList = doc.getElementsByTagName(elementName);

			// e.g. text nodes between the elements have no matching element
			if (nodeList.getLength() <= 0) {
				continue;
			}

			Element element = (Element) nodeList.item(0);

			String value = element.getTextContent();
			String type = element.getAttribute("type");

			switch (type) {
				case "string":
					editor.putString(elementName, value);
					break;
				case "boolean":
					editor.putBoolean(elementName, Boolean.valueOf(value));
					break;
				case "integer":
					editor.putInt(elementName, Integer.valueOf(value));
					break;
				case "long":
					editor.putLong(elementName, Long.valueOf(value));
					break;
				case "float":
					editor.putFloat(elementName, Float.valueOf(value));
					break;
				default:
					Log.w(TAG, "importSettings: unable to handle type " + type + "!");
					break;
			}
		}

		editor.commit();
		return true;
	}

	public static boolean exportSettings(File destination, SharedPreferences sourcePreferences, PreferenceGroup prefRoot) {
		return exportSettings(destination, sourcePreferences, prefRoot, new String[0]);
	}

	@SuppressWarnings("all")
	public static boolean exportSettings(File target, SharedPreferences source, PreferenceGroup prefRoot, String[] excludeKeys) {
		Map prefs = source.getAll();

		// start doing an XML document with all preferences inside in there
		String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		text += "<config version=\"" + CONFIG_XML_VERSION + "\" generator=\"com.dortarix.configreceiver:0.2.0\">\n";
		text += getAllSettingsAsXML(prefRoot, prefs, excludeKeys);
		text += "</config>\n";
		Log.i(TAG, "XML Export:\n" + text);

		try {
			if (target.exists()) {
				target.delete();
			}
			try (FileWriter fileWriter = new FileWriter(target)) {
				fileWriter.write(text);
			}

			Log.d(TAG, "exportSettings to " + target);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * I know the method body is somehow not nice but I don't know how to get the type information
	 * in a better way, myself.
	 *
	 * @param preferenceGroup recursive helping up to the root element inside the settings structure
	 * @param prefs           set of settings that are retrieved using {@link Map#get(Object)}
	 * @param excludeKeys     list of keys that are to be excluded from the resulting string
	 * @return the XML string inside the &lt;config&gt; root element which will not add the root element itself. good enough if do plugin the result of this method to a nested call
	 */
	@SuppressWarnings("all")
	private static String getAllSettingsAsXML(PreferenceGroup preferenceGroup, Map<String, ?> prefs, String[] excludeKeys) {
		StringBuilder sb = new StringBuilder();

		// avoid crash if we are at leaf level for example
		if (null == preferenceGroup) {
			return sb.toString();
		}

		for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
			Preference preference = preferenceGroup.getPreference(i);

			String type = "unknown";
			if ( prefs.get(preference.getKey())!= null  )
				type = prefs.get(preference.getKey()).getClass().getSimpleName().toLowerCase();

			try {
				// only if not yet excluded
				if (!TextUtils.isEmpty(preference.getKey()) && !Arrays.asList(excludeKeys).contains(preference.getKey())) {
					// we only put the value itself into the XML if we could determine a type information
					if (!type.equals("unknown")) {
						sb.append("\t<").append(preference.getKey()).append(" type=\"").append(type).append("\">").append(TextUtils.htmlEncode(String.valueOf(prefs.get(preference.getKey())))).append("</").append(preference.getKey()).append(">\n");
					}
				}
			} catch (Exception ignored) {

			}

			// recursion, needed to achieve getting all leafs
			if (preference instanceof PreferenceCategory || preference instanceof PreferenceScreen) {
				sb.append(getAllSettingsAsXML((PreferenceGroup) preference, prefs, excludeKeys));
			}
		}

		return sb.toString();
	}
}
