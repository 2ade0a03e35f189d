/*
 * Holds the game's SDK settings in a plain value object filled only through Builder. The builder
 * writes straight into one instance and build() returns that same instance.
 * OperateCenter.setConfig hands it to init, which passes it on to SdkCore.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The game's settings for the operate SDK, made by its Builder.
 */
public class OperateCenterConfig {
    public enum PopLogoStyle {POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR}

    public enum PopWinPosition {POS_LEFT, POS_RIGHT, POS_TOP, POS_BOTTOM}

    /**
     * Holds the application context, never the activity given to the Builder, so a config that
     * outlives the activity does not keep it alive.
     */
    private Context appContext;
    private String gameKey;
    private boolean debugEnabled;
    /**
     * Taken as given with no range check; 0 when never set.
     */
    private int orientation;
    private boolean supportExcess;
    private PopLogoStyle popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;

    private OperateCenterConfig() {
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    /**
     * Gives the position of the constant, not the enum: ONE is 0 and FOUR is 3, so reordering the
     * constants changes what readers of this value get.
     */
    public int getPopLogoStyle() {
        return popLogoStyle.ordinal();
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public static class Builder {
        /**
         * One shared instance: build() returns it each time, so setter calls made after build()
         * still change an already built config.
         */
        private final OperateCenterConfig config = new OperateCenterConfig();

        public Builder(Context context) {
            // The context must be non-null; only its application context is kept.
            config.appContext = context.getApplicationContext();
        }

        public Builder setGameKey(String gameKey) {
            config.gameKey = gameKey;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            config.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            config.supportExcess = supportExcess;
            return this;
        }

        /**
         * The style must not be null, since getPopLogoStyle calls ordinal() on it.
         */
        public Builder setPopLogoStyle(PopLogoStyle style) {
            config.popLogoStyle = style;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition position) {
            config.popWinPosition = position;
            return this;
        }

        /** Taken for the game's call; no part of the SDK reads it. */
        public Builder setSMEnable(boolean smEnable) {
            return this;
        }

        public OperateCenterConfig build() {
            return config;
        }
    }
}
