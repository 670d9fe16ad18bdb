// Stand-in for the game's chat screen (class_408): holds the line being typed; see stubs/README.
package net.minecraft;

public class class_408 extends class_437 {
    /** The text typed so far. */
    private final StringBuilder text = new StringBuilder();

    public class_408(String initialText) {
        super(class_2561.method_43470("Chat"));
        text.append(initialText);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        text.appendCodePoint(event.comp_4793());
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
