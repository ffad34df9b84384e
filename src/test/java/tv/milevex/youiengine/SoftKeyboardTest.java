package tv.milevex.youiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import engine.Engine;
import engine.Launcher;

/** The engine's text field through the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    private ActivityController<? extends Activity> controller;
    private CYIActivity activity;
    private CYIEditText field;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        controller = Launcher.launch();
        activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        Launcher.runEngine(50);
        Engine.calls.clear();
        field = (CYIEditText) activity.getMainLayout().getChildAt(0);
        Engine.inputType = 2;
        Engine.actionType = 3;
        Engine.maxChars = 5;
        activity._showKeyboard(5);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void typingInTheEnginesNumberFieldReachesTheEngine() throws Exception {
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        assertTrue(field.isFocused());
        EditorInfo info = new EditorInfo();
        InputConnection input = field.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN, info.imeOptions);
        assertEquals(0, info.initialSelEnd);
        assertEquals(5, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());

        input.commitText("123456", 1);
        Launcher.runEngine(100);
        assertEquals(List.of("CYIEditText.nativeOnTextChanged(12345, 5)"), Engine.calls("CYIEditText.nativeOnTextChanged"));
    }

    @Test
    public void engineSetsTextAndSelectionAndOutOfRangeIsIgnored() {
        activity._setCurrentText("12345", 5);
        assertEquals(5, field.getSelectionEnd());
        activity._setCurrentText("1234", 2);
        assertEquals("1234", field.getText().toString());
        assertEquals(2, field.getSelectionEnd());
        assertTrue(activity._setSelection(1, 3));
        activity._setSelection(2, 9);
        assertEquals(1, field.getSelectionStart());
        assertEquals(3, field.getSelectionEnd());
        activity._setCurrentText("12", 4);
        assertEquals("12", field.getText().toString());
        assertEquals(2, ShadowLog.getLogsForTag("CYIEditText").size());
    }

    @Test
    public void onlyOnAFireTvANumberFieldDropsLetters() throws Exception {
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        input.commitText("1a", 1);
        assertEquals("1a", field.getText().toString());
        // The engine reads the text when its task runs; let it run before the next change.
        Launcher.runEngine(50);
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        input.commitText("b", 1);
        assertEquals("1", field.getText().toString());
        assertEquals(1, field.getSelectionEnd());
        Launcher.runEngine(50);
        assertEquals(List.of(), Engine.calls("CYIEditText.nativeOnTextChanged(1ab"));
    }

    @Test
    public void onAPhoneDpadUpLeavesTheField() {
        Engine.calls.clear();
        assertTrue(field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(List.of("CYIEditText.nativeBackKeyPressedPreIME()",
                "CYIEditText.nativeOnKeyEvent(19, 0, 0, false, false, false, false)"), Engine.calls("CYIEditText."));
        assertTrue(activity.getSurfaceView().isFocused());
    }

    @Test
    public void aKeyboardThatTheImeReportsHiddenGivesFocusBackToTheSurface() throws Exception {
        Field receiver = CYIActivity.class.getDeclaredField("mKBResultReceiver");
        receiver.setAccessible(true);
        ((ResultReceiver) receiver.get(activity)).send(InputMethodManager.RESULT_HIDDEN, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isSoftKeyboardShown());
        assertTrue(activity.getSurfaceView().isFocused());
    }

    @Test
    public void imeDoneSendsEnterAndNextSendsCtrlTab() {
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        Engine.calls.clear();
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        input.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(List.of("CYISurfaceView.nativeOnKeyEvent(66, 10, 0, false, false, false, false)",
                "CYISurfaceView.nativeOnKeyEvent(61, 9, 0, false, false, true, false)"), Engine.calls("CYISurfaceView."));
    }
}
