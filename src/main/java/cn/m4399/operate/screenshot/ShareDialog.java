/*
 * Builds a dialog that previews the current screenshot and has two buttons: one starts the system
 * image picker, the other shares. The picker's result arrives in the host activity, which must
 * pass it to the static instance's loadImage; that swaps the preview and records the URI. Sharing
 * sends the game's name as text. It attaches the picked image, or else the screenshot saved to the
 * media store, or nothing when neither exists.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import cn.m4399.common.dialog.ActionDialog;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Shares a picture of the game: the screenshot, or an image the user picks (request 8888, handed back
 * through loadImage), with the system's share sheet.
 */
public class ShareDialog {
    /**
     * Replaced by every show call, so it always refers to the latest dialog; loadImage and the
     * share button both reach the dialog through it.
     */
    public static ShareDialog instance;
    private final Activity activity;
    private final ImageView image;
    private Uri picked;

    private ShareDialog(Activity activity) {
        this.activity = activity;
        image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        // The screenshot is read here at construction, so show captures before it creates the
        // instance, and a fresh capture appears in the preview.
        image.setImageBitmap(ScreenshotHelper.getScreenshot());
    }

    /** Shows the dialog; capture first draws the activity's screen into the screenshot. */
    public static void show(final Activity activity, boolean capture) {
        if (capture) {
            ScreenshotHelper.capture(activity);
        }
        instance = new ShareDialog(activity);
        new ActionDialog.ActionDialogBuilder(activity)
                .setTitle(ResUtils.getString("m4399_ope_share_title"), true)
                .setContentView(instance.image)
                .setNegativeButton(ResUtils.getString("m4399_ope_share_pick"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 8888);
                    }
                })
                .setPositiveButton(ResUtils.getString("m4399_ope_share"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        instance.share();
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    public void loadImage(Uri uri) {
        picked = uri;
        image.setImageURI(uri);
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, SdkCore.getInstance().getGameInfo().getGameName());
        // A picked image takes precedence. Otherwise the screenshot is written to the media store
        // and its URI is kept in picked, so sharing again reuses that URI instead of inserting
        // another copy.
        if (picked == null && ScreenshotHelper.getScreenshot() != null) {
            picked = Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                    ScreenshotHelper.getScreenshot(), "screenshot", null));
        }
        // With neither an image nor a screenshot, the share is plain text carrying only the game
        // name.
        send.setType(picked == null ? "text/plain" : "image/*");
        if (picked != null) {
            send.putExtra(Intent.EXTRA_STREAM, picked);
        }
        activity.startActivity(Intent.createChooser(send, ResUtils.getString("m4399_ope_share")));
    }
}
