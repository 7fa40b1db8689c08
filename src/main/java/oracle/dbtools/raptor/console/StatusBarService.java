package oracle.dbtools.raptor.console;

import java.util.Collection;
import java.util.List;

/** Service to handle status bar status when in interactive mode. */
public interface StatusBarService
{
    /**
     * Determine if the service is turned on.
     */
    public boolean isEnabled();

    /** Safely enable and start the service, or stop and disable the service, depending on the value. */
    public void setEnabled(boolean value);

    /** Get an unmodifiable list of available components to select from. */
    public Collection<StatusBarComponent> getAvailableComponents();

    /** Get an unmodifiable list of currently used components. */
    public Collection<StatusBarComponent> getUsedComponents();

    /** Get an unmodifiable list of default components. */
    public Collection<StatusBarComponent> getDefaultComponents();

    /** Set the list of components to use. */
    public void setComponents(List<String> componentNames);

    /** Set the list of components to use by default. */
    public void setDefaultComponents(List<String> componentNames);

    /** Add a named component to the list of components to use. */
    public void addComponent(String componentName);

    /** Remove a named component from the list of components to use. */
    public void removeComponent(String componentName);

    /** Remove all components. */
    public void removeAllComponents();

    /** Restore the components to be used to the default. */
    public void setToDefault();
}
