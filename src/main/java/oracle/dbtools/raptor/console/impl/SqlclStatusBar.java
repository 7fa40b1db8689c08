/*
 * Keeps a terminal status line built from named components. Components found through ServiceLoader
 * are registered into a sorted map of available ones, and setComponents, addComponent and
 * removeComponent move them between that map and an ordered used list. Each change is compared
 * with the previous used list, and the components that left or joined get onRemove or onAdd. A
 * refresh asks every used component, in list order, to append text through a per-call context,
 * joins the pieces with a divider and hands the single line to the JLine Status. The bar can only
 * be enabled while the used list is non-empty.
 */
package oracle.dbtools.raptor.console.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.StatusBarService;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Logger;

import org.jline.reader.impl.LineReaderImpl;
import org.jline.terminal.Terminal;
import org.jline.utils.AttributedString;
import org.jline.utils.AttributedStringBuilder;
import org.jline.utils.Log;
import org.jline.utils.Status;

/**
 * SQLcl status bar component/manager class.
 * 
 */
public class SqlclStatusBar implements StatusBarService {
    private final Status status;
    private final SqlclConsole console;
    private LineReaderImpl reader;
    private final Terminal terminal;
    private final ScriptRunnerContext scriptRunnerContext;
    /**
     * Components registered but not shown, keyed by name; the TreeMap keeps getAvailableComponents
     * in name order, even after setComponents refills it from a HashMap.
     */
    private final SortedMap<String, StatusBarComponent> availableComponents = new TreeMap<>();
    /**
     * Shown components; list order is the left-to-right order on the bar.
     */
    private final LinkedList<StatusBarComponent> usedComponents = new LinkedList<>();
    /**
     * Names used by setToDefault; register seeds it with the first registered component, so it is
     * non-empty once any component exists.
     */
    private final List<StatusBarComponent> defaultComponents = new ArrayList<>();
    private boolean enabled = false;

    private static final Set<String> RESERVED_WORDS = new HashSet<>();
    static {
        RESERVED_WORDS.add("on");
        RESERVED_WORDS.add("off");
        RESERVED_WORDS.add("default");
        RESERVED_WORDS.add("add");
        RESERVED_WORDS.add("remove");
    }
    
