/*
 * Builds the SDKs' dialogs in code, with no layout resources. ActionDialogBuilder gathers the
 * settings through chained setters, and create() assembles a vertical LinearLayout: an optional
 * title bar, the content view stretched to fill the middle, and a row holding the negative and
 * then the positive button. The dialog is then sized and given its cancel and dismiss settings.
 * Each create() call builds a new dialog and a new view tree from the builder's current fields, so
 * one builder can make several dialogs.
 */
package cn.m4399.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog of the SDKs: a title (with a close button when asked), the caller's content view and up to two
 * buttons, made by {@link ActionDialogBuilder}.
 */
public class ActionDialog extends Dialog {

    /**
     * Private, so only ActionDialogBuilder.create() can make one.
     */
    private ActionDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class ActionDialogBuilder {
        private final Context context;
        private String title;
        private boolean closable;
        /**
         * The one setting that defaults to on; every other field starts false, null or 0.
         */
        private boolean cancelable = true;
        private View content;
        private Pair<Integer, Integer> size;
        private CharSequence negativeText;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnDismissListener dismissListener;
        /**
         * Stays 0 when setTheme is never called; Dialog treats 0 as the context's default dialog
         * theme.
         */
        private int theme;

        public ActionDialogBuilder(Context context) {
            this.context = context;
        }

        public ActionDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** A title with a close button when closable. */
        public ActionDialogBuilder setTitle(String title, boolean closable) {
            // The flag is set before delegating, and setTitle(String) leaves it alone, so a later
            // one-argument call keeps an earlier closable choice.
            this.closable = closable;
            return setTitle(title);
        }

        public ActionDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ActionDialogBuilder setContentView(View content) {
            this.content = content;
            return this;
        }

        /** Width and height of the window (pixels, or the LayoutParams constants -1 / -2). */
        public ActionDialogBuilder setSize(Pair<Integer, Integer> size) {
            this.size = size;
            return this;
        }

        public ActionDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public ActionDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public ActionDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public ActionDialogBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public ActionDialog create() {
            final ActionDialog dialog = new ActionDialog(context, theme);
            // Android accepts window features only before content is added, so this must come
            // before setContentView below.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // With no title there is no bar at all, so setTitle(null, true) gives no close button
            // either.
            if (title != null) {
                LinearLayout bar = new LinearLayout(context);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(18);
                // Width 0 with weight 1 makes the title take all width the close button leaves,
                // which pins the button to the right edge.
                bar.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
                if (closable) {
                    Button close = new Button(context);
                    close.setText("\u00d7");
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // cancel() works even under setCancelable(false), which only blocks
                            // the back key and outside touches; it ends by dismissing, so the
                            // dismiss listener still fires.
                            dialog.cancel();
                        }
                    });
                    bar.addView(close);
                }
                root.addView(bar);
            }
            if (content != null) {
                // A view may have only one parent, and addView would throw otherwise. Detaching it
                // lets the same content view be reused by a second create() call, which takes it
                // out of the first dialog's tree.
                if (content.getParent() != null) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                // Height 0 with weight 1 lets the content fill whatever the title bar and the
                // button row leave over.
                root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            LinearLayout buttons = new LinearLayout(context);
            // Negative is added first, so it sits on the left and positive on the right.
            addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            // With neither button text set, no empty row is added.
            if (buttons.getChildCount() > 0) {
                root.addView(buttons);
            }
            dialog.setContentView(root);
            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(dismissListener);
            // Applied after setContentView. Without a size, the theme decides the window size. For
            // example, setSize(new Pair<>(-1, -2)) gives a full-width window that wraps its
            // content's height.
            if (size != null) {
                dialog.getWindow().setLayout(size.first, size.second);
            }
            return dialog;
        }

        /**
         * Adds nothing when text is null, so a listener given with null text is dropped. Each
         * button weighs 1 in the row, so two buttons split the width evenly.
         */
        private static void addButton(final ActionDialog dialog, LinearLayout row, CharSequence text,
                                      final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                return;
            }
            Button button = new Button(dialog.getContext());
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A given listener gets the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE but
                    // no automatic dismiss, so it must close the dialog itself; with no listener,
                    // the button just dismisses.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

}
