package oracle.dbtools.raptor.utils;

import java.awt.Component;

/**
 * Tells the user something, or asks for a confirmation.
 */
public interface IMessageHandler {
    boolean confirm(Component parent, String msg, String title, String help, String details);

    /** @return 1 for yes, 0 for no, -1 for cancel */
    int confirmOrCancel(Component parent, String msg, String title, String help);

    void information(Component parent, String msg, String title, String help, String details);

    void error(Component parent, String msg, String title, String help, String details);

    void critical(Component parent, String msg, String title, String help, String details);
}
