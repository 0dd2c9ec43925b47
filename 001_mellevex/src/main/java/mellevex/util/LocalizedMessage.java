package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages in the language of the current thread's user, from the resource bundle mellevex/util/messages*.properties.
 */
public class LocalizedMessage
{
	public static final String ENGLISH_LOCALE = "en";

	private static final String BUNDLE = "mellevex.util.messages";

	private static final ThreadLocal<Locale> s_locale = ThreadLocal.withInitial(Locale::getDefault);

	/**
	 * Sets the locale of the calling thread.
	 *
	 * @param locale e.g. "en", "de_DE"
	 */
	public static void setLocale(String locale)
	{
		s_locale.set(Locale.forLanguageTag(locale.replace('_', '-')));
	}

	/**
	 * @return the device's default locale, e.g. "en_US"
	 */
	public static String getDefaultLocale()
	{
		return Locale.getDefault().toString();
	}

	/**
	 * @return the message of the key in the thread's locale, or the key itself if there is no such message
	 */
	public static String getSimpleMessage(String key)
	{
		return getMessage(key, ResourceBundle.getBundle(BUNDLE, s_locale.get()));
	}

	/**
	 * @return the English message of the key (for logs), or the key itself if there is no such message
	 */
	public static String getEnglishMessage(String key)
	{
		return getMessage(key, englishBundle());
	}

	private static String getMessage(String key, ResourceBundle bundle)
	{
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	private static ResourceBundle englishBundle()
	{
		return ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
	}

	/**
	 * Formats the message of the key (a MessageFormat pattern) with the parameters.
	 *
	 * @param formats the Format of each parameter, null for the default one
	 * @param bHtmlParams the parameters are HTML already; when false, String parameters are HTML-encoded
	 */
	public static String getCompoundMessage(String key, Format[] formats, Object[] params, boolean bHtmlParams)
	{
		return format(new MessageFormat(getSimpleMessage(key), s_locale.get()), formats, params, bHtmlParams);
	}

	/**
	 * As getCompoundMessage, in English (for logs).
	 */
	public static String getEnglishCompoundMessage(String key, Format[] formats, Object[] params, boolean bHtmlParams)
	{
		return format(new MessageFormat(getEnglishMessage(key), Locale.ENGLISH), formats, params, bHtmlParams);
	}

	private static String format(MessageFormat mf, Format[] formats, Object[] params, boolean bHtmlParams)
	{
		for (int i = 0; i < formats.length; i++) {
			if (formats[i] != null)
				mf.setFormatByArgumentIndex(i, formats[i]);
		}
		Object[] args = params.clone();
		for (int i = 0; i < args.length && !bHtmlParams; i++) {
			if (args[i] instanceof String)
				args[i] = Helper.htmlEncode((String) args[i], false, true);
		}
		return mf.format(args);
	}
}
