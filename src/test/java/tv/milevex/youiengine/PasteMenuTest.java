package tv.milevex.youiengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ActionMode;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import engine.Engine;
import engine.Launcher;

/** The engine's selection menu pastes the clipboard text at the caret. */
@RunWith(RobolectricTestRunner.class)
public class PasteMenuTest {
    private ActivityController<? extends Activity> controller;
    private CYIActivity activity;
    private CYIEditText field;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        controller = Launcher.launch();
        activity = (CYIActivity) controller.get();
        Launcher.giveSurface(activity, 1920, 1080);
        field = (CYIEditText) activity.getMainLayout().getChildAt(0);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private ActionMode showMenu(String clip) throws Exception {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", clip));
        activity._showSelectionMenu(false);
        Field mode = CYIActivity.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(activity);
    }

    @Test
    public void pasteInsertsTheClipboardTextAtTheCaret() throws Exception {
        activity._showKeyboard(20);
        activity._setCurrentText("abcd", 2);
        Menu menu = showMenu("hello").getMenu();
        assertEquals(1, menu.size());
        assertEquals("Paste", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals("abhellocd", field.getText().toString());
        assertEquals(7, field.getSelectionEnd());
    }

    @Test
    public void anEmptyClipboardOffersNothingAndAPasteThatFillsTheFieldEndsAtItsEnd() throws Exception {
        assertNull(showMenu(""));
        activity._showKeyboard(5);
        Menu menu = showMenu("hello").getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals("hello", field.getText().toString());
        assertEquals(5, field.getSelectionEnd());
    }
}
