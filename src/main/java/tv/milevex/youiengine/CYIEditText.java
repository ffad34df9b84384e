/*
 * Hosts an Android single-line text field that stands in for the engine's text edit view and keeps
 * the two in sync. Text and caret changes are posted to the engine queue and reported through
 * native callbacks. When the IME connects, the field asks the engine for input type, action type,
 * length limit and initial caret. The engine writes text and selection back through
 * setCurrentText, pasteText and setSelectionFromNative. Key and editor-action handling decide
 * which keys stay in the field and which are handed to the engine as focus or Enter/Tab events.
 */
package tv.milevex.youiengine;

import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class CYIEditText extends EditText {
    private static final String LOG_TAG = "CYIEditText";

    /**
     * Unlimited until the engine's limit is applied during onCreateInputConnection.
     */
    int mMaxCharacters = Integer.MAX_VALUE;
    /**
     * Holds the last IME action chosen from the engine so a hardware Enter press can replay it
     * through onEditorAction.
     */
    int mActionType = EditorInfo.IME_ACTION_DONE;
    /**
     * Shared by the text and selection runnables so that a caret position already reported with a
     * text change is not reported again as a selection change.
     */
    int mPreviousSelectionEnd;
    View mSurfaceView;

    public CYIEditText(CYIActivity activity, View surface) {
        super(activity);

        mSurfaceView = surface;
        setSingleLine(true);
    }

    public void setMaxCharacters(int max_characters) {
        mMaxCharacters = max_characters;
        // Setting the filters replaces any filters set earlier, so only the latest limit applies.
        setFilters(new InputFilter[]{ new InputFilter.LengthFilter(max_characters)});
    }

    public int getMaxCharacters() {
        return mMaxCharacters;
    }

    @Override
    public void onTextChanged(final CharSequence text, int start, int lengthBefore, int lengthAfter) {
        boolean notifyTextChanged = true;
        // Workaround to drop non-digit characters entered by the Fire TV soft keyboard in numeric fields.
        if(text.length() > 0 && CYIDeviceTypeBridge.isFireTV() && isOfInputType(InputType.TYPE_CLASS_NUMBER)) {
            String newText = "";
            int numberOfRemovedCharacters = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if(Character.isDigit(c)) {
                    newText = newText + String.valueOf(c);
                } else {
                    numberOfRemovedCharacters++;
                }
            }

            if (numberOfRemovedCharacters > 0) {
                // Example: "12a3" entered with start 0 and lengthAfter 4 becomes "123" with the
                // caret at 0 + 4 - 1 = 3. The resulting setText fires this method again with
                // digits only, and that second pass notifies the engine.
                setCurrentText(newText, start + lengthAfter - numberOfRemovedCharacters);
                notifyTextChanged = false;
            }
        }

        if(notifyTextChanged) {
            // Text and caret are read when the runnable executes on the engine queue, not when it
            // is posted, so the engine gets the state current at that moment.
            CYISurfaceView.postToEngineQueue(new Runnable() {
                @Override
                public void run() {
                    mPreviousSelectionEnd = getSelectionEnd();
                    nativeOnTextChanged(getText().toString(), mPreviousSelectionEnd);
                }
            });
        }
    }

    private boolean isOfInputType(int inputType) {
        // True when every bit of the given type value is present in the field's input type.
        return (getInputType() & inputType) == inputType;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // Only the selection end is tracked; a change that leaves the end in place, or that a text
        // change already reported, sends nothing.
        CYISurfaceView.postToEngineQueue(new Runnable() {
            @Override
            public void run() {
                int currentSelectionEnd = getSelectionEnd();
                if(mPreviousSelectionEnd != currentSelectionEnd) {
                    mPreviousSelectionEnd = currentSelectionEnd;
                    nativeOnSelectionChanged(currentSelectionEnd);
                }
            }
        });
    }

    native void nativeOnKeyEvent(int key_code, int unicode_char, int state,
                                                  boolean shift_pressed, boolean alt_pressed, boolean ctrl_pressed,
                                                  boolean meta_pressed);
    native void nativeOnTextChanged(String text, int selection_end);
    native void nativeOnSelectionChanged(int position);
    /**
     * Fills element 0 of each array with the engine's character limit and caret position; the
     * return value is not used here.
     */
    native int nativeSynchronizeKeyboard(int[] max_number_of_chars, int[] initial_selection);
    native int nativeGetActionType();
    native int nativeGetInputType();
    native boolean nativeBackKeyPressedPreIME();

    @Override
    public InputConnection onCreateInputConnection(EditorInfo aOutAttrs) {
        InputConnection connection = super.onCreateInputConnection(aOutAttrs);

        // Set type:
        aOutAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        int inputType = nativeGetInputType();
        if(inputType == 3) {
            aOutAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if(inputType == 1) {
            aOutAttrs.inputType = InputType.TYPE_CLASS_PHONE;
        } else if(inputType == 2) {
            aOutAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        } else if(inputType == 4) {
            aOutAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else if(inputType == 5) {
            aOutAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // Applies the chosen type to the view itself so it matches what is reported to the IME.
        setRawInputType(aOutAttrs.inputType);

        // Set Caps:
        aOutAttrs.initialCapsMode = connection.getCursorCapsMode(aOutAttrs.inputType);

        // Unlisted engine action codes leave imeOptions as the superclass set them.
        int actionType = nativeGetActionType();
        if(actionType == 1) {
            aOutAttrs.imeOptions = EditorInfo.IME_ACTION_GO;
        } else if(actionType == 3) {
            aOutAttrs.imeOptions = EditorInfo.IME_ACTION_NEXT;
        } else if(actionType == 2) {
            aOutAttrs.imeOptions = EditorInfo.IME_ACTION_SEARCH;
        } else if(actionType == 0 || actionType == 4) {
            aOutAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        }
        // Stored before the no-fullscreen flag is merged in, so it stays a plain action code
        // comparable in onEditorAction.
        mActionType = aOutAttrs.imeOptions;

        // Merge IME_FLAG_NO_FULLSCREEN with any current imeOptions:
        aOutAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

        // One-element arrays act as out-parameters for the native call.
        int[] max_char = {0};
        int[] initial_selection = {0};

        nativeSynchronizeKeyboard(max_char, initial_selection);

        setMaxCharacters(max_char[0]);

        // Start and end are equal, so the IME starts with a collapsed caret at the engine's
        // position.
        aOutAttrs.initialSelStart = initial_selection[0];
        aOutAttrs.initialSelEnd = initial_selection[0];

        return connection;
    }

    void setCurrentText(String text, int newCursorPosition) {
        // An empty string clears the text via setText(null). A cursor outside 0..length only logs
        // and leaves the caret where setText placed it.
        if ("".equals(text)) {
            setText(null);
        } else {
            setText(text);
        }
        int newTextLength = getText().length();
        if(newCursorPosition > newTextLength || newCursorPosition < 0) {
            Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
            return;
        }
        setSelection(newCursorPosition, newCursorPosition);
    }

    /**
     * Inserts at the selection end without replacing a selection. Example: "abcd" with caret 2 and
     * paste "X" gives "abXcd" with caret 3.
     */
    void pasteText(String text) {
        int pos = getSelectionEnd();
        String currentText = getText().toString();
        String newText = currentText.substring(0, pos);
        newText += text;
        newText += currentText.substring(pos);

        // Strip out newline characters and replace them with spaces.
        newText = newText.replaceAll(System.getProperty("line.separator"), " ");

        setText(newText);
        // Set caret position on index of end of pasted text.
        int caretPos = Math.min(pos + text.length(), getText().toString().length());
        int newTextLength = getText().length();
        if(caretPos > newTextLength || caretPos < 0) {
            Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
            return;
        }
        setSelection(caretPos, caretPos);
    }

    /**
     * Both ends must lie within 0..length; otherwise the request is logged and the current
     * selection kept.
     */
    void setSelectionFromNative(int start, int end) {
        String currentText = getText().toString();
        int currentTextLength = currentText.length();
        if(start < 0 || start > currentTextLength || end < 0 || end > currentTextLength) {
            Log.e(LOG_TAG, "Requested selection is out of bounds for current text. Android EditText may be out of sync with the active CYITextEditView.");
            return;
        }
        setSelection(start, end);
    }

    private void SendFocusKeyEvent(int keyCode, KeyEvent event) {
        int metaState = event.getMetaState();
        int unicodeChar = event.getUnicodeChar(metaState);
        boolean shiftPressed = event.isShiftPressed();
        boolean controlPressed = event.isCtrlPressed();
        boolean altPressed = event.isAltPressed();
        boolean metaPressed = event.isMetaPressed();
        int keyEventAction;

        // Engine key event states: 0 = down, 1 = up, 3 = repeat.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                keyEventAction = 0;
                break;
            case KeyEvent.ACTION_UP:
                keyEventAction = 1;
                break;
            default:
                keyEventAction = 3;
                break;
        }

        // If direction pad navigation key pressed hide the keyboard.
        nativeBackKeyPressedPreIME();
        // Trigger onKeyboardHidden callback.
        ((CYIActivity)getContext()).onKeyboardHidden();
        nativeOnKeyEvent(keyCode, unicodeChar, keyEventAction, shiftPressed, altPressed, controlPressed, metaPressed);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled  = false;

        // On devices other than Fire TV, Back on release lets the engine decide whether it is
        // consumed, and Enter on release is always consumed.
        if(!CYIDeviceTypeBridge.isFireTV()) {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                handled =  nativeBackKeyPressedPreIME();
                ((CYIActivity)getContext()).onKeyboardHidden();
            }

            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                handled = true;
            }
        }

        boolean bIs10ft = CYIDeviceTypeBridge.isDeviceTV(mSurfaceView.getContext());
        // Only run this implementation if the device shouldn't rely on navigation events responding
        // EditText since this is handled by the engine.
        // The exception to this is when the keyboard is open navigation through the characters
        // wont work, therefore execute navigation behaviour here.
        if(event.getAction() == KeyEvent.ACTION_DOWN && !bIs10ft) {

            if ((KeyEvent.KEYCODE_DPAD_DOWN == keyCode) ||
                    (KeyEvent.KEYCODE_DPAD_UP == keyCode) ||
                    (KeyEvent.KEYCODE_TAB == keyCode) ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (KeyEvent.KEYCODE_DPAD_UP_LEFT <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)))
            {
                SendFocusKeyEvent(keyCode, event);
                handled = true;
            }
            else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
            {
                // If we reached the start of the text edit send focus,
                // otherwise normal operation.
                if (getSelectionStart() == 0 && getSelectionEnd() == 0)
                {
                    SendFocusKeyEvent(keyCode, event);
                    handled = true;
                }
            }
            else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)
            {
                // If we reached the end of the text edit send focus,
                // otherwise normal operation.
                int textLength = (getText().toString()).length();
                if (getSelectionStart() == textLength && getSelectionEnd() == textLength)
                {
                    SendFocusKeyEvent(keyCode, event);
                    handled = true;
                }
            }
            else if(KeyEvent.KEYCODE_ENTER == keyCode)
            {
                // Replays the action captured in onCreateInputConnection.
                onEditorAction(mActionType);
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onEditorAction(int actionCode)
    {
        // Done, Go and Search become an Enter key-down on the surface. Next sends Ctrl+Tab and
        // Previous sends Ctrl+Shift+Tab; any other action code does nothing, since the superclass
        // handler is not called.
        if ((EditorInfo.IME_ACTION_DONE == actionCode) ||
                (EditorInfo.IME_ACTION_GO == actionCode) ||
                (EditorInfo.IME_ACTION_SEARCH == actionCode))
        {
            mSurfaceView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            // This implementation is to enable edit text focus handling with 10' devices, since the firetv behaviour
            // handles this differently, edit text acts like other views and keyboard focus isn't passed exclusively to key input.
            boolean bShouldSendTabEvent = CYIDeviceTypeBridge.isDeviceTV(mSurfaceView.getContext());
            // Only on Fire TV TV devices is Done/Go/Search followed by Ctrl+Tab, so focus also
            // moves on from the field.
            if(bShouldSendTabEvent && CYIDeviceTypeBridge.isFireTV()) {
                mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0,0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON));
            }
        }
        else if (EditorInfo.IME_ACTION_NEXT == actionCode)
        {
            mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0,0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON));
        }
        else if (EditorInfo.IME_ACTION_PREVIOUS == actionCode)
        {
            mSurfaceView.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(0,0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
        }
    }

}
