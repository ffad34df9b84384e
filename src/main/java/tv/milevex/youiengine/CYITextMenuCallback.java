package tv.milevex.youiengine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

// Action mode callback offering a "Paste" item for the current clipboard text
class CYITextMenuCallback implements ActionMode.Callback {

    Context mContext;
    CYIActivity mActivity;
    int mPasteId = 0;
    String mText = null;

    private static final String LOG_TAG = "CYITextMenuCallback";

    public CYITextMenuCallback(CYIActivity activity) {
        mContext = activity;
        mActivity = activity;
    }
    
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean result = false;
        ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip()) {
            // Get the text to display but keep around for onActionItemClicked
            ClipData data = clipboard.getPrimaryClip();
            if (data != null) {
                ClipData.Item item = data.getItemAt(0);
                mText = item.coerceToText(mContext).toString();
                if (mText.length() > 0) {
                    MenuItem pasteMenuItem = menu.add("Paste");

                    if (pasteMenuItem != null) {
                        // Saving paste menu item ID for comparing
                        mPasteId = pasteMenuItem.getItemId();
                        // this menu item is available, so return true
                        result = true;
                    }
                }
            }

        }

        return result;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // the menu is not updated here, so return false
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;

        if (item.getItemId() == mPasteId) {
            mActivity.pasteText(mText);
            // finish the action mode once our item has been clicked
            mode.finish();
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActivity.clearActionMode();
    }
}
