// Stand-in for Minecraft's EditBox, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text field that keeps its value and tells its responder of each change. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
    }

    public void setHint(Component hint) {
    }

    public void setTextColor(int color) {
    }

    public void setEditable(boolean editable) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
