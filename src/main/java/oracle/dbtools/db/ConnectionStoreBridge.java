package oracle.dbtools.db;

/**
 * Tells the connection store about connections opened outside it.
 */
public interface ConnectionStoreBridge {
    /**
     * Adds the connection as an implicit one, named by its URL in double quotes.
     */
    void addConnection(ConnectionDetails cd);

    /**
     * @return true when the implicit connection of that name was removed
     */
    boolean removeConnection(String name);
}
