/*
 * Checked exception wrapping a cause; its message is the cause's toString.
 */
package camera;

public class ConfigException extends Exception {
    public ConfigException(Throwable cause) {
        super(cause);
    }
}
