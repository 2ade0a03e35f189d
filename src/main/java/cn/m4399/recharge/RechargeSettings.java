/*
 * Keeps the game's recharge settings in a lazily created singleton that passes every read to a
 * SettingsHolder.SettingsProvider. The provider is null until setProvider runs, and every getter
 * except isReady dereferences it, so callers check isReady before reading. The nested Builder
 * fills its own new provider through chained setters, hands it to a SettingsHolder in create(),
 * and then logs the singleton.
 */
package cn.m4399.recharge;

import cn.m4399.recharge.control.settings.SettingsHolder;
import cn.m4399.recharge.utils.common.Logger;

public class RechargeSettings {
    /**
     * Null until setProvider runs; each call replaces it whole.
     */
    private SettingsHolder.SettingsProvider provider;

    private static RechargeSettings instance;

    private RechargeSettings() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized RechargeSettings getInstance() {
        if (instance == null) {
            instance = new RechargeSettings();
        }

        return instance;
    }

    public void setProvider(final SettingsHolder.SettingsProvider provider) {
        this.provider = provider;
    }

    public final String getGameName() {
        return provider.getGameName();
    }

    public final String getGameUnion() {
        return provider.getGameUnion();
    }

    public final String getServerId() {
        return provider.getServerId();
    }

    public final int getOrientation() {
        return provider.getOrientation();
    }

    public final boolean isReady() {
        return provider != null;
    }

    public final boolean isSupportExcess() {
        return provider.isSupportExcess();
    }

    public void setSupportExcess(boolean supportExcess) {
        // Writes through to the provider, so every later reader sees the new value.
        provider.setSupportExcess(supportExcess);
    }

    @Override
    public String toString() {
        // Reads every getter, so it needs a provider to be set.
        return "RechargeSettings: " +
                "{gameUnion: " + getGameUnion() +
                ", gameName" + getGameName() +
                ", orientation: " + getOrientation() +
                ", supportExcess: " + isSupportExcess() +
                ", serverId: " + getServerId() +
                "}";
    }

    /**
     * 充值设置的构建器，调用 create() 后设置生效
     */
    public static class Builder {
        /**
         * Each builder owns its own holder and provider, and nothing takes effect before create().
         */
        private SettingsHolder settingsHolder = new SettingsHolder();
        private SettingsHolder.SettingsProvider settingsProvider = new SettingsHolder.SettingsProvider();

        public Builder setLogEnabled(boolean logEnabled) {
            this.settingsProvider.setLogEnabled(logEnabled);

            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            this.settingsProvider.setSupportExcess(supportExcess);

            return this;
        }

        // 指定方向: 0(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) / 1(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // 6(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) / 7(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        public Builder setOrientation(int orientation) {
            // Any other value is dropped silently, and the provider keeps the orientation it
            // already had.
            if (orientation == 0
                    || orientation == 1
                    || orientation == 6
                    || orientation == 7) {
                this.settingsProvider.setOrientation(orientation);
            }

            return this;
        }

        // 当前游戏的联运名
        public Builder setGameUnion(String gameUnion) {
            this.settingsProvider.setGameUnion(gameUnion);

            return this;
        }

        // 当前游戏的名称
        public Builder setGameName(String gameName) {
            this.settingsProvider.setGameName(gameName);

            return this;
        }

        public Builder setServerId(String serverId) {
            this.settingsProvider.setServerId(serverId);

            return this;
        }

        // 作为结束 API，此时设置生效
        public void create() {
            this.settingsHolder.apply(settingsProvider);
            // The log line calls toString on the singleton, which reads every getter from that
            // singleton's provider.
            Logger.debug("After RechargeSettings created: " + RechargeSettings.getInstance());
        }
    }
}
