// Engine stand-in: answers CYIEditText's native methods as the engine would (see Engine).
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;
import tv.milevex.youiengine.CYIEditText;

/**
 * Queries answer from Engine fields; nativeSynchronizeKeyboard writes maxChars (256 after reset)
 * and initialSelection into element 0 of its two non-empty arrays and always returns 0.
 */
@Implements(CYIEditText.class)
public class ShadowCYIEditText extends ShadowTextView {
    @Implementation
    protected void nativeOnKeyEvent(int key_code, int unicode_char, int state, boolean shift_pressed, boolean alt_pressed, boolean ctrl_pressed, boolean meta_pressed) {
        Engine.log("CYIEditText.nativeOnKeyEvent", key_code, unicode_char, state, shift_pressed, alt_pressed, ctrl_pressed, meta_pressed);
    }

    @Implementation
    protected void nativeOnTextChanged(String text, int selection_end) {
        Engine.log("CYIEditText.nativeOnTextChanged", text, selection_end);
    }

    @Implementation
    protected void nativeOnSelectionChanged(int position) {
        Engine.log("CYIEditText.nativeOnSelectionChanged", position);
    }

    @Implementation
    protected int nativeSynchronizeKeyboard(int[] max_number_of_chars, int[] initial_selection) {
        Engine.log("CYIEditText.nativeSynchronizeKeyboard", max_number_of_chars, initial_selection);
        max_number_of_chars[0] = Engine.maxChars;
        initial_selection[0] = Engine.initialSelection;
        return 0;
    }

    @Implementation
    protected int nativeGetActionType() {
        Engine.log("CYIEditText.nativeGetActionType");
        return Engine.actionType;
    }

    @Implementation
    protected int nativeGetInputType() {
        Engine.log("CYIEditText.nativeGetInputType");
        return Engine.inputType;
    }

    @Implementation
    protected boolean nativeBackKeyPressedPreIME() {
        Engine.log("CYIEditText.nativeBackKeyPressedPreIME");
        return Engine.backKeyPressedPreIME;
    }
}
