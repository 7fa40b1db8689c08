package oracle.dbtools.raptor.utils;

import java.awt.Image;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The base of the message classes: reads the texts of a resource bundle.
 */
public abstract class MessagesBase {
    private final String bundleName;
    private final ClassLoader loader;
    private ResourceBundle bundle;

    protected MessagesBase(String bundleName, ClassLoader loader) {
        this.bundleName = bundleName;
        this.loader = loader;
    }

    protected synchronized ResourceBundle getResourceBundle() {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), loader);
        }
        return bundle;
    }

    /**
     * @return the text of key, or !key! when the bundle has none
     */
    protected String getStringImpl(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    protected String formatImpl(String key, Object... args) {
        return MessageFormat.format(getStringImpl(key), args);
    }

    /**
     * @return the icon of the resource that the text of key names, or null
     */
    protected Icon getIconImpl(String key) {
        URL url = loader.getResource(getStringImpl(key));
        return url != null ? new ImageIcon(url) : null;
    }

    protected Image getImageImpl(String key) {
        Icon icon = getIconImpl(key);
        return icon instanceof ImageIcon ? ((ImageIcon) icon).getImage() : null;
    }

    protected Integer getIntegerImpl(String key) {
        try {
            return Integer.valueOf(getStringImpl(key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
