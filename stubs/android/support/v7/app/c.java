/*
 * Stand-in for the support library's alert dialog under the short names the code calls
 * (no served package has them). It hands every call on to the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    /** Builder: b(String) message, a(View) view, a(OnClickListener) positive button,
     *  b(OnClickListener) negative button, a(OnCancelListener) cancel listener, b() creates. */
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Keeps the dialog cancelable, the framework's default. */
        public a_2 a() {
            builder.setCancelable(true);
            return this;
        }

        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
