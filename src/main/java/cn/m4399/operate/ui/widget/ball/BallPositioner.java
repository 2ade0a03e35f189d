/*
 * Works out where the floating ball and its popup sit on screen and which screen edge they attach
 * to. The constructor reads the screen sizes and converts fixed dp sizes to pixels. It then
 * restores a saved position, but only if that position was saved under the current configured
 * orientation; otherwise it places the ball on the configured edge. calcPosition picks the edge
 * from a drop point, and layoutPopup derives the popup origin and background from that edge.
 * adjustPopup later shifts the popup by half a ball, and saveState writes the position back.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig.PopWinPosition;
import cn.m4399.operate.ui.widget.ball.state.AssistState;
import cn.m4399.operate.ui.widget.ball.state.HideState;
import cn.m4399.operate.ui.widget.ball.state.LockState;
import cn.m4399.operate.ui.widget.ball.state.LongPressState;
import cn.m4399.operate.ui.widget.ball.state.ShowState;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * The floating ball positioner.
 * <ul>
 * <strong>The positioner internal supports operation.</strong>
 * <li>Compute the split screen area and set the ball direction</li>
 * <li>Record the ball location</li>
 * <li>Calculate the ball popwindow's position</li>
 * <li>Compute the ball limit region</li>
 * </ul>
 */
public class BallPositioner {
  /**
   * Size of the bottom-centred limit region, 300dp by 50dp converted to pixels; computeLimitRect
   * reads both.
   */
  private int windowWidth;
  private int windowHeight;
  private int bottomMargin;
  private int popWidth;
  private int screenHeight;
  private int screenWidth;
  private int realWidth;
  private int realHeight;
  /**
   * Ball origin and popup origin in pixels. ballSize is set only by layoutPopup and is then reused
   * by adjustPopup.
   */
  private int posX, posY, popX, popY, ballSize;
  private int topMargin;
  private Rect limitRect;

  private final int defaultFlag = 0;
  private int edgeMargin;

  private PopWinPosition direction;

  private SharedPreferences prefs;
  private boolean hasCutout;

  public BallPositioner(Activity activity) {
    prefs = activity.getApplicationContext().getSharedPreferences("setting",
        Context.MODE_PRIVATE);

    // getIdentifier returns 0 when the platform has no such resource. The flag is therefore set
    // only when a built-in cutout configuration is declared, and computeLimitRect then centres on
    // realWidth.
    hasCutout = activity.getApplicationContext().getResources().getIdentifier(
        "config_mainBuiltInDisplayCutout", "string", "android") > 0;
    direction =
        OperateCenter.getInstance().getConfig().getPopWinPosition();

    // Get the physical screen size and visual size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Point point = new Point();
      activity.getWindowManager().getDefaultDisplay().getRealSize(point);
      realWidth = point.x;
      realHeight = point.y;
    } else {
      realWidth =
          activity.getResources().getDisplayMetrics().widthPixels;
      realHeight =
          activity.getResources().getDisplayMetrics().heightPixels;
    }
    screenWidth =
        activity.getResources().getDisplayMetrics().widthPixels;
    screenHeight =
        activity.getResources().getDisplayMetrics().heightPixels;

    // Initialize the data.
    windowWidth = ResUtils.dipToPx(300f);
    windowHeight = ResUtils.dipToPx(50f);
    bottomMargin = ResUtils.dipToPx(8f);
    popWidth = ResUtils.dipToPx(200f);
    topMargin = ResUtils.dipToPx(50f);
    edgeMargin = ResUtils.dipToPx(5f);
    // Must come after the size assignments and the hasCutout check above, because computeLimitRect
    // reads all of them.
    limitRect = computeLimitRect();