    /**
     * Constructor.
     * @param console
     * @param reader
     * @param scriptRunnerContext
     */
    public SqlclStatusBar(SqlclConsole console, LineReaderImpl reader, ScriptRunnerContext scriptRunnerContext) {
        this.console = console;
        this.reader = reader;
        this.terminal = reader.getTerminal();
        this.scriptRunnerContext = scriptRunnerContext;
        this.status = Status.getStatus(terminal, true);
        // Without a context no components are loaded, so nothing can be shown until register is
        // called directly.
        if (scriptRunnerContext != null) {
            registerComponentServices();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Setting the current state again does nothing, so no newline is written twice.
        if (enabled != this.enabled) {
            if (enabled) {
                if (usedComponents.size() > 0) {
                    this.enabled = true;
                    terminal.writer().write('\n');
                    terminal.writer().flush();
                    refresh();
                } else {
                    // Enabling needs at least one used component; the state stays disabled.
                    throw new IllegalArgumentException("Cannot enable status bar when there are no configured components.");
                }
            } else {
                this.enabled = false;
                // An update with null clears the status line.
                status.update(null);
            }
        }
    }

    @Override
    public Collection<StatusBarComponent> getAvailableComponents() {
        // Returns a filtered copy without hidden components, while getUsedComponents and
        // getDefaultComponents return the live lists.
        return filter(availableComponents.values());
    }

    @Override
    public Collection<StatusBarComponent> getUsedComponents() {
        return usedComponents;
    }

    @Override
    public Collection<StatusBarComponent> getDefaultComponents() {
        return defaultComponents;
    }

    @Override
    public void setComponents(List<String> names) {
        // The same limit as setDefaultComponents: at most 99 names.
        if (names.size() > 99) {
            throw new IllegalArgumentException("Number of components must be less than 100.");
        }
        // Works on copies so a bad name leaves the bar untouched: with used [a,b] and names [b,x],
        // the copies get a and b back, b is moved, x fails and the exception is thrown before any
        // field changes. A repeated name also fails, because its first use removed it from the
        // copy.
        Map<String, StatusBarComponent> availables = new HashMap<>(availableComponents);
        List<StatusBarComponent> used = new ArrayList<StatusBarComponent>(usedComponents);
        removeAllUsed(availables, used);
        for (int c = 0; c < names.size(); c++) {
            String name = names.get(c);
            if (!addUsedComponent(availables, used, name)) {
                throw new IllegalArgumentException("'" + names.get(c) + "' not found.");
            }
        }
        // Listeners are told about the change before the new list is committed.
        notifyComponents(usedComponents, used);
        boolean wasEmpty = usedComponents.isEmpty();
        usedComponents.clear();
        usedComponents.addAll(used);
        availableComponents.clear();
        availableComponents.putAll(availables);
        enabled = true;
        refresh(true);
        // The newline is written after the first draw only when nothing was shown before.
        if (wasEmpty) {
            terminal.writer().write('\n');
            terminal.writer().flush();
        }
    }

    @Override
    public void setDefaultComponents(List<String> names) {
        if (names.size() > 99) {
            throw new IllegalArgumentException("Number of components must be less than 100.");
        }
        if (names.isEmpty()) {
            throw new IllegalArgumentException("There must be at least one default components.");
        }
        List<StatusBarComponent> components = new ArrayList<>();
        for (String name : names) {
            StatusBarComponent component = null;
            
            // A default may currently be shown, so a name missing from the available map is also
            // looked up in the used list.
            if ((component = availableComponents.get(name)) == null) {
                int position = findUsedComponent(name);
                if (position >= 0) {
                    component = usedComponents.get(position);
                }
            }
            if (component != null) {
                components.add(component);
            } else {
                throw new IllegalArgumentException("'" + name + "' not found");
            }
        }
        // Cleared only after every name resolved, so a failing call keeps the old defaults.
        defaultComponents.clear();
        defaultComponents.addAll(components);
    }

    @Override
    public void addComponent(String name) {
        boolean wasEmpty = usedComponents.isEmpty();
        List<StatusBarComponent> original = new ArrayList<>(usedComponents);
        // Removing first means adding an already-shown name moves it to the end: used [a,b,c] plus
        // a gives [b,c,a], and a gets neither onRemove nor onAdd. For an unknown name neither step
        // changes anything before the exception.
        removeUsedComponent(availableComponents, usedComponents, name);
        if (addUsedComponent(availableComponents, usedComponents, name)) {
            notifyComponents(original, usedComponents);
            enabled = true;
            refresh();
            if (wasEmpty) {
                terminal.writer().write('\n');
                terminal.writer().flush();
            }
        } else {
            throw new IllegalArgumentException("'" + name + "' not found.");
        }
    }

    @Override
    public void removeComponent(String name) {
        List<StatusBarComponent> original = new ArrayList<>(usedComponents);
        if (removeUsedComponent(availableComponents, usedComponents, name)) {
            notifyComponents(original, usedComponents);
            // Removing the last component turns the bar off and clears the line.
            if (usedComponents.isEmpty()) {
                enabled = false;
            }
            if (isEnabled()) {
                refresh();
            } else {
                status.update(null);
            }
        } else {
            throw new IllegalArgumentException("'" + name + "' not found.");
        }
    }

    @Override
    public void removeAllComponents() {
        List<StatusBarComponent> original = new ArrayList<>(usedComponents);
        removeAllUsed(availableComponents, usedComponents);
        notifyComponents(original, usedComponents);
        status.update(null);
        enabled = false;
    }

    @Override
    public void setToDefault() {
        // Goes through setComponents so the defaults get the same checks, notifications and
        // redraw.
        setComponents(getNames(defaultComponents));
    }

    /**
     * Register a component.
     * @param component component to register
     */
    public void register(StatusBarComponent component) {
        String name = component.getName();
        // A name passes only if stripping whitespace and lower-casing leaves it unchanged: "Time"
        // becomes "time" and is rejected.
        String treatedName = name.replaceAll("\\s+", "").toLowerCase();
        if (!treatedName.equals(name)) {
            throw new IllegalArgumentException("Illegal status bar component name: " + component.getName() + ". Must be lower case and without whitespace.");
        }
        if (RESERVED_WORDS.contains(treatedName)) {
            throw new IllegalArgumentException("Illegal status bar component name. May not equal '" + component.getName() + "'.");
        }
        if (treatedName.length() > 16) {
            throw new IllegalArgumentException("Illegal status bar component name: " + component.getName() + ". Must be 16 characters or less.");
        }
        // Names must be unique across both the available map and the used list.
        boolean alreadyRegistered = availableComponents.containsKey(name);
        if (!alreadyRegistered) {
            for (int c = 0; c < usedComponents.size(); c++) {
                if (name.equals(usedComponents.get(c).getName())) {
                    alreadyRegistered = true;
                    break;
                }
            }
        }
        if (alreadyRegistered) {
            throw new IllegalArgumentException("Component with name '" + component.getName() + "' is already registered.");
        }
        availableComponents.put(name, component);
        // Only the first registered component becomes the default.
        if (defaultComponents.isEmpty()) {
            defaultComponents.add(component);
        }
    }
    
    /**
     * Refresh the status bar if it is enabled.
     */
    public void refresh() {
        refresh(StatusBarComponent.Reason.OTHER, false);
    }
    
    /**
     * Refresh the status bar if it is enabled.
     * @param reset true if forced/full refresh.
     */
    public void refresh(boolean reset) {
        refresh(StatusBarComponent.Reason.OTHER, reset);
    }
    
    /**
     * Refresh the status bar if it is enabled.
     * @param reason reason for the refresh
     * @param reset true if forced/full refresh or standard/"fast" refresh
     */
    public void refresh(StatusBarComponent.Reason reason, boolean reset) {
        if (isEnabled()) {
            // The divider goes between pieces only, so a single piece is drawn alone.
            final String divider = " \u00a6 ";
            final AttributedStringBuilder attribStringBuilder = new AttributedStringBuilder();
            // A one-element array lets the anonymous context read a flag that is switched off
            // after the update loop; appends through a context kept past that point are logged and
            // dropped.
            final boolean[] appendValid = new boolean[] {true};
            final StatusBarComponent.Context context = new StatusBarComponent.Context() {

                @Override
                public StatusBarComponent.Reason getReason() {
                    return reason;
                }
                
                @Override
                public ConsoleService getConsole() {
                    return SqlclStatusBar.this.console;
                }

                @Override
                public LineReaderImpl getReader() {
                    return SqlclStatusBar.this.reader;
                }

                @Override
                public ScriptRunnerContext getScriptRunnerContext() {
                    return SqlclStatusBar.this.scriptRunnerContext;
                }

                @Override
                public void append(AttributedString attribString) {
                    if (!appendValid[0]) {
                        Log.warn("can only append text to status bar during update call");
                    } else {
                        if (attribStringBuilder.length() > 0) {
                            attribStringBuilder.append(divider);
                        }
                        attribStringBuilder.append(attribString);
                    }
                }
            };
            for (int c = 0; c < usedComponents.size(); c++) {
                try {
                    // A component that throws is logged by name and skipped; the rest are still
                    // drawn.
                    usedComponents.get(c).update(context);
                } catch (RuntimeException ex) {
                    String message = ex.getMessage();
                    Log.warn("error updating statusbar component '" + usedComponents.get(c).getName() + "'\n-" + ex.getClass().getSimpleName() + (message != null ? "(" + message + ")" : ""));
                }
            }
            appendValid[0] = false;
            // A full refresh resets the Status before the new line is drawn.
            if (reset) {
                status.reset();
            }
            // The whole bar is sent as one line of text.
            status.update(Collections.singletonList(attribStringBuilder.toAttributedString()));
        }
    }

    private boolean addUsedComponent(final Map<String, StatusBarComponent> availables, final List<StatusBarComponent> used, String name) {
        // Removing from the map looks up and takes out in one step; null means the name is unknown
        // or already used, and the caller reports it.
        StatusBarComponent component = availables.remove(name);
        if (component != null) {
            used.add(component);
            return true;
        }
        return false;
    }
    
    private void removeAllUsed(final Map<String, StatusBarComponent> availables, final List<StatusBarComponent> used) {
        for (StatusBarComponent component : used) {
            availables.put(component.getName(), component);
        }
        used.clear();
    }
    
    private boolean removeUsedComponent(final Map<String, StatusBarComponent> availables, final List<StatusBarComponent> used, String name) {
        // The position comes from the usedComponents field; every call here passes that field as
        // used.
        int position = findUsedComponent(name);
        if (position >= 0) {
            StatusBarComponent component = used.remove(position);
            availables.put(component.getName(), component);
        }
        return position >= 0;
    }
    
    private int findUsedComponent(String name) {
        // Returns the first match, or -1 when no used component has the name.
        int position = -1;
        for (int c = 0; c < usedComponents.size(); c++) {
            if (usedComponents.get(c).getName().equals(name)) {
                position = c;
                break;
            }
        }
        return position;
    }
    
    private void notifyComponents(List<StatusBarComponent> original, List<StatusBarComponent> updated) {
        // Lists are compared with contains, so a component present in both gets no callback;
        // removals are reported before additions.
        for (StatusBarComponent component : original) {
            if (!updated.contains(component)) {
                component.onRemove();
            }
        }
        for (StatusBarComponent component : updated) {
            if (!original.contains(component)) {
                component.onAdd();
            }
        }
    }
    
    private List<String> getNames(Collection<StatusBarComponent> components) {
        List<String> names = new ArrayList<>();
        for (StatusBarComponent component : components) {
            names.add(component.getName());
        }
        return names;
    }

    private Collection<StatusBarComponent> filter(Collection<StatusBarComponent> collection) {
        return collection.stream().filter((component) -> !component.isHidden()).collect(Collectors.toList());
    }

    private void registerComponentServices() {
        // A component that register refuses is logged at fine level and skipped, so the remaining
        // services still load.
        ServiceLoader<StatusBarComponent> loader = ServiceLoader.load(StatusBarComponent.class);
        Iterator<StatusBarComponent> components = loader.iterator();
        while (components.hasNext()) {
            StatusBarComponent component = components.next();
            try {
                register(component);
            } catch (IllegalArgumentException e) {
                Logger.fine(getClass(), e.getMessage());
            }
        }
    }
}
