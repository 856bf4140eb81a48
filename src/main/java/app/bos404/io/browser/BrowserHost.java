/*
 * Services the browser needs from its host screen: the activity, dialogs, toasts, full-screen
 * custom views, file picking with a callback, text through getSay, and error page, text or view
 * for a PageError and code.
 */
package app.bos404.io.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import unnamed.OneArgFunction;
import unnamed.ValuePair;

public interface BrowserHost {
    void customView(View view);

    AlertDialog.Builder dialog();

    String errorPage(PageError type, int code);

    ValuePair errorText(PageError type, int code);

    View errorView(PageError type, int code);

    Activity getActivity();

    BrowserText getSay();

    void pickFile(Intent intent, OneArgFunction callback);

    void toast(String text);
}