    // Restore the saved position when it was saved for the current orientation.
    if (prefs.contains("x_position")
            && prefs.contains("y_position")
            && prefs.contains("direction")
            && prefs.contains("screen_orentation")
            && prefs.getInt("screen_orentation", -1)
                    == OperateCenter.getInstance().getConfig().getOrientation()) {
      restorePosition();
    } else {
      calculateDefaultPosition();
    }
  }

  private void restorePosition() {
    posX = (int) prefs.getFloat("x_position", -1);
    posY = (int) prefs.getFloat("y_position", -1);
    // valueOf throws IllegalArgumentException if the stored name does not match a PopWinPosition
    // constant.
    direction = PopWinPosition.valueOf(prefs.getString("direction", ""));
  }

  private void calculateDefaultPosition() {
    // Puts the ball at the middle of the configured edge. For example, a 1080x1920 screen with
    // POS_RIGHT gives (1080, 960).
    switch (direction) {
      case POS_LEFT:
        posX = 0;
        posY = screenHeight >> 1;
        break;
      case POS_RIGHT:
        posX = screenWidth;
        posY = screenHeight >> 1;
        break;
      case POS_TOP:
        posX = screenWidth >> 1;
        posY = 0;
        break;
      case POS_BOTTOM:
        posX = screenWidth >> 1;
        posY = screenHeight;
        break;
    }
  }

  protected int applyWindowFlags(int flags) {
    // Clear touch, focus and fullscreen related flags, then make the window not focusable.
    flags &= ~0x68418;
    flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    return flags;
  }

  public void setX(int x) {
    posX = x;
  }

  public void setY(int y) {
    posY = y;
  }

  /**
   * Layout the ball popwindow location according to floating ball
   * coordinates.
   *
   * @param ball The floating ball
   * @return the resource id of the popwindow background
   */
  public int layoutPopup(AssistView ball) {
    // Cached here because adjustPopup takes no ball argument; if adjustPopup runs first, it uses a
    // ball size of 0.
    ballSize = ball.getSize();
    String popBg = null;
    final int halfWidth = screenWidth >> 1;

    if (direction == PopWinPosition.POS_LEFT) {
      popX = 0 + ballSize;
      // Near the top, the popup lines up with the ball. Otherwise it is lifted by topMargin minus
      // 30 px: posY 500 with topMargin 150 gives popY 380.
      if (posY < topMargin) {
        popY = posY;
        popBg = "m4399_ope_ball_pop_lt_bg";
      } else {
        popY = posY - topMargin + 30;
        popBg = "m4399_ope_ball_pop_lc_bg";
      }
    } else if (direction == PopWinPosition.POS_RIGHT) {
      // Right-aligned with a 20 px gap. For a 150 px ball and a 600 px popup: 1080 - 150 - 600 -
      // 20 = 310.
      popX = 0 + screenWidth - ballSize - popWidth - 20;
      if (posY < topMargin) {
        popY = posY;
        popBg = "m4399_ope_ball_pop_rt_bg";
      } else {
        popY = posY - topMargin + 30;
        popBg = "m4399_ope_ball_pop_rc_bg";
      }
    } else if (direction == PopWinPosition.POS_TOP) {
      popY = 0 + ballSize;
      // On the left half, the popup extends right from the ball. On the right half, its right edge
      // lines up with the ball's right edge. Both are inset by edgeMargin.
      if (posX <= halfWidth) {
        popX = posX + edgeMargin;
        popBg = "m4399_ope_ball_pop_top_lt_bg";
      } else {
        popX = posX + ballSize - popWidth - edgeMargin;
        popBg = "m4399_ope_ball_pop_top_rt_bg";
      }
    } else {
      // Covers POS_BOTTOM and any other direction: popY is posY raised by topMargin, half a ball
      // and 20 px.
      popY = 0 + posY - topMargin - (ballSize >> 1) - 20;
      if (posX <= halfWidth) {
        popX = posX + edgeMargin;
        popBg = "m4399_ope_ball_pop_bottom_lb_bg";
      } else {
        popX = posX + ballSize - popWidth - edgeMargin;
        popBg = "m4399_ope_ball_pop_bottom_rb_bg";
      }
    }
    return ResUtils.getDrawableId(popBg);
  }

  protected LayoutParams createWindowParams(IBinder token) {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    params.gravity = Gravity.LEFT | Gravity.TOP;
    params.width = LayoutParams.WRAP_CONTENT;
    params.height = LayoutParams.WRAP_CONTENT;
    params.format = PixelFormat.TRANSLUCENT;
    params.flags = applyWindowFlags(params.flags);

    // Sub-panel window attached to the given token.
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
    params.token = token;
    // No window animation.
    params.windowAnimations = -1;

    // Set the window title.
    params.setTitle("GameAssistantWindow:" + Integer.toHexString(hashCode()));

    return params;
  }

  public void adjustPopup(AssistState state) {
    final int offset = ballSize >> 1;

    // Only the coordinate across the attached edge changes. Any state outside these four leaves
    // popX and popY as they were.
    if (state instanceof ShowState || state instanceof LongPressState) {
      switch (direction) {
        case POS_LEFT:
          popX = defaultFlag + ballSize;
          break;
        case POS_RIGHT:
          popX = defaultFlag + screenWidth - ballSize - popWidth - 20;
          break;
        case POS_TOP:
          popY = defaultFlag + ballSize;
          break;
        case POS_BOTTOM:
          popY = defaultFlag + posY - topMargin - (ballSize >> 1) - 20;
          break;
        default: break;
      }
    } else if (state instanceof HideState || state instanceof LockState) {
      switch (direction) {
        case POS_LEFT:
          // For a hidden or locked ball the popup moves half a ball toward the edge. On the left,
          // a 150 px ball takes popX from 150 to 75.
          popX = defaultFlag + ballSize - offset;
          break;
        case POS_RIGHT:
          popX = defaultFlag + screenWidth - ballSize - popWidth - 20 + offset;
          break;
        case POS_TOP:
          popY = defaultFlag + ballSize - offset;
          break;
        case POS_BOTTOM:
          popY = defaultFlag + posY - topMargin - (ballSize >> 1) - 20 + offset;
          break;
        default: break;
      }
    }
  }

  public PopWinPosition calcPosition(int x, int y) {
    // Screen center x
    final int halfWidth = screenWidth >> 1;
    // The screen is split into horizontal sixths. For a height of 1920, y up to 320 is top and y
    // from 1600 down is bottom.
    final int sixthHeight = screenHeight / 6;

    if (y <= sixthHeight) {
      direction = PopWinPosition.POS_TOP;
    } else if (y >= sixthHeight * 5) {
      direction = PopWinPosition.POS_BOTTOM;
    } else {
      Rect rectLeft = new Rect(0, sixthHeight, halfWidth, screenHeight - sixthHeight);
      // The right region reaches to twice the screen width, so drops past the right edge still
      // count as right. Rect.contains leaves out the right and bottom edges, so a negative x
      // matches neither region and the previous direction is kept.
      Rect rectRight = new Rect(halfWidth, sixthHeight, screenWidth * 2, screenHeight - sixthHeight);
      if (rectLeft.contains(x, y)) {
        direction = PopWinPosition.POS_LEFT;
      } else if (rectRight.contains(x, y)) {
        direction = PopWinPosition.POS_RIGHT;
      }
    }

    return direction;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public int getWindowWidth() {
    return windowWidth;
  }

  public int getWindowHeight() {
    return windowHeight;
  }

  public int getBottomMargin() {
    return bottomMargin;
  }

  public Rect getLimitRect() {
    return limitRect;
  }

  public int getPopX() {
    return popX;
  }

  public int getPopY() {
    return popY;
  }

  protected Rect computeLimitRect() {
    // Centred horizontally on realWidth when a cutout is declared, otherwise on screenWidth.
    final int offset =
        (hasCutout ? realWidth : screenWidth) >> 1;
    // For example, width 1080, window 900x150, margin 24 and height 1920 give Rect(90, 1746, 990,
    // 3840). The bottom is twice the screen height, so the region reaches past the screen.
    return new Rect(offset - (windowWidth >> 1), screenHeight - windowHeight - bottomMargin,
        offset + (windowWidth >> 1), 2 * screenHeight);
  }

  public int getX() {
    return posX;
  }

  public int getY() {
    return posY;
  }

  public int getPopWidth() {
    return popWidth;
  }

  public int getTopMargin() {
    return topMargin;
  }

  public void saveState() {
    // apply writes asynchronously. The stored orientation lets the constructor restore the
    // position only under the same orientation.
    prefs.edit()
         .putFloat("x_position", posX)
         .putFloat("y_position", posY)
         .putString("direction", direction.name())
         .putInt("screen_orentation",
             OperateCenter.getInstance().getConfig().getOrientation())
         .apply();
  }

  public PopWinPosition getDirection() {
    return direction;
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public int getRealWidth() {
    return realWidth;
  }
}
