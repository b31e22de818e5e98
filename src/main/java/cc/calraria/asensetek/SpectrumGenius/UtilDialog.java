/*
 * Static helpers for modal dialogs that report their outcome through a CompletionHandler, which
 * may be null. The text, integer and decimal variants share show and differ only in keyboard input
 * type. showDialogButtonClick instead offers a single-choice list and reports the tapped index as
 * a string.
 */
package cc.calraria.asensetek.SpectrumGenius;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UtilDialog {

    public interface CompletionHandler{
        /**
         * On OK inputText is the typed text and isCancelled false; on cancel it is null and true.
         * From the list dialog it is the chosen index.
         */
        public void onComplete(String inputText, boolean isCancelled);
    }

    public static void showTextInputDialog(Context context, String title, String defaultText, final CompletionHandler handler) {
        show(context, title, "", defaultText, InputType.TYPE_CLASS_TEXT, handler);
    }

    public static void showIntegerInputDialog(Context context, String title, String defaultText, final CompletionHandler handler) {
        show(context, title, "", defaultText, InputType.TYPE_CLASS_NUMBER, handler);
    }

    public static void showDecimalInputDialog(Context context, String title, String defaultText, final CompletionHandler handler) {
        // Allows a decimal point and a sign, so values such as -1.5 can be typed.
        show(context, title, "", defaultText, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, handler);
    }

    /**
     * The keyboard is forced open after the dialog is shown, and each button toggles it again
     * before calling the handler.
     */
    private static void show(Context context, String title, String message, String defaultText, int inputType, final CompletionHandler handler) {

        final EditText input = new EditText(context);
        input.setText(defaultText);
        input.setInputType(inputType);
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Toggling with SHOW_FORCED again hides the keyboard that was forced open
                        // when the dialog was shown.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        String inputText = input.getText().toString();
                        if (handler!=null) handler.onComplete(inputText, false);
                    }
                }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        if (handler!=null) handler.onComplete(null, true);
                    }
                }).show();

        // The field gets focus first so the forced keyboard types into it.
        input.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Tapping an item dismisses the dialog at once; there are no buttons here, so this method only
     * ever reports isCancelled as false. A defaultIndex of -1 checks no item.
     */
    public static void showDialogButtonClick(Context context, String title, String[] items, int defaultIndex, final CompletionHandler handler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, defaultIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The index is passed as a string, so callers parse it back, as
                // UnitSettingActivity does with Integer.valueOf.
                if (handler!=null) handler.onComplete(String.valueOf(which), false);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
