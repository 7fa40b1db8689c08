package oracle.dbtools.raptor.console.impl;

import java.util.Map;
import java.util.function.Consumer;

import org.jline.keymap.KeyMap;
import org.jline.reader.Binding;
import org.jline.reader.Reference;
import org.jline.reader.impl.LineReaderImpl;

/**
 * Supplies the key bindings of the line reader's key maps.
 */
public class KeyMapSupplier {

    /** A bound key sequence. */
    public interface Entry {
        /**
         * @return the key sequence as it is displayed, such as ^A
         */
        public String getTranslatedKeySeq();

        /**
         * @return what the key sequence does: the name of its widget
         */
        public String getDoc();
    }

    private final LineReaderImpl reader;

    public KeyMapSupplier(LineReaderImpl reader) {
        this.reader = reader;
    }

    /**
     * Hands each bound key sequence of a key map to a consumer.
     * @param keyMapName the JLine key map name, such as emacs or vicmd
     * @param consumer the consumer of the entries
     */
    public void supply(String keyMapName, Consumer<Entry> consumer) {
        KeyMap<Binding> keyMap = reader.getKeyMaps().get(keyMapName);
        if (keyMap == null) {
            return;
        }
        for (Map.Entry<String, Binding> bound : keyMap.getBoundKeys().entrySet()) {
            String keySeq = KeyMap.display(bound.getKey());
            Binding binding = bound.getValue();
            String doc = binding instanceof Reference ? ((Reference) binding).name() : String.valueOf(binding);
            consumer.accept(new Entry() {
                @Override
                public String getTranslatedKeySeq() {
                    return keySeq;
                }

                @Override
                public String getDoc() {
                    return doc;
                }
            });
        }
    }
}
